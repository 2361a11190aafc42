/*
 * Checks the settings screen: the rows in its container, and the action of each row. These cover
 * the update-check dialog, the game-upgrade list, a web page, the feedback dialog, two info
 * dialogs, and the account row that signs in and out. Rows are found by their tag inside the
 * settings container, and dialog text is read from the latest dialog shown. A new SettingActivity
 * is built before every test. Network-backed steps finish off the main thread, so those tests poll
 * with await before asserting.
 */
package cn.galvevio.youxi.app.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.HallTest;
import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.gameupdate.GameUpdateActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends HallTest {
    /**
     * Rebuilt by open() before each test, so one test's clicks and dialogs never carry over to the
     * next.
     */
    private SettingActivity page;

    @Before
    public void open() {
        page = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Looks up a row anywhere under the container by its tag string, such as "00" or "30".
     */
    private View row(String tag) {
        return page.findViewById(R.id.gamehall_settingcontainer).findViewWithTag(tag);
    }

    private String rowText(String tag) {
        return ((TextView) row(tag).findViewById(R.id.gamehall_settingtext)).getText().toString();
    }

    /**
     * Reads the text view of whichever dialog was shown last, so it must run after the click that
     * opens the dialog.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.gamehall_dialog_text)).getText().toString();
    }

    /**
     * Returns the first child of the content frame, which is the view the activity set as its
     * content: a ListView or a WebView in these tests.
     */
    private static View content(android.app.Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void sdkModeListsGameUpgradeAloneInItsGroupAndBackCloses() {
        // The count covers every direct child of the container, not only the three rows checked
        // below.
        assertEquals(7, ((ViewGroup) page.findViewById(R.id.gamehall_settingcontainer)).getChildCount());
        assertEquals("游戏升级", rowText("00"));
        assertEquals("关于", rowText("22"));
        assertEquals("绑定微博帐号", rowText("30"));
        page.findViewById(R.id.gamehall_leftBtn).performClick();
        // The left title button finishes the activity rather than navigating elsewhere.
        assertTrue(page.isFinishing());
    }

    @Test
    public void checkForUpdatesOffersTheNewerHallAndOpensIt() throws Exception {
        // Starts the version check. The dialog appears asynchronously, hence the await before
        // reading it.
        page.getNewVersions(page);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("发现新版本2.0，是否更新？", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.gamehall_dialog_confirm).performClick();
        // Confirming starts a view intent whose data is the newer package's URL.
        assertEquals("http://dl.example/gamehall-2.0.apk", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void gameUpgradeListsInstalledGamesWithNewerVersions() throws Exception {
        // With versionCode 1 installed, the upgrade screen is expected to list this game because a
        // newer version is offered for it.
        PackageInfo tetris = new PackageInfo();
        tetris.packageName = "com.example.tetris";
        tetris.versionCode = 1;
        tetris.applicationInfo = new ApplicationInfo();
        shadowOf(page.getPackageManager()).installPackage(tetris);
        row("00").performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        GameUpdateActivity update = Robolectric.buildActivity(GameUpdateActivity.class, intent).setup().get();
        ListView list = (ListView) content(update);
        // The adapter is set only after the game list has loaded in the background.
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("俄罗斯方块", list.getAdapter().getItem(0));
        // Clicking position 0, the single listed game, starts a view intent for its download URL.
        list.performItemClick(null, 0, 0);
        assertEquals("http://dl.example/tetris.apk", shadowOf(update).getNextStartedActivity().getDataString());
    }

    @Test
    public void officialWeiboOpensInAWebViewUnderItsTitle() {
        row("10").performClick();
        CommonWebViewActivity web = Robolectric.buildActivity(CommonWebViewActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("官方微博", web.getTitle().toString());
        assertEquals("http://social.example/u/1000000000", shadowOf((WebView) content(web)).getLastLoadedUrl());
    }

    @Test
    public void feedbackIsCheckedThenPostedAsTheSignedInAccount() throws Exception {
        row("20").performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        EditText text = feedback.findViewById(R.id.gamehall_feedback_text);
        View submit = feedback.findViewById(R.id.gamehall_dialog_confirm);
        // Each pair is an input and its expected toast: blank text, a 101-character entry, and
        // valid text sent while signed out. All three leave the dialog open, so the same submit
        // view is reused across cases.
        String[][] cases = {{" ", "您好像什么都没有写~"}, {"好".repeat(101), "您填写的建议太多了哦~"}, {"好玩", "您还没有登录哦~"}};
        for (String[] c : cases) {
            text.setText(c[0]);
            submit.performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // After signing in, the text from the last case is submitted again, and this time the
        // dialog closes.
        finishSignIn();
        submit.performClick();
        assertFalse(feedback.isShowing());
        await(() -> "您的意见反馈已提交，谢谢~".equals(ShadowToast.getTextOfLatestToast()));
        // Overwriting the stored token makes the next submission fail, and the server's error text
        // is shown as the toast.
        page.getSharedPreferences("userInfo", 0).edit().putString("access_token", "unknown").commit();
        row("20").performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.gamehall_feedback_text)).setText("好玩");
        ShadowDialog.getLatestDialog().findViewById(R.id.gamehall_dialog_confirm).performClick();
        await(() -> "invalid_access_token".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cooperationAndAboutShowTheirTexts() {
        row("21").performClick();
        assertEquals(page.getString(R.string.gamehall_connect_txt), dialogText());
        row("22").performClick();
        // The about text is formatted with the version name "1.0" as its argument.
        assertEquals(page.getString(R.string.gamehall_aboutme_txt, "1.0"), dialogText());
    }

    @Test
    public void accountRowSignsInThenOut() throws Exception {
        // The account is signed out, so the first click starts sign-in and the row's label changes
        // once it completes.
        row("30").performClick();
        finishSignIn();
        await(() -> "注销微博登录".equals(rowText("30")));
        row("30").performClick();
        // Signing out goes through a confirm dialog. Confirming removes the stored token and
        // restores the row's first label.
        ShadowDialog.getLatestDialog().findViewById(R.id.gamehall_dialog_confirm).performClick();
        assertEquals("绑定微博帐号", rowText("30"));
        assertFalse(page.getSharedPreferences("userInfo", 0).contains("access_token"));
    }
}
