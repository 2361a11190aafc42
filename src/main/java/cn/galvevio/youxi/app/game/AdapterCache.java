package cn.galvevio.youxi.app.game;

import java.util.HashMap;
import java.util.Map;

/** The downloads by package, as the rows show them; DownloadQueue refreshes it on the UI thread. */
public class AdapterCache {
    public static Map<String, AdapterCacheInfo> adapterCache = new HashMap<String, AdapterCacheInfo>();
}
