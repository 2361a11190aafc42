/*
 * Lenient JSON helpers that fall back to empty values.
 */
package cn.galvevio.youxi.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    public static JSONObject parse2JSONObject(String text) {
        // Invalid JSON gives an empty object rather than null.
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static String getString(JSONObject obj, String key) {
        // A missing key gives an empty string.
        return obj.optString(key, "");
    }
}
