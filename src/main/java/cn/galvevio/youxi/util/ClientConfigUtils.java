/*
 * Loads the client settings from the gamehall_config.properties asset into a fresh map on every
 * call.
 */
package cn.galvevio.youxi.util;

import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public class ClientConfigUtils {
    public static HashMap<String, String> getConfig(Context context) {
        HashMap<String, String> config = new HashMap<String, String>();
        Properties props = new Properties();
        try {
            InputStream in = context.getAssets().open("gamehall_config.properties");
            props.load(in);
            in.close();
        } catch (Exception e) {
            // A missing or unreadable asset is logged, not thrown; the map then holds only what
            // load had read.
            Log.e("ClientConfigUtils", "cannot read the client config: " + e);
        }
        for (String key : props.stringPropertyNames()) {
            // Values are trimmed; keys are kept as loaded.
            config.put(key, props.getProperty(key).trim());
        }
        return config;
    }
}
