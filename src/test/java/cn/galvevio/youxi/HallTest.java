/*
 * Base class for the app's Robolectric tests. Before each test, it makes sure StubServer runs on
 * port 18080, marks external storage mounted and clears the app's static singletons and the
 * adapter cache. It also offers helpers to wait for background work and to finish the sign-in
 * dialog.
 */
package cn.galvevio.youxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.galvevio.youxi.app.game.AdapterCache;

import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Runs each test as the host would, against the stand-in server, with the app's singletons new. */
@RunWith(RobolectricTestRunner.class)
public abstract class HallTest {
    /**
     * Static, so the server is started at most once per test JVM.
     */
    private static boolean serverUp;

    @Before
    public void setUpHost() throws Exception {
        if (!serverUp) {
            try { // the stand-in server lies in the default package
                // A named package cannot import a class from the default package, so the start
                // method is called through reflection.
                Class.forName("StubServer").getMethod("start", int.class).invoke(null, 18080);
            } catch (InvocationTargetException e) {
                // A BindException means the port is already taken, which is treated as the server
                // already running; any other failure fails the test.
                if (!(e.getCause() instanceof BindException)) {
                    throw e;
                }
            }
            serverUp = true;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each entry names a class below cn.galvevio.youxi and a static field on it, split at the
        // last dot: downloader.DownloadQueue.sInstance sets the static field sInstance of
        // cn.galvevio.youxi.downloader.DownloadQueue to null.
        for (String singleton : new String[] {"downloader.DownloadQueue.sInstance", "pay.sdk.GameHall.mGameHall",
                "cache.PlayGamesDBHelper.sInstance", "pay.sdk.Wyx.sInstance", "app.game.GameMainActivity.view1",
                "app.game.GameMainActivity.view2", "app.game.GameMainActivity.view3"}) {
            int dot = singleton.lastIndexOf('.');
            java.lang.reflect.Field f = Class.forName("cn.galvevio.youxi." + singleton.substring(0, dot))
                    .getDeclaredField(singleton.substring(dot + 1));
            f.setAccessible(true);
            f.set(null, null);
        }
        AdapterCache.adapterCache.clear();
    }

    /** Waits for work off the UI thread, running what it posts back, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // At most 400 polls 25 ms apart, about 10 s; the condition is checked once before any
        // wait, and assertTrue fails the test if it still does not hold.
        for (int i = 0; i < 400 && !met; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Finishes the sign-in dialog as a browser would: the sign-in page's redirect goes to its WebViewClient. */
    public static void finishSignIn() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The WebView is the dialog's only content child, as Wyx.authorize sets it up.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header can be read; the server's answer to
        // the authorize URL must therefore be a redirect.
        conn.setInstanceFollowRedirects(false);
        String location = conn.getHeaderField("Location");
        conn.disconnect();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
    }
}
