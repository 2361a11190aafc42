/*
 * Offers and performs installation of an APK bundled in the app's assets, and imports played-game
 * records from a content URI into the local played-games database. An activity drives it through
 * onCreate, onResume and onPause. onCreate counts launches in shared preferences and, depending on
 * the client config type, shows an install dialog at once, after a launch threshold, or after a
 * timed delay. Confirming the dialog calls install, which copies the asset on a background task
 * and then either installs it through su on a rooted device or opens the system package installer.
 * The single instance keeps the latest activity passed to getInstance and uses it for assets,
 * files and UI.
 */
package cn.galvevio.youxi.pay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.util.ClientConfigUtils;
import cn.galvevio.youxi.util.FileUtils;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.RootUtils;
import cn.galvevio.youxi.util.SDCardUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GameHall {
	private static final String ASSETNAME = "GameHall.apk";
	private static final String FILENAME = "temp.apk";
	private static GameHall mGameHall = null;    
	private static final String TAG = "GameHall";
	/**
	 * Read once, when the singleton is built.
	 */
	private boolean mIsRoot = false;
	private Activity mInstance = null;
	/**
	 * Cleared by onPause; the delayed dialog is shown only while this is true.
	 */
	private boolean mIsActive = false;
	private Timer mTimer = null;

	private GameHall(Activity instance){
		mInstance = instance;
		mIsRoot = RootUtils.isRootSystem();
	}

	public static GameHall getInstance(Activity instance) {
		if (null == mGameHall) {
			synchronized (GameHall.class) {
				if (null == mGameHall) {
					mGameHall = new GameHall(instance);
				}
			}
		}
		// Replaced on every call, even when the instance already exists, so later work uses the
		// most recent activity.
		mGameHall.mInstance = instance;
		return mGameHall;
	}

	public void install() {
		// When the package is already installed, nothing happens beyond logging.
		if (!InstalledUtils.isInstalled(mInstance.getApplicationContext(), "cn.galvevio.youxi")) {
			StatClickAgent.onInstallHall(mInstance);
			if (mIsRoot) {
				Log.i(TAG, "cn.galvevio.youxi, is installing, the phone is rooted.");
			}
			InstallTask installTask = new InstallTask();
			installTask.execute();
		} else {
			Log.i(TAG, "cn.galvevio.youxi, is installed.");
		}
	}

	/**
	 * Copies the asset in doInBackground and reacts on the UI thread in onPostExecute.
	 */
	private class InstallTask extends AsyncTask<Void, Void, Void> {
		private boolean copyInstallFlag = false;
		@Override
		protected Void doInBackground(Void... params) {
			copyInstallFlag = copyInstallAPK();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Outcomes: rooted with a true result shows a success toast; not rooted with a true
			// result opens the package installer on the copied file; rooted with a false result,
			// including a failed root install, falls back to the package installer; not rooted
			// with a false result does nothing.
			if (copyInstallFlag) {
				if (mIsRoot) {
					Toast.makeText(mInstance, "插件安装成功", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(mInstance.getFileStreamPath(ASSETNAME)), "application/vnd.android.package-archive");
					mInstance.startActivity(intent);
				}
			} else {
				if (mIsRoot) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(mInstance.getFileStreamPath(ASSETNAME)), "application/vnd.android.package-archive");
					mInstance.startActivity(intent);
				}
			}
		}
	}

	/**
	 * Starts su, writes the command and then exit to its stdin, and waits for it; returns the
	 * process exit value, or -1 if any step throws.
	 */
	private int execRootCmdSilent(String cmd) {
		int result = -1;
		DataOutputStream dos = null;

		try {
			Process p = Runtime.getRuntime().exec("su");
			dos = new DataOutputStream(p.getOutputStream());

			dos.writeBytes(cmd + "\n");
			dos.flush();
			dos.writeBytes("exit\n");
			dos.flush();
			p.waitFor();
			result = p.exitValue();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private boolean copyInstallAPK() {
		boolean ret = false;
		AssetManager assetMgr = mInstance.getAssets();
		byte[] pluginData = null;
		try {
			InputStream pluginFile = assetMgr.open(ASSETNAME);
			pluginData = FileUtils.toBytes(pluginFile);
			// Written world-readable in the app files directory so the package installer, opened
			// later by file URI, can read it.
			OutputStream installCopy = mInstance.openFileOutput(ASSETNAME, Context.MODE_WORLD_READABLE);
			installCopy.write(pluginData);
			installCopy.close();
			// From here a plain copy counts as success; the root branch below may turn it false.
			ret = true;
			if (mIsRoot) {
				String installDir = mInstance.getFilesDir().getAbsolutePath();
				FileUtils.writeFile(pluginData, installDir, FILENAME);
				String filePath = installDir + File.separator + FILENAME;
				// The temporary copy is deleted whatever the exit value is, and a non-zero exit
				// reports failure so onPostExecute falls back to the package installer.
				int exitValue = execRootCmdSilent("pm install -r " + filePath);
				new File(installDir, FILENAME).delete();
				if (exitValue != 0) {
					Log.e(TAG, "root 下 install失败，尝试正常安装~");
					ret = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "IOException, copyAPK error:" + ASSETNAME);
		}
		return ret;
	}
	
	/**
	 * Linear search by aid; a null list or blank aid returns null.
	 */
	private GameModel contains(ArrayList<GameModel> localGames, String aid) {
		if (null == localGames || StringUtils.isBlank(aid)) {
			return null;
		}
		for (int i = 0; i < localGames.size(); i++) {
			if (localGames.get(i).getAid().equals(aid)) {
				return localGames.get(i);
			}
		}
		return null;
	}
	
	public boolean syncPlayedGames(Activity instance, Uri uri) {
		Context context = instance.getApplicationContext();
		PlayGamesDBHelper playGameDB = PlayGamesDBHelper.getInstance(instance);
		// Rows arrive with the newest createtime first.
		Cursor cursor = instance.getContentResolver().query(uri, null, null, null, "createtime desc");
		if (null == cursor || cursor.getCount() <= 0) {
			if (null != cursor) {
				cursor.close();
			}
			return false;
		}
		// Loaded once before the loop, so rows added or updated during this sync are not seen by
		// later lookups.
		ArrayList<GameModel> localGames = playGameDB.getAllGames(context);
		GameModel gameModel = null;
		while (cursor.moveToNext()) {
			long thereCreateTime = 0;
			String aid = "", bid = "", extid = "", size = "", name = "";
			String logo = "", appidentity = "", description = "";
			String downloadurl = "", kind = "", score = "", promoteHelp = "";
			// A failing column read leaves that field and all later ones at their empty defaults,
			// while earlier fields keep the values already read.
			try {
				thereCreateTime = cursor.getLong(cursor.getColumnIndex("createtime"));
				aid = cursor.getString(cursor.getColumnIndex("aid"));
				bid = cursor.getString(cursor.getColumnIndex("bid"));
				extid = cursor.getString(cursor.getColumnIndex("extid"));
				size = cursor.getString(cursor.getColumnIndex("size"));
				name = cursor.getString(cursor.getColumnIndex("name"));
				logo = cursor.getString(cursor.getColumnIndex("logo"));
				appidentity = cursor.getString(cursor.getColumnIndex("appidentity"));
				description = cursor.getString(cursor.getColumnIndex("description"));
				downloadurl = cursor.getString(cursor.getColumnIndex("downloadurl"));
				kind = cursor.getString(cursor.getColumnIndex("kind"));
				score = cursor.getString(cursor.getColumnIndex("score"));
				promoteHelp = cursor.getString(cursor.getColumnIndex("promoteHelp"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Blank aids and the values "1" and "0" are skipped.
			if (!StringUtils.isBlank(aid) && !"1".equals(aid) && !"0".equals(aid)) {
				gameModel = contains(localGames, aid);
				if (null != gameModel) {				
					long hereCreateTime = gameModel.getCreateTime();
					// Only a strictly newer remote time replaces the record. Example: remote 5000
					// over local 4000 updates it, while an equal time keeps the local record.
					if (thereCreateTime > hereCreateTime) {
						gameModel = new GameModel();
						gameModel.setAid(aid);
						gameModel.setBizid(bid);		
						gameModel.setExtid(extid);
						gameModel.setSize(size);					
						gameModel.setName(name);		
						gameModel.setLogo(logo);
						gameModel.setAppidentity(appidentity);	
						gameModel.setDescription(description);
						gameModel.setDownloadUrl(downloadurl);	
						gameModel.setKind(kind);
						gameModel.setScore(score);
						gameModel.setPromoteHelp(promoteHelp);	
						gameModel.setCreateTime(thereCreateTime);
						playGameDB.update(gameModel);
					} else {
						Log.i(TAG, "游戏 " + name + "，当前数据库中的createTime比较新，无需同步。");
					}
				} else {
					// A game of kind "0" that is not installed on this device is not imported.
					if ("0".equals(kind) && !InstalledUtils.isInstalled(instance.getApplicationContext(), appidentity)) {
						Log.i(TAG, "游戏 " + name + "已卸载,无需同步，appidentity：" + appidentity);
					} else {
						gameModel = new GameModel();
						gameModel.setAid(aid);
						gameModel.setBizid(bid);		
						gameModel.setExtid(extid);
						gameModel.setSize(size);					
						gameModel.setName(name);		
						gameModel.setLogo(logo);
						gameModel.setAppidentity(appidentity);	
						gameModel.setDescription(description);
						gameModel.setDownloadUrl(downloadurl);	
						gameModel.setKind(kind);
						gameModel.setScore(score);
						gameModel.setPromoteHelp(promoteHelp);	
						gameModel.setCreateTime(thereCreateTime);
						playGameDB.add(gameModel);
					}
				}
			}
		}
		// Returns true whenever rows were present, even if none were imported.
		cursor.close();
		return true;
	}
	
	private void openDialog(final Activity instance) {
		CommonDialog dialog = new CommonDialog(instance, R.layout.gamehall_install_dialog,
				new CommonDialog.CallBack() {
					@Override
					public void onCancel() {}

					@Override
					public void onComplete(String result) {
						// Goes through the singleton, so install uses the latest activity held
						// there, not necessarily the one that showed this dialog.
						mGameHall.install();
					}
		});
		dialog.show();
	}
	
	public void onCreate(final Activity instance) {
		mIsActive = true;
        mTimer = new Timer();
		Context context = instance.getApplicationContext();
		SharedPreferences sp = instance.getSharedPreferences("gamehall_Config", Context.MODE_PRIVATE);
		// Incremented and committed on every onCreate, before the config type is checked.
		int enterCounter = sp.getInt("enterCounter", 0);
		enterCounter++;
		final SharedPreferences.Editor editor = sp.edit();
		editor.putInt("enterCounter", enterCounter);
		editor.commit();
		
		HashMap<String, String> configHashMap = ClientConfigUtils.getConfig(context);
		String type = configHashMap.get("type");
		// Type "2" shows the dialog right away, "3" after a launch count and "4" after a delay;
		// any other type only counts the launch.
		if (type.equals("2")) {
			if (!SDCardUtils.isMounted()) {
				Log.i(TAG, "sdcard is not mounted.");
				return;
			} else {
				if (!InstalledUtils.isHallInstalled(instance)) {
					openDialog(instance);
				}						
			}
		} else if (type.equals("3")) {
			if (InstalledUtils.isHallInstalled(instance)) {
				return;
			}
			if (!SDCardUtils.isMounted()) {
				Log.i(TAG, "sdcard is not mounted.");
				return;
			}
			
			String extra = configHashMap.get("extra");
			long alertCounter = 0;
			try {
				// extra is the launch threshold; a blank or unparsable value leaves 0, so the
				// dialog shows on every launch while the hall is missing. Example: extra "3" shows
				// nothing on launches 1 and 2 and shows the dialog on launch 3.
				alertCounter = (StringUtils.isBlank(extra)) ? 0 : Integer.parseInt(extra);
			} catch (Exception e) {
				e.printStackTrace();
			}						
			// Re-read after the commit above, so it includes this launch.
			int counter = sp.getInt("enterCounter", 0);
			if (counter >= alertCounter && !InstalledUtils.isHallInstalled(instance)) {
				CommonDialog dialog = new CommonDialog(instance, R.layout.gamehall_install_dialog,
					new CommonDialog.CallBack() {
						@Override
						public void onCancel() {}

						@Override
						public void onComplete(String result) {
							mGameHall.install();
							// Confirming restarts the count, so with extra "3" the next dialog
							// comes three launches later.
							editor.putInt("enterCounter", 0);
							editor.commit();
						}
				});
				dialog.show();
			}
		} else if (type.equals("4")) {
			if (InstalledUtils.isHallInstalled(instance)) {
				return;
			}
			if (!SDCardUtils.isMounted()) {
				Log.i(TAG, "sdcard is not mounted.");
				return;
			}
			
			String extra = configHashMap.get("extra");
			long delayed = 0;
			try {
				// extra is in seconds and is turned into milliseconds; for example, "5" schedules
				// the dialog 5000 ms later.
				delayed = (StringUtils.isBlank(extra)) ? 0 : (Long.parseLong(extra) * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Bound to the calling thread's Looper, so the dialog opens on that thread rather than
			// on the Timer thread.
			final Handler handler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                super.handleMessage(msg);
	                if (!mIsActive) {
	                	Log.i(TAG, "现在是onPause()状态啊！！！");
	                } else {
	                	openDialog(instance);
	                }
	            }
	        };
		        
	        TimerTask task = new TimerTask() {
	            @Override
	            public void run() {
	                // The message content is not read; the handler only checks mIsActive.
	                handler.sendEmptyMessage(-1);
	            }
	        };
	        // Runs once, on the Timer's background thread.
	        mTimer.schedule(task, delayed);
		}
	}
	
	public void onResume() {
		mIsActive = true;
	}
	
	public void onPause() {
		mIsActive = false;
		// A cancelled Timer accepts no new tasks and onResume does not create one, so only a new
		// onCreate can schedule another delayed dialog.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
}
