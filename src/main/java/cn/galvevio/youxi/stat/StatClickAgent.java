package cn.galvevio.youxi.stat;

import android.content.Context;

import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;

/** Reports clicks to the app service, off the UI thread. */
public class StatClickAgent {
    public static void onInstallHall(Context context) {
        onEvent("installhall");
    }

    private static void onEvent(final String action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NetWorkHelper.get(NetWorkHelper.APPSVC + "?cmd=stat&action=" + action);
                } catch (Exception e) {
                    Log.e("StatClickAgent", "cannot report " + action + ": " + e);
                }
            }
        }).start();
    }
}
