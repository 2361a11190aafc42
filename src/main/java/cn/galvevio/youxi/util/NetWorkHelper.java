/*
 * Checks connectivity and performs blocking HTTP requests, to the app service and to other URLs,
 * returning raw bodies.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetWorkHelper {
    /**
     * Base URL of the app service; callers append the query.
     */
    public static final String APPSVC = "http://api.example/appsvc/appsvc.php";

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network means unavailable.
        return info != null && info.isConnected();
    }

    /** GETs the URL, or POSTs the form when it is not null; answers the body (an error's too). */
    public static byte[] fetch(String url, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // A connect waits up to 10 s and each read up to 20 s before failing with an IOException.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        try {
            if (form != null) {
                conn.setDoOutput(true);
                // The form must already be URL-encoded, as Wyx.sendFeed builds it.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // Because of the split at 400, a 4xx/5xx body comes back as a normal result rather
            // than an exception, and callers must check it themselves.
            return FileUtils.toBytes(conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream());
        } finally {
            // Disconnects only after the body has been read in full.
            conn.disconnect();
        }
    }

    public static String get(String url) throws IOException {
        // Decodes the body as UTF-8.
        return new String(fetch(url, null), "UTF-8");
    }
}
