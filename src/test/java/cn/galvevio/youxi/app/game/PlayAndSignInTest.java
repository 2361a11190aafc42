/*
 * Exercises the game hall's list rows under Robolectric. Clicking a row's download button either
 * launches an installed game through the package manager's launcher entry, or, for a web game,
 * waits for sign-in and then opens WebGameActivity. Each launch must add the game's aid to the
 * played-games database, which played() reads back. The last test drives Wyx.authorize directly
 * and checks the stored uid, the listener callback and the disabled login button. Hall state comes
 * from GameHallMainActivityTest.startHall, and HallTest.finishSignIn completes a pending
 * authorization.
 */
package cn.galvevio.youxi.app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import cn.galvevio.youxi.HallTest;
import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.GameHallMainActivityTest;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.pay.sdk.Wyx;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PlayAndSignInTest extends HallTest {
    /**
     * Builds a fresh view for the position from the first list's adapter, so the click reaches the
     * button's listener without the list being laid out.
     */
    private static void clickRow(int position) {
        ListView list = GameMainActivity.getGameListView().get(0);
        list.getAdapter().getView(position, null, list).findViewById(R.id.gamehall_download_button).performClick();
    }

    /**
     * Joins every recorded aid, each followed by a space, so one played game yields "2101 " with
     * the trailing space that the assertions expect.
     */
    private static String played(GameMainActivity page) {
        StringBuilder aids = new StringBuilder();
        for (GameModel m : PlayGamesDBHelper.getInstance(page).getAllGames(page)) {
            aids.append(m.getAid()).append(' ');
        }
        return aids.toString();
    }

    @Test
    public void installedGameStartsAndIsRecorded() throws Exception {
        GameMainActivity page = GameHallMainActivityTest.startHall(true);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.tetris";
        launcher.activityInfo.name = "com.example.tetris.Main";
        // The hall resolves the game through this intent: main action, launcher category and
        // package. Without a matching entry, no activity is found for the installed game.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.tetris"), launcher);
        // Installing the package is what makes row 0 count as installed, so the click launches it
        // instead of downloading.
        shadowOf(page.getPackageManager()).installPackage(new android.content.pm.PackageInfo() {{
            packageName = "com.example.tetris";
        }});
        clickRow(0);
        assertEquals("com.example.tetris.Main", shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2101 ", played(page));
    }

    @Test
    public void webGameOpensAfterSigningInOrAtOnceWhenSignedIn() throws Exception {
        GameMainActivity page = GameHallMainActivityTest.startHall(true);
        clickRow(1);
        // The account is not signed in yet, so the click only starts authorization and no game
        // activity is started.
        assertEquals(null, shadowOf(page).getNextStartedActivity());
        finishSignIn();
        Intent game = shadowOf(page).getNextStartedActivity();
        assertEquals(WebGameActivity.class.getName(), game.getComponent().getClassName());
        // The game is recorded as played only once it is actually opened after sign-in.
        assertEquals("2102 ", played(page));
        // A second click while signed in opens the web game at once, without another sign-in.
        clickRow(1);
        assertEquals(WebGameActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // Builds the activity from the intent captured earlier, so that intent's extras decide
        // which URL the WebView loads.
        WebGameActivity web = Robolectric.buildActivity(WebGameActivity.class, game).setup().get();
        WebView view = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://games.example/mahjong/index.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void signInKeepsTheTokenAndTellsTheListener() throws Exception {
        // Passing false leaves the account signed out, which gives the isLogin precondition that
        // the listener check depends on.
        GameMainActivity page = GameHallMainActivityTest.startHall(false);
        AtomicBoolean told = new AtomicBoolean();
        assertFalse(Wyx.getInstance().isLogin(page));
        Wyx.getInstance().authorize(page, () -> told.set(true));
        finishSignIn();
        // Both must hold: the callback ran and the token is now stored.
        assertTrue(told.get() && Wyx.getInstance().isLogin(page));
        assertEquals("1000001", page.getSharedPreferences("userInfo", 0).getString("uid", null));
        // Rebuilds the login view, so the button state reflects the token that was just saved.
        page.initLoginView();
        assertEquals(false, page.findViewById(R.id.gamehall_loginBtn).isEnabled());
    }
}
