/*
 * Opens the downloaded package file of a game in the system installer.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.galvevio.youxi.app.game.AdapterCacheInfo;

import java.io.File;

public class GameUtils {
    public static boolean openCurrentDownload(Context context, AdapterCacheInfo info) {
        // Returns false, without starting anything, when there is no info, no local URI or no file
        // at its path; returns true once the installer intent has been started.
        if (info == null || info.localUriString == null) {
            return false;
        }
        File file = new File(Uri.parse(info.localUriString).getPath());
        if (!file.exists()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Required since the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
