/*
 * Robolectric tests of the hall's main screen against StubServer data. They cover tab selection
 * and the settings button, the three game lists and their switch buttons, the network error view
 * and its retry, and the content of list rows. Each test starts from the clean state that HallTest
 * sets up.
 */
package cn.galvevio.youxi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.HallTest;
import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.game.GameListView;
import cn.galvevio.youxi.app.game.GameMainActivity;
import cn.galvevio.youxi.app.setting.SettingActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class GameHallMainActivityTest extends HallTest {
    /** The hall, then its tab's activity, as the host creates them; waits for the lists. */
    public static GameMainActivity startHall(boolean loaded) throws InterruptedException {
        // The hall is built first and only then its tab's activity; the hall instance itself is
        // not kept.
        Robolectric.buildActivity(GameHallMainActivity.class).setup();
        GameMainActivity page = Robolectric.buildActivity(GameMainActivity.class).setup().get();
        // When loaded is true, waits until every game list has at least one row.
        if (loaded) {
            await(() -> GameMainActivity.getGameListView().stream().allMatch(v -> v.getAdapter().getCount() > 0));
        }
        return page;
    }

    @Test
    public void hallShowsTheGameTabAndItsSettingsButtonOpensTheSettings() {
        GameHallMainActivity hall = Robolectric.buildActivity(GameHallMainActivity.class).setup().get();
        // tab2 is the checked tab on start, and it stays checked after the tab activity is built.
        assertEquals(R.id.tab2, GameHallMainActivity.mainTab.getCheckedRadioButtonId());
        hall.findViewById(R.id.tab_setting).performClick();
        // The settings button must start SettingActivity; the test reads the started intent rather
        // than running that activity.
        assertEquals(SettingActivity.class.getName(), shadowOf(hall).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(GameMainActivity.class).setup();
        assertEquals(R.id.tab2, GameHallMainActivity.mainTab.getCheckedRadioButtonId());
    }

    @Test
    public void gameListShowsTheThreeCategoriesAndItsRadioButtonsSwitchThem() throws Exception {
        GameMainActivity page = startHall(true);
        List<GameListView> views = GameMainActivity.getGameListView();
        // Each list shows its own category, told apart by the aid of its first entry; only the
        // first list is visible until gamehall_Button2 switches to the second.
        assertEquals("2101", views.get(0).getAdapter().getDataSource().get(0).getAid());
        assertEquals("2001", views.get(1).getAdapter().getDataSource().get(0).getAid());
        assertEquals(View.VISIBLE, views.get(0).getVisibility());
        assertEquals(View.INVISIBLE, views.get(1).getVisibility());
        page.findViewById(R.id.gamehall_Button2).performClick();
        assertEquals(View.INVISIBLE, views.get(0).getVisibility());
        assertEquals(View.VISIBLE, views.get(1).getVisibility());
    }

    @Test
    public void withoutNetworkTheErrorViewRetriesOnceTheNetworkIsThere() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the page's availability check fails; the saved info is put back
        // later in the test.
        shadowOf(cm).setActiveNetworkInfo(null);
        System.setProperty("http.proxyPort", "1"); // nothing answers there: the lists' loads fail
        GameMainActivity page;
        try {
            page = startHall(false);
            // Waits for exactly three log entries under the GameListView tag before checking the
            // error view.
            await(() -> ShadowLog.getLogsForTag("GameListView").size() == 3);
        } finally {
            // Set back in finally, so the proxy port is 18080 again even if the wait fails.
            System.setProperty("http.proxyPort", "18080");
        }
        View error = page.findViewById(R.id.gamehall_network_error_view);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Retrying without a network only shows the gamehall_network_null toast; once the network
        // is back, the same click hides the error view, shows the main view and reloads the first
        // list.
        page.findViewById(R.id.button2).performClick();
        assertEquals(page.getString(R.string.gamehall_network_null), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        page.findViewById(R.id.button2).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.gamehall_mainview).getVisibility());
        await(() -> GameMainActivity.getGameListView().get(0).getAdapter().getCount() > 0);
    }

    @Test
    public void rowsShowTheGameAndTheButtonOfItsState() throws Exception {
        startHall(true);
        ListView list = GameMainActivity.getGameListView().get(0);
        // Builds rows straight from the adapter rather than from the views on screen.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("俄罗斯方块", ((TextView) row.findViewById(R.id.gamehall_name)).getText().toString());
        // For row 0, checks the name, the size in MB with two decimals, a loaded logo and the
        // download button's label.
        assertEquals("0.20MB", ((TextView) row.findViewById(R.id.gamehall_size)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.gamehall_logo)).getDrawable());
        assertEquals("下载", ((Button) row.findViewById(R.id.gamehall_download_button)).getText().toString());
        View web = list.getAdapter().getView(1, null, list);
        // Row 1 shows a different label on the same button.
        assertEquals("开始", ((Button) web.findViewById(R.id.gamehall_download_button)).getText().toString());
    }
}
