/*
 * Keeps all downloads in memory, in creation order, keyed by increasing ids starting at 1. enqueue
 * records a game's download and starts DownloadService. pause, resume, restart and remove each
 * change one entry by id, and setInstalled and setStatusSuccess track whether the downloaded
 * package is installed. The map and the id counter are guarded by this object's lock; statuses are
 * changed outside it through volatile fields.
 */
package cn.galvevio.youxi.downloader;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import cn.galvevio.youxi.app.game.GameModel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager {
    private final Context mContext;
    private final Map<Long, DownloadInfo> mDownloads = new LinkedHashMap<Long, DownloadInfo>();
    private long mNextId = 1;

    public DownloadManager(Context context) {
        mContext = context;
    }

    public synchronized List<DownloadInfo> getDownloads() {
        // Returns a copy, so callers may iterate while other threads add or remove entries.
        return new ArrayList<DownloadInfo>(mDownloads.values());
    }

    public long enqueue(GameModel model) {
        DownloadInfo info = new DownloadInfo();
        info.mUri = model.getDownloadUrl();
        info.mTitle = model.getName();
        info.mDescription = model.getDescription();
        info.mAppPackageName = model.getAppidentity();
        // Each game downloads to gamehall/<appidentity>.apk on external storage, so two downloads
        // of one game share a file.
        info.mFileName = new File(Environment.getExternalStorageDirectory(), "gamehall/" + model.getAppidentity()
                + ".apk").getPath();
        synchronized (this) {
            // Id assignment and insertion happen under one lock, so ids stay unique and match map
            // order.
            info.mId = mNextId++;
            mDownloads.put(info.mId, info);
        }
        startService();
        return info.mId;
    }

    public void pause(long id) {
        DownloadInfo info = get(id);
        // Only a pending or running download can be paused; any other status is left as it is.
        if (info != null && (info.mStatus == Downloads.STATUS_PENDING || info.mStatus == Downloads.STATUS_RUNNING)) {
            info.mStatus = Downloads.STATUS_PAUSED_BY_APP;
        }
    }

    public void resume(long id) {
        DownloadInfo info = get(id);
        // Any status other than running goes back to pending, and the service is started again.
        if (info != null && info.mStatus != Downloads.STATUS_RUNNING) {
            info.mStatus = Downloads.STATUS_PENDING;
            startService();
        }
    }

    public void restart(long id) {
        DownloadInfo info = get(id);
        if (info != null) {
            // Discards the partial file and the byte counts so the next run starts from zero.
            new File(info.mFileName).delete();
            info.mCurrentBytes = 0;
            info.mTotalBytes = -1;
            resume(id);
        }
    }

    public void remove(long id) {
        DownloadInfo info;
        synchronized (this) {
            info = mDownloads.remove(id);
        }
        if (info != null) {
            // Marked canceled so anything still holding this entry sees that it is gone.
            info.mStatus = Downloads.STATUS_CANCELED;
            new File(info.mFileName).delete();
        }
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) id);
    }

    /** The package was uninstalled since: the download counts as successful again. */
    public void setStatusSuccess(long id) {
        DownloadInfo info = get(id);
        if (info != null) {
            info.mStatus = Downloads.STATUS_SUCCESS;
            info.mInstalled = false;
            DownloadQueue.getInstance(mContext).refresh();
        }
    }

    public void setInstalled(String packageName) {
        for (DownloadInfo info : getDownloads()) {
            // Only successful downloads of that package are marked; the caller refreshes the rows
            // afterwards.
            if (info.mStatus == Downloads.STATUS_SUCCESS && packageName.equals(info.mAppPackageName)) {
                info.mInstalled = true;
            }
        }
    }

    private synchronized DownloadInfo get(long id) {
        return mDownloads.get(id);
    }

    private void startService() {
        mContext.startService(new Intent(mContext, DownloadService.class));
    }
}
