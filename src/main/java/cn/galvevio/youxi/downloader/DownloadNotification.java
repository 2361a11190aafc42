/*
 * Turns the service's collection of downloads into status-bar notifications. Running, unpaused
 * downloads are grouped by app package into NotificationItem totals, and each group is posted as
 * one ongoing notification with a custom progress layout. Every call rebuilds the groups from
 * scratch, then broadcasts a hide action for each download that is complete or paused and visible.
 * One static NotificationCompat.Builder is shared by all instances and reused for every post, so
 * each post overwrites the number, content, icon and intent set for the previous one. The tap
 * target is a game details screen when the package matches a game held in one of the app screens'
 * lists.
 */
package cn.galvevio.youxi.downloader;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameListView;
import cn.galvevio.youxi.app.game.GameMainActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.home.HomeMainActivity;
import cn.galvevio.youxi.app.mine.MineActivity;
import cn.galvevio.youxi.loader.LazyImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * This class handles the updating of the Notification Manager for the cases
 * where there is an ongoing download. Once the download is complete (be it
 * successful or unsuccessful) it is no longer the responsibility of this
 * component to show the download in the notification manager.
 */
class DownloadNotification {
	/**
	 * This inner class is used to collate downloads that are owned by the same
	 * application. This is so that only one notification line item is used for
	 * all downloads of a given application.
	 * 
	 */
	static class NotificationItem {
		/**
		 * Set from the first download grouped under this package and used as the notification id,
		 * so later posts for the same package replace the same notification.
		 */
		int mId; // This first db _id for the download for the app
		String mPackageName; // App package name
		String mDescription;
		String mAppPackageName;

		/**
		 * Sums across grouped downloads; mTotalTotal becomes -1 as soon as any one download has a
		 * zero or negative size, and then stays -1.
		 */
		long mTotalCurrent = 0;
		long mTotalTotal = 0;
		int mTitleCount = 0;
		/**
		 * Only the first two titles are kept, while mTitleCount still counts every download.
		 */
		String[] mTitles = new String[2]; // download titles.
		/**
		 * Non-null means the progress bar is left unset for this group.
		 */
		String mPausedText = null;

		/**
		 * Example: adding downloads with totals 100 and 0 gives mTotalTotal 100, then -1; a third
		 * with total 50 leaves it at -1 because of the sticky check.
		 */
		void addItem(String title, long currentBytes, long totalBytes) {
			mTotalCurrent += currentBytes;
			if (totalBytes <= 0 || mTotalTotal == -1) {
				mTotalTotal = -1;
			} else {
				mTotalTotal += totalBytes;
			}
			if (mTitleCount < 2) {
				mTitles[mTitleCount] = title;
			}
			mTitleCount++;
		}
	}

	final static String LOGTAG = "DownloadNotification";

	final static String WHERE_RUNNING = "(status >= '100') AND (status <= '199') AND "
			+ "(visibility IS NULL OR visibility == '0' OR visibility == '1')";

	final static String WHERE_COMPLETED = "status >= '200' AND visibility == '1'";

	static NotificationCompat.Builder mBuilder;
	
	Context mContext;
	private SystemFacade mSystemFacade;
	/*
	 * A HashMap used to store ongoing downloads for a certain package.
	 */
	HashMap<String, NotificationItem> mNotifications;
	private LazyImageLoader loader;

	DownloadNotification(Context ctx, SystemFacade systemFacade) {
		mContext = ctx;
		mSystemFacade = systemFacade;
		mNotifications = new HashMap<String, NotificationItem>();
		synchronized (DownloadNotification.class) {
			if (mBuilder == null) {
				mBuilder = new NotificationCompat.Builder(ctx);
			}
		}
		// The context must be a DownloadService whose application is a BaseApplication; any other
		// context fails here with ClassCastException.
		loader = ((BaseApplication)((DownloadService)ctx)
				.getApplication()).getImageLoader();
	}

	/*
	 * Update the notification ui.
	 */
	public void updateNotification(Collection<DownloadInfo> downloads) {
		// Active notifications are posted before the hide broadcasts go out for completed or
		// paused downloads.
		updateActiveNotification(downloads);
		updateCompletedNotification(downloads);
	}

	private void updateActiveNotification(Collection<DownloadInfo> downloads) {
		// Collate the notifications
		mNotifications.clear();

		for (DownloadInfo download : downloads) {
			// Paused statuses fall inside the active range, so they are excluded explicitly here
			// and reach only the hide broadcast.
			if (isActiveAndVisible(download) && !Downloads.isStatusPaused(download.mStatus)) {
				String packageName = download.mAppPackageName;
				long max = download.mTotalBytes;
				long progress = download.mCurrentBytes;
				long id = download.mId;
				String title = download.mTitle;
				if (title == null || title.length() == 0) {
					title = mContext.getResources().getString(
							R.string.download_unknown_title);
				}

				NotificationItem item;
				// The grouping key is the package name; HashMap accepts a null key, so downloads
				// without a package share one group.
				if (mNotifications.containsKey(packageName)) {
					item = mNotifications.get(packageName);
					item.addItem(title, progress, max);
				} else {
					item = new NotificationItem();
					item.mId = (int) id;
					item.mPackageName = packageName;
					item.mDescription = download.mDescription;
					item.mAppPackageName = download.mAppPackageName;
					item.addItem(title, progress, max);
					mNotifications.put(packageName, item);
				}
				// 196: queued, waiting for wifi
				if (download.mStatus == 196 && 
						item.mPausedText == null) {
					// Only the first such download in a group sets the text, and it then marks the
					// whole group as paused below.
					item.mPausedText = mContext.getResources().getString(
							R.string.notification_need_wifi_for_size);
				}
			}
		}

		// Add the notifications
		for (NotificationItem item : mNotifications.values()) {

			// Build the notification object
			Intent intent = new Intent();
			boolean isPaused = item.mPausedText != null;
			
			RemoteViews progressView = new RemoteViews(
					mContext.getPackageName(),
					R.layout.download_status_bar_ongoing_event_progress_bar);

			// Example: three downloads titled A, B and C give "A" + separator + "B" + the extras
			// text formatted with 1, and badge number 3; a single download sets the number to 0,
			// clearing any count left in the shared builder.
			StringBuilder title = new StringBuilder(item.mTitles[0]);
			if (item.mTitleCount > 1) {
				title.append(mContext
						.getString(R.string.notification_filename_separator));
				title.append(item.mTitles[1]);
				mBuilder.setNumber(item.mTitleCount);

				if (item.mTitleCount > 2) {
					title.append(mContext.getString(
							R.string.notification_filename_extras,
							Integer.valueOf(item.mTitleCount - 2)));
				}
			} else {
				mBuilder.setNumber(0);
			}
			progressView.setTextViewText(R.id.gamehall_notification_title, title);
			
			// If paused, don't show the progress bar
			if (!isPaused) {
				// A -1 total makes the bar indeterminate; the long totals are cast to int for the
				// view.
				progressView.setProgressBar(R.id.gamehall_notification_progress_bar,
						(int) item.mTotalTotal, (int) item.mTotalCurrent,
						item.mTotalTotal == -1);
			}			
			progressView.setTextViewText(R.id.gamehall_notification_progress_text,
					getDownloadingText(item.mTotalTotal, item.mTotalCurrent));
			
			mBuilder.setContent(progressView);
			mBuilder.setOngoing(true);
			
			GameModel gameModel = null;
			//遍历首页、游戏分馆和热门游戏，如果包名相同则获取该条记录
			if(HomeMainActivity.getTotalList()!=null && gameModel==null){
				List<GameModel> list = HomeMainActivity.getTotalList();
				for(int i=0;i<list.size();i++){
					if(!TextUtils.isEmpty(list.get(i).getAppidentity()) && list.get(i).getAppidentity().equals(item.mAppPackageName)){
						Log.e("bingo1", list.get(i).getName()+"=="+list.get(i).getAppidentity());
						gameModel = list.get(i);
						break;
					}
				}
			}
			
			ArrayList<GameListView> listView = GameMainActivity.getGameListView();
			if(listView!=null){
				for(int i=0;i<listView.size();i++){
					if(GameMainActivity.getGameListView().get(i)!=null && gameModel==null){
						List<GameModel> list = GameMainActivity.getGameListView().get(i).getAdapter().getDataSource();
						for(int j=0;j<list.size();j++){
							if(!TextUtils.isEmpty(list.get(j).getAppidentity()) 
									&& list.get(j).getAppidentity().equals(item.mAppPackageName)){
								Log.e("bingo2", list.get(j).getAppidentity());
								Log.e("bingo2", list.get(j).getName());
								gameModel = list.get(j);
								break;
							}
						}
					}
				}
			}
			
			if(MineActivity.hotGames!=null && gameModel==null){
				for(int n=0;n<MineActivity.hotGames.size();n++){
					if(!TextUtils.isEmpty(MineActivity.hotGames.get(n).getAppidentity()) 
							&& MineActivity.hotGames.get(n).getAppidentity().equals(item.mAppPackageName)){
						gameModel = MineActivity.hotGames.get(n);
						break;
					}
				}
			}
			
			mBuilder.setSmallIcon(R.drawable.gamehall_notification_logo);
			
			// Without a match the intent stays empty, with no target class, data or extras.
			if(gameModel!=null){
				Bundle bundle = new Bundle(); 
				bundle.putParcelable("gameModel", gameModel );
				intent.putExtras(bundle);
				intent.setClass(mContext, GameDetailsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The per-download URI keeps these intents distinct, so the shared request code 0
				// with FLAG_UPDATE_CURRENT does not merge intents of different groups.
				intent.setData(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI,
						item.mId));
				intent.putExtra("multiple", item.mTitleCount > 1);			
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);		
			mBuilder.setContentIntent(pendingIntent);
			mSystemFacade.postNotification(item.mId, mBuilder.build());
		}
	}

	private void updateCompletedNotification(Collection<DownloadInfo> downloads) {
		for (DownloadInfo download : downloads) {
			// Runs on every update, so the hide broadcast is repeated each time for every
			// completed or paused visible download.
			if (!isCompleteAndVisible(download) && !isPausedAndVisible(download)) {
				continue;
			}

			Intent intent = new Intent();
			intent.setAction("android.intent.action.DOWNLOAD_HIDE");
			long id = download.mId;
			Uri contentUri = ContentUris.withAppendedId(
					Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
			intent.setData(contentUri);
			mSystemFacade.sendBroadcast(intent);
		}
	}

	private boolean isActiveAndVisible(DownloadInfo download) {
		// True for status 100 through 199 with any visibility except 2.
		return (100 <= download.mStatus
				&& download.mStatus < 200)
				&& 
				download.mVisibility != 2;
	}

	private boolean isCompleteAndVisible(DownloadInfo download) {
		return Downloads.isStatusCompleted(download.mStatus)
				&& download.mVisibility == 1;
	}

	private boolean isPausedAndVisible(DownloadInfo download) {
		return Downloads.isStatusPaused(download.mStatus)
		&& download.mVisibility == 1;
	}

	/**
	 * Generates the string that represents the amount of data downloaded so
	 * far, for the aggregate view.
	 * 
	 * @param totalBytes
	 *            the total number of bytes expected
	 * @param currentBytes
	 *            the number of bytes so far
	 * @return the generated string.
	 */
	private String getDownloadingText(long totalBytes, long currentBytes) {
		// A -1 (unknown) or zero total gives an empty string, which also avoids dividing by zero.
		if (totalBytes <= 0) {
			return "";
		}
		// Example: 500 of 2000 bytes gives 500*100/2000 = 25, shown as "25%"; integer division
		// rounds down.
		long progress = currentBytes * 100 / totalBytes;
		return progress + "%";
	}
}
