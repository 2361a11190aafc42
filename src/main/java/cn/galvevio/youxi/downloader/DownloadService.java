/*
 * Runs each pending download on its own worker thread and writes it to the file named in its
 * DownloadInfo. onStartCommand scans the manager's downloads and starts a worker for each PENDING
 * one whose id it can add to mRunning. download then moves the info's mStatus from PENDING to
 * RUNNING and on to a final code, and frees the id when the worker ends. The DownloadInfo objects
 * are shared with the rest of the app, so a change to mStatus made elsewhere steers a running
 * worker. Progress reaches the notification and DownloadQueue through mUpdate, posted to the main
 * thread.
 */
package cn.galvevio.youxi.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.util.SDCardUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class DownloadService extends Service {
    /**
     * Created in onCreate; mUpdate uses it, so updates depend on onCreate having run.
     */
    private DownloadNotification mNotifier;
    /**
     * Ids of downloads that currently have a worker thread, guarded by synchronizing on the set
     * itself; add returning false is what keeps a second worker off the same id.
     */
    private final Set<Long> mRunning = new HashSet<Long>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper: redraws the notification from all downloads, then refreshes the
     * DownloadQueue.
     */
    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            mNotifier.updateNotification(manager().getDownloads());
            DownloadQueue.getInstance(DownloadService.this).refresh();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mNotifier = new DownloadNotification(this, new RealSystemFacade(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; the service does its work only through onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        for (final DownloadInfo info : manager().getDownloads()) {
            synchronized (mRunning) {
                // Checking the status and claiming the id happen under one lock, so two scans
                // running at once cannot start two workers for one download.
                if (info.mStatus != Downloads.STATUS_PENDING || !mRunning.add(info.mId)) {
                    continue;
                }
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(info);
                }
            }).start();
        }
        // Not sticky, so the system does not restart the service on its own after killing it; a
        // new scan happens only when onStartCommand is called again, including from download's
        // finally block.
        return START_NOT_STICKY;
    }

    /**
     * The cast means the app's Application object must be a BaseApplication.
     */
    private DownloadManager manager() {
        return ((BaseApplication) getApplication()).getDownloadManager();
    }

    private void download(DownloadInfo info) {
        HttpURLConnection conn = null;
        try {
            if (!SDCardUtils.isMounted()) {
                // Without mounted external storage the download ends at once with
                // DEVICE_NOT_FOUND_ERROR; the finally block still frees its id and posts an
                // update.
                info.mStatus = Downloads.STATUS_DEVICE_NOT_FOUND_ERROR;
                return;
            }
            File file = new File(info.mFileName);
            file.getParentFile().mkdirs();
            // Resumes only when the file on disk is exactly as long as the byte count so far: with
            // 1000 bytes counted and a 1000-byte file, the request asks for bytes=1000-; any other
            // file length starts over from 0.
            boolean resuming = info.mCurrentBytes > 0 && file.length() == info.mCurrentBytes;
            conn = (HttpURLConnection) new URL(info.mUri).openConnection();
            if (resuming) {
                conn.setRequestProperty("Range", "bytes=" + info.mCurrentBytes + "-");
            } else {
                info.mCurrentBytes = 0;
            }
            int code = conn.getResponseCode();
            // A Range request must be answered with 206; a full 200 body would be appended after
            // the existing bytes, so it ends as CANNOT_RESUME instead.
            if (resuming && code != HttpURLConnection.HTTP_PARTIAL) {
                info.mStatus = Downloads.STATUS_CANNOT_RESUME;
                return;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                // Client and server errors keep the HTTP code as the status, so 404 stays 404,
                // which Downloads.isStatusCompleted counts as completed; any other unexpected
                // code, such as 204, becomes HTTP_DATA_ERROR.
                info.mStatus = code >= 400 && code < 600 ? code : Downloads.STATUS_HTTP_DATA_ERROR;
                return;
            }
            long length = conn.getContentLength();
            if (length >= 0) {
                // The content length is only what remains: resuming at 1000 with 4000 bytes sent
                // gives mTotalBytes 5000. With an unknown length (-1), the total is left alone and
                // no space check runs.
                info.mTotalBytes = info.mCurrentBytes + length;
                if (file.getParentFile().getUsableSpace() < length) {
                    info.mStatus = Downloads.STATUS_INSUFFICIENT_SPACE_ERROR;
                    return;
                }
            }
            // The status may have left PENDING while the connection was made; in that case nothing
            // is written and that status is kept.
            if (info.mStatus != Downloads.STATUS_PENDING) {
                return;
            }
            info.mStatus = Downloads.STATUS_RUNNING;
            InputStream in = conn.getInputStream();
            // Appends when resuming; otherwise any old file is truncated.
            OutputStream out = new FileOutputStream(file, resuming);
            byte[] buf = new byte[8192];
            long lastUpdate = 0;
            int n;
            try {
                // The status is rechecked before every read, so setting it away from RUNNING
                // elsewhere stops the copy after the current buffer of up to 8192 bytes. The
                // partial file stays on disk for a later resume.
                while (info.mStatus == Downloads.STATUS_RUNNING && (n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    info.mCurrentBytes += n;
                    // Posts at most one progress update per 500 ms; lastUpdate starts at 0, so the
                    // first chunk always posts one.
                    if (System.currentTimeMillis() - lastUpdate > 500) {
                        lastUpdate = System.currentTimeMillis();
                        mHandler.post(mUpdate);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Only a loop that ran out of input while still RUNNING counts as success; a status
            // changed during the copy is kept.
            if (info.mStatus == Downloads.STATUS_RUNNING) {
                info.mStatus = Downloads.STATUS_SUCCESS;
            }
        } catch (IOException e) {
            // An I/O failure overwrites only PENDING or RUNNING, leaving any other status set
            // elsewhere in place.
            if (info.mStatus == Downloads.STATUS_PENDING || info.mStatus == Downloads.STATUS_RUNNING) {
                info.mStatus = Downloads.STATUS_HTTP_DATA_ERROR;
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // The id is freed before the PENDING check below, so the rescan in onStartCommand can
            // claim it again.
            synchronized (mRunning) {
                mRunning.remove(info.mId);
            }
            if (info.mStatus == Downloads.STATUS_PENDING) {
                onStartCommand(null, 0, 0); // resumed while this thread was stopping
            }
            // A final update is always posted, so the notification shows the end status even when
            // no progress was ever posted.
            mHandler.post(mUpdate);
        }
    }
}
