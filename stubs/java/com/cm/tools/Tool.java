// Stand-in for the statistics SDK: logs each call.
package com.cm.tools;

import android.app.Activity;
import android.util.Log;

public class Tool {
    public static void openGame(Activity a, String gameId, String channel) {
        Log.i("Tool", "openGame " + a + " " + gameId + " " + channel);
    }

    public static void startGamePay(Activity a, String code, String type) {
        Log.i("Tool", "startGamePay " + a + " " + code + " " + type);
    }
}
