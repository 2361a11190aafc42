/*
 * A base URL plus query parameters kept in insertion order; a repeated key replaces its value but
 * keeps its original place.
 */
package cn.galvevio.youxi.cache;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class CacheConfig {
    private final String url;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public CacheConfig(String url) {
        this.url = url;
    }

    public void addParams(String key, String value) {
        params.put(key, value);
    }

    public String getUrl() {
        StringBuilder sb = new StringBuilder(url);
        for (Map.Entry<String, String> p : params.entrySet()) {
            // '?' goes before the first pair, because only then is the builder still the base
            // length, and '&' goes before the rest. For example, base "h" with params a=1 and b="x
            // y" gives "h?a=1&b=x%20y".
            sb.append(sb.length() == url.length() ? '?' : '&').append(Uri.encode(p.getKey())).append('=')
                    .append(Uri.encode(p.getValue()));
        }
        return sb.toString();
    }
}
