/*
 * Fetches images by URL and keeps every decoded bitmap in memory, keyed by that URL, for later
 * calls.
 */
package cn.galvevio.youxi.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ImageManager {
    /**
     * Never evicted: entries stay for the life of this manager.
     */
    private final Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();

    /**
     * Synchronized over the whole call, including the network fetch, so concurrent callers wait
     * their turn. A blank URL gives null. Fetch or decode failures are logged, give null and are
     * not cached, so the next call retries.
     */
    public synchronized Bitmap get(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        Bitmap bitmap = mCache.get(url);
        if (bitmap == null) {
            try {
                byte[] data = NetWorkHelper.fetch(url, null);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Exception e) {
                Log.e("ImageManager", "cannot fetch " + url + ": " + e);
            }
            if (bitmap != null) {
                mCache.put(url, bitmap);
            }
        }
        return bitmap;
    }
}
