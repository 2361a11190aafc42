/*
 * One download's state, shared between threads.
 */
package cn.galvevio.youxi.downloader;

public class DownloadInfo {
    public long mId;
    public String mUri;
    public String mFileName;
    public String mTitle;
    public String mDescription;
    public String mAppPackageName;
    /**
     * Volatile because the queue's worker thread changes the status while the main thread reads it
     * during refresh.
     */
    public volatile int mStatus = Downloads.STATUS_PENDING;
    /** 0 shown while running, 1 shown and told when complete, 2 hidden */
    public int mVisibility = 1;
    /**
     * -1 until the size is known; restart sets it back to -1.
     */
    public volatile long mTotalBytes = -1;
    public volatile long mCurrentBytes;
    /** The downloaded package has been installed since. */
    public boolean mInstalled;
}
