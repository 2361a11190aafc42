/*
 * Snapshot of one download, as a list row reads it.
 */
package cn.galvevio.youxi.app.game;

public class AdapterCacheInfo {
    public long downloadId;
    public int status;
    /**
     * -1 means the total size is not yet known.
     */
    public long totalBytes = -1;
    public long currentBytes;
    /** 1006 insufficient space, 1007 no external storage, 1008 cannot resume; else general failure */
    public int reasonId;
    public String localUriString;
}
