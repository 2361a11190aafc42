/*
 * Reports the hall install as a stat event to the app service, using a fire-and-forget GET on a
 * new thread.
 */
package cn.galvevio.youxi.stat;

import android.content.Context;

import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;

public class StatClickAgent {
    public static void onInstallHall(Context context) {
        final String action = "installhall";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response is ignored and failures are only logged, so callers never learn
                    // the outcome.
                    NetWorkHelper.get(NetWorkHelper.APPSVC + "?cmd=stat&action=" + action);
                } catch (Exception e) {
                    Log.e("StatClickAgent", "cannot report " + action + ": " + e);
                }
            }
        }).start();
    }
}
