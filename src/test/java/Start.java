/*
 * A Robolectric run that starts one activity as a device would, lets its background work settle,
 * renders its window to a PNG under target/ and prints every text it shows. The activity class
 * comes from the start system property. A TabActivity is printed first and then replaced by
 * GameMainActivity. StubServer answers HTTP on port 18080 for the whole run and is stopped at the
 * end, even on failure.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.galvevio.youxi.app.game.GameMainActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Native graphics mode lets the window be drawn into a real bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        HttpServer server = StubServer.start(18080);
        try {
            // Marked mounted so that SDCardUtils.isMounted passes for any code that downloads or
            // caches.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Class<?> c = Class.forName(System.getProperty("start", "com.valroto.htower.TowerDefense"));
            Activity a = Robolectric.buildActivity(c.asSubclass(Activity.class)).setup().get();
            if (a instanceof TabActivity) {
                print(a.getWindow().getDecorView());
                a = Robolectric.buildActivity(GameMainActivity.class).setup().get(); // its one tab
            }
            // Ten rounds of a 300 ms sleep followed by a main-looper idle, about 3 s in all, let
            // worker threads finish and their posted results run.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View v = a.getWindow().getDecorView();
            int w = v.getResources().getDisplayMetrics().widthPixels, h = v.getResources().getDisplayMetrics().heightPixels;
            // The window is measured and laid out at the display size by hand before drawing,
            // since nothing else lays it out here.
            v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            v.layout(0, 0, w, h);
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (FileOutputStream o = new FileOutputStream("target/" + c.getSimpleName() + ".png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            print(v);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Walks depth-first, so texts print in layout order; buttons are included because they are
     * TextViews.
     */
    static void print(View v) {
        if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
