/*
 * Handles two broadcasts. A hide action removes the notification whose id is the last number in
 * the intent's data URI. A package install marks finished downloads of that package as installed,
 * then refreshes the rows.
 */
package cn.galvevio.youxi.downloader;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;

import cn.galvevio.youxi.app.BaseApplication;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.DOWNLOAD_HIDE".equals(intent.getAction())) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel((int) ContentUris.parseId(intent.getData()));
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            ((BaseApplication) context.getApplicationContext()).getDownloadManager()
                    .setInstalled(intent.getData().getSchemeSpecificPart());
            // setInstalled does not refresh on its own, so this call is what makes the rows show
            // the installed state.
            DownloadQueue.getInstance(context).refresh();
        }
    }
}
