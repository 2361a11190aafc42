/*
 * A single background thread runs row commands in the order they arrive and passes each to
 * DownloadManager. Every command except pause first marks its package pending, which the rows can
 * show at once. The worker skips a command if that mark has changed by the time it runs. refresh
 * then, on the main thread, rebuilds AdapterCache from the manager's downloads and tells every
 * registered adapter to redraw.
 */
package cn.galvevio.youxi.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.game.AdapterCacheInfo;
import cn.galvevio.youxi.app.game.GameListAdapter;
import cn.galvevio.youxi.app.game.GameModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the rows' commands in order off the UI thread: 1 download, 2 pause, 3 retry, 4 resume, 6 park a
 * waiting command, 7 continue a parked one. A waiting command's package is pending 10, a parked one 20.
 */
public class DownloadQueue {
    private static DownloadQueue sInstance;
    /**
     * Last command sent for each package, whether or not it ran.
     */
    public final Map<String, Integer> lastActionMap = new ConcurrentHashMap<String, Integer>();
    private final Map<String, Integer> mPending = new ConcurrentHashMap<String, Integer>();
    private final List<GameListAdapter> mAdapters = new ArrayList<GameListAdapter>();
    /**
     * One thread, so commands run strictly in submission order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Posts refresh work to the main thread, where adapters may be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final DownloadManager mManager;

    private DownloadQueue(Context context) {
        mManager = ((BaseApplication) context.getApplicationContext()).getDownloadManager();
    }

    public static synchronized DownloadQueue getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadQueue(context);
        }
        return sInstance;
    }

    public void addAdapter(GameListAdapter adapter) {
        mAdapters.add(adapter);
    }

    public boolean shouldShowPendingState(String packageName) {
        return mPending.containsKey(packageName);
    }

    public int getPendingState(String packageName) {
        Integer state = mPending.get(packageName);
        return state == null ? 0 : state;
    }

    public void enqueueCmd(GameModel model, int cmd) {
        enqueueCmd(model, cmd, -1);
    }

    public void enqueueCmd(final GameModel model, final int cmd, final long downloadId) {
        final String pkg = model.getAppidentity();
        lastActionMap.put(pkg, cmd);
        // Parking only marks the package 20 and never reaches the worker; a command already queued
        // for that package then finds 20 instead of 10 and is skipped.
        if (cmd == 6) {
            mPending.put(pkg, 20);
            refresh();
            return;
        }
        // Pause leaves the pending mark alone and always runs.
        if (cmd != 2) {
            mPending.put(pkg, 10);
            refresh();
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs a command only if its package is still marked 10. For example, a download
                // followed by a park before the worker starts finds 20, so the download is
                // dropped. Likewise, when two downloads are queued for one package, the first
                // removes the mark and the second is dropped.
                if (cmd != 2 && !Integer.valueOf(10).equals(mPending.get(pkg))) {
                    return;
                }
                // Continue without a download id starts a new download; continue with an id
                // resumes, as do 4 and any other number.
                if (cmd == 1 || (cmd == 7 && downloadId < 0)) {
                    mManager.enqueue(model);
                } else if (cmd == 2) {
                    mManager.pause(downloadId);
                } else if (cmd == 3) {
                    mManager.restart(downloadId);
                } else {
                    mManager.resume(downloadId);
                }
                mPending.remove(pkg);
                refresh();
            }
        });
    }

    public void refresh() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Rebuilt from scratch each time; a package with several downloads ends up showing
                // the last and newest one.
                AdapterCache.adapterCache.clear();
                for (DownloadInfo d : mManager.getDownloads()) {
                    AdapterCacheInfo info = new AdapterCacheInfo();
                    info.downloadId = d.mId;
                    info.status = status(d);
                    info.totalBytes = d.mTotalBytes;
                    info.currentBytes = d.mCurrentBytes;
                    // Other statuses pass through unchanged.
                    info.reasonId = d.mStatus == Downloads.STATUS_INSUFFICIENT_SPACE_ERROR ? 1006
                            : d.mStatus == Downloads.STATUS_DEVICE_NOT_FOUND_ERROR ? 1007
                            : d.mStatus == Downloads.STATUS_CANNOT_RESUME ? 1008 : d.mStatus;
                    info.localUriString = Uri.fromFile(new File(d.mFileName)).toString();
                    AdapterCache.adapterCache.put(d.mAppPackageName, info);
                }
                for (GameListAdapter adapter : mAdapters) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Row status codes: pending 1, running 2, paused 4, done 8, done and installed 32, anything
     * else 16.
     */
    private static int status(DownloadInfo d) {
        switch (d.mStatus) {
            case Downloads.STATUS_PENDING:
                return 1;
            case Downloads.STATUS_RUNNING:
                return 2;
            case Downloads.STATUS_PAUSED_BY_APP:
                return 4;
            case Downloads.STATUS_SUCCESS:
                return d.mInstalled ? 32 : 8;
            default:
                return 16;
        }
    }
}
