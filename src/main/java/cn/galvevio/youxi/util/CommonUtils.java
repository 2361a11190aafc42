/*
 * Small helpers for the hall's package name, drawable lookup by name, the game size text and
 * launching an installed game.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.Intent;

public class CommonUtils {
    public static final String HALL_PACKAGE = "cn.galvevio.youxi";

    public static int getResId(Context context, String name) {
        // Returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static String getGameSizeText(String kind, String size) {
        if ("1".equals(kind)) {
            return "网页游戏，无需下载";
        }
        // The size is a byte count shown in MB with two decimals, so 2097152 gives 2.00MB; a
        // non-numeric size throws NumberFormatException.
        return String.format("%.2fMB", Long.parseLong(size) / (1024f * 1024f));
    }

    public static void openGame(Context context, String aid, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // There is no launch intent when the package is not installed or has no launcher activity;
        // this case is only logged.
        if (intent == null) {
            Log.e("CommonUtils", "cannot launch game " + aid + ": " + packageName);
            return;
        }
        // Required because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** SDK mode: the hall runs inside a game, not as its own app. */
    public static boolean isSDKMode(Context context) {
        return !HALL_PACKAGE.equals(context.getPackageName());
    }
}
