/*
 * Carries out the SystemFacade calls with the real Android services of the context it was given.
 */
package cn.galvevio.youxi.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

class RealSystemFacade implements SystemFacade {
    private final Context mContext;

    RealSystemFacade(Context context) {
        mContext = context;
    }

    /**
     * The long id is narrowed to int for NotificationManager.notify; posting again with the same
     * id replaces the notification already shown.
     */
    @Override
    public void postNotification(long id, Notification notification) {
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) id, notification);
    }

    @Override
    public void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }
}
