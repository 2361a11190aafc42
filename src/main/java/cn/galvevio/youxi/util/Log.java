/*
 * A thin wrapper over android.util.Log.
 */
package cn.galvevio.youxi.util;

public class Log {
    private static final String TAG = "GameHall";

    /**
     * Info messages always use the GameHall tag; errors take the caller's tag.
     */
    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
