/*
 * Removes every cookie held by the app's WebViews, such as one left by a sign-in page.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class WyxUtil {
    public static void clearCookies(Context context) {
        // The sync manager is created before the cookie manager is used.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }
}
