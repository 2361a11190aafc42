/*
 * Process-wide services: an image loader created with the application, a download manager created
 * on first request, and one reusable toast.
 */
package cn.galvevio.youxi.app;

import android.app.Application;
import android.widget.Toast;

import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.loader.LazyImageLoader;

public class BaseApplication extends Application {
    private final LazyImageLoader mImageLoader = new LazyImageLoader();
    private DownloadManager mDownloadManager;
    private Toast mToast;

    public LazyImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Synchronized so that threads asking at the same moment still share a single manager.
     */
    public synchronized DownloadManager getDownloadManager() {
        if (mDownloadManager == null) {
            mDownloadManager = new DownloadManager(this);
        }
        return mDownloadManager;
    }

    public void showToast(String text) {
        // Reusing one toast makes a rapid second message replace the first instead of queueing
        // behind it.
        if (mToast == null) {
            mToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        } else {
            mToast.setText(text);
        }
        mToast.show();
    }

    public void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }
}
