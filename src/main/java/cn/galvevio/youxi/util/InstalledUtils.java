/*
 * Checks by package name whether an app, or the hall itself, is installed.
 */
package cn.galvevio.youxi.util;

import android.content.Context;

public class InstalledUtils {
    public static boolean isInstalled(Context context, String packageName) {
        // Any exception, such as the name-not-found one for an absent package, means not
        // installed.
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isHallInstalled(Context context) {
        return isInstalled(context, CommonUtils.HALL_PACKAGE);
    }
}
