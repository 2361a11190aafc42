/*
 * Two system calls the download notifier needs, posting a notification by id and sending a
 * broadcast, behind one interface.
 */
package cn.galvevio.youxi.downloader;

import android.app.Notification;
import android.content.Intent;

interface SystemFacade {
    void postNotification(long id, Notification notification);

    void sendBroadcast(Intent intent);
}
