/*
 * Runs the TowerDefense activity and follows its calls into the billing interface and the native
 * hooks by searching log messages through ShadowLog. logged() idles the main looper first, so
 * posted work has run before the logs are searched. Purchases go through setSMSType, with the
 * billing result switched by GameInterface.setPaidForTest. Exit goes through a confirmation
 * dialog.
 */
package com.valroto.htower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import cn.emagsoftware.gamebilling.api.GameInterface;
import cn.galvevio.youxi.HallTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class TowerDefenseTest extends HallTest {
    private static boolean logged(String tag, String text) {
        // Without idling, messages still queued on the main looper would not have logged yet, and
        // the search could miss them.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private static TowerDefense start() {
        return Robolectric.buildActivity(TowerDefense.class).setup().get();
    }

    @Test
    public void startShowsTheEngineViewAndReportsTheStart() {
        assertNotNull(start().findViewById(R.id.game_gl_surfaceview));
        assertTrue(logged("GameInterface", "initializeApp"));
        // The start is reported to Tool twice, as openGame and as the " 1007 130501" message.
        assertTrue(logged("Tool", "openGame") && logged("Tool", " 1007 130501"));
    }

    @Test
    public void unpaidPurchaseReachesNativePayFail() {
        start();
        // Without the paid flag, billing fails and the type 3 reaches nativePayFail. No payment
        // report is logged.
        TowerDefense.setSMSType(3);
        assertTrue(logged("GameInterface", "doBilling") && logged("game", "nativePayFail 3"));
        assertFalse(logged("Tool", "startGamePay"));
    }

    @Test
    public void paidPurchaseReachesNativePaySuccessAndReportsTheCodeOfTheType() {
        start();
        // The finally block clears the flag again, so later tests start from unpaid billing.
        GameInterface.setPaidForTest(true);
        try {
            TowerDefense.setSMSType(2);
            // A successful payment passes type 2 to the native hook and also reports " 004 2" to
            // Tool.
            assertTrue(logged("game", "nativePaySuccess 2") && logged("Tool", " 004 2"));
        } finally {
            GameInterface.setPaidForTest(false);
        }
    }

    @Test
    public void moreGamesAndMusic() {
        start();
        TowerDefense.moreGame();
        assertTrue(logged("GameInterface", "viewMoreGames"));
        // isOpenMusic reports 1 right after start.
        assertEquals(1, TowerDefense.isOpenMusic());
    }

    @Test
    public void exitAsksAndOnlyConfirmingExits() {
        start();
        TowerDefense.SMSExit();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(logged("game", "exitGame"));
        TowerDefense.SMSExit();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(logged("game", "exitGame"));
    }
}
