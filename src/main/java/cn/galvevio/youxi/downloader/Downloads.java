/*
 * Holds the status codes and content URI shared by the downloader; the two helpers classify a
 * status.
 */
package cn.galvevio.youxi.downloader;

import android.net.Uri;

public final class Downloads {
    public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://cn.galvevio.youxi.downloads/all_downloads");
    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED_BY_APP = 193;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 498;
    public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 499;
    public static final int STATUS_CANNOT_RESUME = 489;
    public static final int STATUS_CANCELED = 490;
    public static final int STATUS_HTTP_DATA_ERROR = 495;

    /**
     * Only PAUSED_BY_APP counts as paused.
     */
    public static boolean isStatusPaused(int status) {
        return status == STATUS_PAUSED_BY_APP;
    }

    public static boolean isStatusCompleted(int status) {
        // Completed means any 2xx or any 4xx/5xx code, so every error status here and the raw HTTP
        // error codes DownloadService stores count as completed, while PENDING and RUNNING do not.
        return (status >= 200 && status < 300) || (status >= 400 && status < 600);
    }
}
