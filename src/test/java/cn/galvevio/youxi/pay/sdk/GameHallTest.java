/*
 * Tests the hall-promotion code that runs inside the TowerDefense game. When the game starts, a
 * CommonDialog offers the hall, but only if external storage is mounted and the hall package is
 * missing, and each start is counted in the game's config preferences. Confirming copies the
 * bundled GameHall.apk asset into the files directory and starts the package installer on the
 * copy. The sync test serves played games from a stub ContentProvider and checks how
 * GameHall.syncPlayedGames merges them into the PlayGamesDBHelper records.
 */
package cn.galvevio.youxi.pay.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import cn.galvevio.youxi.HallTest;
import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.util.FileUtils;

import com.valroto.htower.TowerDefense;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class GameHallTest extends HallTest {
    /**
     * Each call builds a new game activity, so the prompt check runs again.
     */
    private static TowerDefense startGame() {
        return Robolectric.buildActivity(TowerDefense.class).setup().get();
    }

    private static void install(TowerDefense game, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    @Test
    public void promptShowsOnlyWhenTheCardIsMountedAndTheHallMissing() {
        TowerDefense game = startGame();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        // The first start counts one entry in the game's config preferences.
        assertEquals(1, game.getSharedPreferences("gamehall_Config", 0).getInt("enterCounter", 0));
        // Clears the recorded dialog, so the null checks below only see dialogs from the later
        // starts.
        ShadowDialog.reset();
        install(game, "cn.galvevio.youxi");
        startGame();
        assertNull(ShadowDialog.getLatestDialog());
        // The hall is removed again, so only the unmounted card keeps the prompt away.
        shadowOf(game.getPackageManager()).removePackage("cn.galvevio.youxi");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        startGame();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void confirmingCopiesTheHallAndStartsThePackageInstaller() throws Exception {
        TowerDefense game = startGame();
        ShadowDialog.getLatestDialog().findViewById(R.id.gamehall_dialog_confirm).performClick();
        // The copy runs in the background, so the test waits for the installer intent.
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The copy lands directly in the game's files directory and must equal the asset byte for
        // byte.
        assertEquals(game.getFilesDir(), new File(intent.getData().getPath()).getParentFile());
        byte[] copy = Files.readAllBytes(new File(intent.getData().getPath()).toPath());
        assertArrayEquals(FileUtils.toBytes(game.getAssets().open("GameHall.apk")), copy);
    }

    /**
     * Stub provider whose query returns the static rows in the column order that the sync reads.
     * The other operations do nothing. The rows are static so the test can fill them after
     * Robolectric creates the provider.
     */
    public static class PlayedGames extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<Object[]>();

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"aid", "bid", "extid", "size", "name", "logo",
                    "appidentity", "description", "downloadurl", "kind", "score", "promoteHelp", "createtime"});
            for (Object[] row : rows) {
                c.addRow(row);
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Builds a row with fixed values except aid, kind, package and createtime. The name is "game"
     * plus the aid and the score is "4".
     */
    private static Object[] row(String aid, String kind, String pkg, long createTime) {
        return new Object[] {aid, "1", "1", "100", "game" + aid, "", pkg, "", "", kind, "4", "", createTime};
    }

    @Test
    public void syncMergesNewerAndUnknownGamesButNotUninstalledOnes() {
        TowerDefense game = startGame();
        Uri uri = Uri.parse("content://played.test/games");
        Robolectric.setupContentProvider(PlayedGames.class, "played.test");
        PlayedGames.rows.clear();
        // An empty cursor makes the sync report false.
        assertFalse(GameHall.getInstance(game).syncPlayedGames(game, uri));

        PlayGamesDBHelper db = PlayGamesDBHelper.getInstance(game);
        // Local records for 101 and 102, both with createtime 300.
        for (String aid : new String[] {"101", "102"}) {
            GameModel local = new GameModel();
            local.setAid(aid);
            local.setName("local");
            local.setCreateTime(300);
            db.add(local);
        }
        install(game, "com.example.installed");
        // The remote 101 is newer (400 > 300), so it replaces the local record. The remote 102 is
        // older (200), so the local record stays. 103 is new with kind 1 and is added without a
        // package. 104 is new with kind 0, but its package is not installed, so it is skipped. 105
        // is added because its package is installed.
        PlayedGames.rows.add(row("101", "0", "com.example.gone", 400));
        PlayedGames.rows.add(row("102", "0", "com.example.gone", 200));
        PlayedGames.rows.add(row("103", "1", "", 100));
        PlayedGames.rows.add(row("104", "0", "com.example.gone", 100));
        PlayedGames.rows.add(row("105", "0", "com.example.installed", 100));
        assertTrue(GameHall.getInstance(game).syncPlayedGames(game, uri));

        StringBuilder games = new StringBuilder();
        for (GameModel m : db.getAllGames(game)) {
            games.append(m.getAid()).append(':').append(m.getName()).append(' ');
        }
        assertEquals("101:game101 102:local 103:game103 105:game105 ", games.toString());
        // The third record, 103, carries the remote score.
        assertEquals("4", db.getAllGames(game).get(2).getScore());
    }
}
