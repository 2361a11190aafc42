/*
 * Drives the download pipeline from a list row. A click queues a command, DownloadQueue starts
 * DownloadService, and runService builds that service by hand, because Robolectric only records
 * startService calls. The row's button then moves through its states while the application's
 * single DownloadManager holds each DownloadInfo. Other tests cover pausing and resuming with a
 * partial file, the progress notification and its removal, commands parked behind a busy queue,
 * and failure reasons mapped to toasts. The @Before method registers DownloadReceiver so that
 * package and hide broadcasts reach it.
 */
package cn.galvevio.youxi.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.HallTest;
import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.GameHallMainActivityTest;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.game.AdapterCacheInfo;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameMainActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.FileUtils;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends HallTest {
    /**
     * The URL served for the first row's game. NetWorkHelper.fetch on it gives the bytes that a
     * finished file must equal.
     */
    private static final String TETRIS = "http://dl.example/tetris.apk";

    /**
     * Builds a fresh row view each call, so it reflects the adapter's current data rather than an
     * older view.
     */
    private static View row(int position) {
        ListView list = GameMainActivity.getGameListView().get(0);
        return list.getAdapter().getView(position, null, list);
    }

    /** The row's button text, or its percent while the download runs. */
    private static String state(int position) {
        View row = row(position);
        TextView button = row.findViewById(R.id.gamehall_download_button);
        // While a download runs, the button is hidden and the progress view shows the percent
        // instead.
        return button.getVisibility() == View.VISIBLE ? button.getText().toString()
                : ((TextView) row.findViewById(R.id.gamehall_download_progress)).getText().toString();
    }

    /**
     * Clicks whichever of the two views is visible, as a user would.
     */
    private static void click(int position) {
        View row = row(position);
        View button = row.findViewById(R.id.gamehall_download_button);
        (button.getVisibility() == View.VISIBLE ? button : row.findViewById(R.id.gamehall_download_progress)).performClick();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
    /**
     * The single DownloadManager owned by the application, seen by the queue, the service and the
     * rows alike.
     */
    private static DownloadManager manager() {
        return ((BaseApplication) app()).getDownloadManager();
    }

    /** Robolectric registers manifest receivers by their actions alone; the host matches their schemes too. */
    @Before
    public void registerReceiverAsTheHost() {
        // Each pair is an action and the data scheme its intents carry. Hide intents use content
        // URIs and package intents use package URIs, so the filter needs both to match.
        for (String[] filter : new String[][] {{"android.intent.action.DOWNLOAD_HIDE", "content"},
                {Intent.ACTION_PACKAGE_ADDED, "package"}}) {
            IntentFilter f = new IntentFilter(filter[0]);
            f.addDataScheme(filter[1]);
            app().registerReceiver(new DownloadReceiver(), f);
        }
    }

    /** Starts the service as the host would for the last startService. */
    private static void runService() throws InterruptedException {
        // Waits because the queue starts the service from its own thread, not from the click.
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent intent = shadowOf(app()).getNextStartedService();
        // Creates the service and delivers the recorded intent as start id 1.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadRunsInTheServiceThenTheRowInstallsAndStartsTheGame() throws Exception {
        GameMainActivity page = GameHallMainActivityTest.startHall(true);
        assertEquals("下载", state(0));
        click(0);
        runService();
        await(() -> "安装".equals(state(0)));
        // The file path comes from the first DownloadInfo the manager holds.
        File file = new File(manager().getDownloads().get(0).mFileName);
        // The file's content must match the served bytes exactly.
        assertArrayEquals(NetWorkHelper.fetch(TETRIS, null), Files.readAllBytes(file.toPath()));
        click(0);
        // The second click installs: the intent points at the downloaded file with the
        // package-archive MIME type.
        Intent install = shadowOf(page).getNextStartedActivity();
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Simulates the system's package-added broadcast, which the registered receiver turns into
        // the start state.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tetris")));
        await(() -> "开始".equals(state(0)));
        click(0); // uninstalled since: the file is there, so the download is successful again
        assertEquals(page.getString(R.string.gamehall_application_already_uninstalled), ShadowToast.getTextOfLatestToast());
        await(() -> "安装".equals(state(0)));
    }

    @Test
    public void pausedDownloadResumesWithARangeRequest() throws Exception {
        GameHallMainActivityTest.startHall(true);
        click(0);
        // the service is not run: the test sets the download running half-way
        await(() -> shadowOf(app()).getNextStartedService() != null);
        DownloadInfo info = manager().getDownloads().get(0);
        byte[] whole = NetWorkHelper.fetch(TETRIS, null);
        // Writes the first 100000 bytes where the service looks for the file, so a resume must
        // fetch only the rest.
        FileUtils.writeFile(Arrays.copyOf(whole, 100000), new File(info.mFileName).getParent(),
                new File(info.mFileName).getName());
        // Marks the info as running at 100000 of whole.length bytes. refresh() then pushes that
        // progress to the rows as a percent.
        info.mStatus = Downloads.STATUS_RUNNING;
        info.mCurrentBytes = 100000;
        info.mTotalBytes = whole.length;
        DownloadQueue.getInstance(app()).refresh();
        await(() -> "48%".equals(state(0)));
        // Clicking the progress view pauses the download, and the next click resumes it.
        click(0);
        await(() -> "继续".equals(state(0)));
        click(0);
        runService();
        await(() -> "安装".equals(state(0)));
        // The whole file only matches if the resumed part was appended after byte 100000.
        assertArrayEquals(whole, Files.readAllBytes(new File(info.mFileName).toPath()));
    }

    @Test
    public void runningDownloadIsNotifiedAndItsNotificationHiddenWhenComplete() throws Exception {
        GameHallMainActivityTest.startHall(true);
        // A bare service supplies the context for the notifier. No download runs in this test.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        DownloadInfo info = new DownloadInfo();
        info.mId = 7;
        info.mAppPackageName = "com.example.tetris";
        info.mStatus = Downloads.STATUS_RUNNING;
        info.mTotalBytes = 1000;
        info.mCurrentBytes = 250;
        DownloadNotification notifier = new DownloadNotification(service, new RealSystemFacade(service));
        // One running info makes the notifier post a notification under the info's id, 7.
        notifier.updateNotification(Collections.singletonList(info));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent opens details for the listed game whose package matches, which
        // carries aid 2101.
        Intent details = shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent();
        assertEquals(GameDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("2101", ((GameModel) details.getParcelableExtra("gameModel")).getAid());
        // An empty model is added to the second list, and the package is changed to one that no
        // list holds. The lookup then finds no game, and the content intent carries no component.
        GameMainActivity.getGameListView().get(1).getAdapter().getDataSource().add(new GameModel());
        info.mAppPackageName = "com.example.unlisted";
        notifier.updateNotification(Collections.singletonList(info));
        assertNull(shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent().getComponent());
        // A successful status makes the notification go away. This can happen later, hence the
        // await.
        info.mStatus = Downloads.STATUS_SUCCESS;
        notifier.updateNotification(Collections.singletonList(info));
        await(() -> shadowOf(nm).getNotification(7) == null);
    }

    @Test
    public void waitingCommandIsParkedAndContinuedLater() throws Exception {
        GameHallMainActivityTest.startHall(true);
        DownloadQueue queue = DownloadQueue.getInstance(app());
        synchronized (manager()) { // holds the queue's thread in a pause, so the download waits behind it
            GameModel other = new GameModel();
            other.setAppidentity("com.example.other");
            // A command for another package is queued first to occupy the queue, so the tetris
            // click waits behind it.
            queue.enqueueCmd(other, 2, 99);
            click(0);
            assertEquals("等待中", state(0));
            // A second click while waiting parks the command. Pending state 20 and the resume
            // label show that.
            click(0);
            assertEquals(20, queue.getPendingState("com.example.tetris"));
            assertEquals("继续", state(0));
        }
        // The lock is released here. After the pause, the manager still holds no download from
        // either command.
        Thread.sleep(200);
        assertTrue(manager().getDownloads().isEmpty());
        // Gives chess a cache status of 1, then binds row 2 by recycling row 0's view. Clicking it
        // must leave tetris's parked state untouched.
        AdapterCache.adapterCache.put("com.example.chess", new AdapterCacheInfo());
        AdapterCache.adapterCache.get("com.example.chess").status = 1;
        ListView list = GameMainActivity.getGameListView().get(0);
        list.getAdapter().getView(2, row(0), list).findViewById(R.id.gamehall_download_button).performClick();
        assertEquals(20, queue.getPendingState("com.example.tetris"));
        // Clicking tetris continues the parked command. It creates a download, clears the pending
        // state, and records last action 7.
        click(0);
        await(() -> !manager().getDownloads().isEmpty() && !queue.shouldShowPendingState("com.example.tetris"));
        assertEquals(Integer.valueOf(7), queue.lastActionMap.get("com.example.tetris"));
    }

    @Test
    public void failedDownloadToastsTheMessageOfItsReasonOnce() throws Exception {
        GameMainActivity page = GameHallMainActivityTest.startHall(true);
        // With no external storage, the service fails the download, the row shows retry, and the
        // media message is toasted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(0);
        runService();
        await(() -> "重试".equals(state(0)));
        assertEquals(page.getString(R.string.dialog_media_not_found), ShadowToast.getTextOfLatestToast());
        // Reading the state again must not repeat the toast, because the model's message is
        // already marked as sent.
        ShadowToast.reset();
        state(0);
        assertNull(ShadowToast.getLatestToast());

        // Each case sets a reason code and a local URI on the cached info. A path in the cache
        // directory and one on external storage select different space messages. setMsgSent(false)
        // re-arms the toast before each read.
        AdapterCacheInfo failed = AdapterCache.adapterCache.get("com.example.tetris");
        String[][] cases = {{"1006", "file:///data/cache/x.apk", page.getString(R.string.dialog_insufficient_space_on_cache)},
                {"1006", Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "x.apk")).toString(),
                        page.getString(R.string.dialog_insufficient_space_on_external)},
                {"1008", null, page.getString(R.string.dialog_cannot_resume)},
                {"404", null, page.getString(R.string.dialog_failed_body)}};
        for (String[] c : cases) {
            failed.reasonId = Integer.parseInt(c[0]);
            failed.localUriString = c[1];
            GameMainActivity.getGameListView().get(0).getAdapter().getDataSource().get(0).setMsgSent(false);
            state(0);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }
}
