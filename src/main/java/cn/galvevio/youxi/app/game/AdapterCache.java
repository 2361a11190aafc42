/*
 * Per-package download state for list rows, keyed by package name and rebuilt by
 * DownloadQueue.refresh.
 */
package cn.galvevio.youxi.app.game;

import java.util.HashMap;
import java.util.Map;

public class AdapterCache {
    public static Map<String, AdapterCacheInfo> adapterCache = new HashMap<String, AdapterCacheInfo>();
}
