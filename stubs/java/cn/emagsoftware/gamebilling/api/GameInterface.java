// Stand-in for the billing SDK (not rebuilt): answers unpaid unless a test sets paid; logs every call.
package cn.emagsoftware.gamebilling.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

public class GameInterface {
    private static boolean paid;

    public interface GameExitCallback {
        void onConfirmExit();
        void onCancelExit();
    }

    public interface BillingCallback {
        void onBillingSuccess(String code);
        void onBillingFail(String code);
        void onUserOperCancel(String code);
    }

    private static void log(String s) {
        Log.i("GameInterface", s);
    }

    public static void setPaidForTest(boolean p) {
        paid = p;
    }

    public static void initializeApp(Activity a) {
        log("initializeApp " + a);
    }

    public static void viewMoreGames(Context c) {
        log("viewMoreGames " + c);
    }

    public static boolean isMusicEnabled() {
        log("isMusicEnabled");
        return true;
    }

    public static void exit(Activity a, GameExitCallback cb) {
        log("exit " + a);
        new AlertDialog.Builder(a).setMessage("Exit?")
                .setPositiveButton("OK", (d, w) -> cb.onConfirmExit())
                .setNegativeButton("Cancel", (d, w) -> cb.onCancelExit()).show();
    }

    public static void doBilling(Activity a, boolean b1, boolean b2, String code, BillingCallback cb) {
        log("doBilling " + a + " " + b1 + " " + b2 + " " + code);
        // Answers at once with success or failure and never calls onUserOperCancel, unlike the
        // real SDK, which first shows its own payment screen.
        if (paid) cb.onBillingSuccess(code); else cb.onBillingFail(code);
    }
}
