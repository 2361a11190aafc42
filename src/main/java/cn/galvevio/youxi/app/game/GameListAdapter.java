/*
 * Renders each game row's name, description, size, logo and one download button whose look and
 * click action depend on the game's current state. getView picks the first matching case, in this
 * order: a kind "0" game that is installed, a kind "1" web game, a pending state held by
 * DownloadQueue, then the download status stored in AdapterCache under the game's app identity,
 * and finally a plain download button when nothing is cached. Clicks do not change the row
 * directly. They enqueue numbered commands on the shared DownloadQueue, which the constructor
 * links to this adapter. They also open the game, or clear cache entries so the next bind falls
 * into a different case.
 */
package cn.galvevio.youxi.app.game;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.loader.ImageManager;
import cn.galvevio.youxi.loader.LazyImageLoader;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.ui.DownloadButtonView;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GameListAdapter extends BaseAdapter {
    private BaseActivity mContext;
    private LayoutInflater layoutInflater;
    private List<GameModel> dataSource;
    private LazyImageLoader loader;
    boolean isUpdateListView = false;
    /**
     * Holds the AdapterCache entry last read, either by getView or by the paused-pending click
     * handler. It is overwritten on each such read, so it only reflects the current row while the
     * bind or click that read it is running.
     */
    private AdapterCacheInfo adapterCacheInfo;
    private DownloadQueue downloadQueue;

    public GameListAdapter(BaseActivity context) {
        mContext = context;
        // The queue is taken per context and given this adapter before any row is bound, so
        // commands enqueued from clicks go to the same queue whose pending states getView reads.
        downloadQueue = DownloadQueue.getInstance(context);
        downloadQueue.addAdapter(GameListAdapter.this);
        layoutInflater = LayoutInflater.from(context);
        dataSource = new ArrayList<GameModel>();
        // The image loader belongs to the application, so its image manager is shared with other
        // screens.
        loader = context.getBaseApplication().getImageLoader();
    }

    public List<GameModel> getDataSource() {
        return dataSource;
    }

    /**
     * The passed list itself is kept, not copied, so later addDataSource calls append into the
     * caller's list.
     */
    public void setDataSource(List<GameModel> dataSource) {
        this.dataSource = dataSource;
        notifyDataSetChanged();
    }

    public void addDataSource(List<GameModel> dataSource) {

        // Appends to whatever list is currently held; a null argument makes ArrayList.addAll
        // throw.
        this.dataSource.addAll(dataSource);
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null rather than throwing when position is at or past the end, including on an
        // empty list.
        return (dataSource.size() > 0 && position < dataSource.size()) ? dataSource.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever items are inserted or reordered.
        return position;
    }

    private void openWebGame(GameModel gameModel) {

        // Passes the model to WebGameActivity under the key "webgamemodel"; the receiving screen
        // must read it with that key.
        mContext.nextPage(WebGameActivity.class, gameModel, "webgamemodel");


    }

    public void setIsUpdateListView(boolean isUpdateListView) {
        this.isUpdateListView = isUpdateListView;
    }

    /**
     * Multiplies before dividing so integer division keeps the percentage, e.g. total 2000 and
     * downloaded 500 give 500*100/2000 = 25. A total of -1 yields 0 instead of a negative value.
     */
    public int getProgressValue(long totalSize, long downloadedSize) {
        if (totalSize == -1) {
            return 0;
        }
        return (int)(downloadedSize * 100 / totalSize);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GameViewHolder gvh = null;

        final GameModel model = dataSource.get(position);
        // Standard holder reuse: a new row is inflated only when there is no recycled view, and
        // its child views are looked up once and kept in the tag.
        if (convertView == null) {
            gvh = new GameViewHolder();
            convertView = layoutInflater.inflate(R.layout.gamehall_gamepage_item, null);

            gvh.logo = (ImageView)convertView.findViewById(R.id.gamehall_logo);
            gvh.name = (TextView)convertView.findViewById(R.id.gamehall_name);
            gvh.description = (TextView)convertView.findViewById(R.id.gamehall_description);
            gvh.size = (TextView)convertView.findViewById(R.id.gamehall_size);
            gvh.downloadButtonView = (DownloadButtonView)convertView
                    .findViewById(R.id.gamehall_download_btn_view);
            convertView.setTag(gvh);
        } else {
            gvh = (GameViewHolder)convertView.getTag();
        }

        gvh.name.setText(model.getName());
        gvh.description.setText(model.getDescription());
        gvh.size.setText(CommonUtils.getGameSizeText(model.getKind(), model.getSize()));
        // Copied into the holder so the failed-download toast below is shown at most once per
        // model, even though rows are rebound many times.
        gvh.msgSent = model.isMsgSent();

        ImageManager imageManager = loader.getImageManager();
        // The bitmap found by the logo key is set as is, with no fallback image in this code.
        Bitmap bitmap = imageManager.get(model.getLogo());
        gvh.logo.setImageBitmap(bitmap);

        // A kind "0" game that is not installed does not stop here and falls through to the
        // pending and download cases below. A null kind would throw here.
        if (model.getKind().equals("0") && InstalledUtils.isInstalled(mContext, model.getAppidentity())) {
            model.setProgressbartext(mContext.getString(R.string.gamehall_startgame_text));
            model.setProgress(100);
            gvh.downloadButtonView.setButtonBackground(CommonUtils.getResId(mContext,
                    "gamehall_download_btn_start"));
            gvh.downloadButtonView.setButtonText("开始");
            // Every case sets its own click listener because a recycled row still carries the
            // listener of whatever game it showed before.
            gvh.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.openGame(mContext, model.getAid(), model.getAppidentity());
                    GamePlayUtils.addPlayLog(mContext, model);
                }
            });
        } else if (model.getKind().equals("1")) {
            model.setProgressbartext(mContext.getString(R.string.gamehall_startgame_text));
            model.setProgress(100);
            gvh.downloadButtonView.setButtonBackground(CommonUtils.getResId(mContext,
                    "gamehall_download_btn_start"));
            gvh.downloadButtonView.setButtonText("开始");
            gvh.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a login, the same open and play-log steps run only from the
                    // authorize callback, after a successful authorization.
                    if (Wyx.getInstance().isLogin(mContext)) {
                        openWebGame(model);
                        GamePlayUtils.addPlayLog(mContext, model);
                    } else {
                        mContext.authorize(new BaseActivity.AuthCallBack() {
                            @Override
                            public void authSuccess() {
                                openWebGame(model);
                                GamePlayUtils.addPlayLog(mContext, model);
                            }
                        });
                    }
                }
            });
        } else if (downloadQueue.shouldShowPendingState(model.getAppidentity())) {
            // Pending state 20 is shown as paused with a continue button.
            if (downloadQueue.getPendingState(model.getAppidentity()) == 20) {
                model.setProgressbartext(mContext.getString(R.string.gamehall_pause_text));
                gvh.downloadButtonView.setButtonBackground(CommonUtils.getResId(mContext,
                        "gamehall_download_btn_continue"));
                gvh.downloadButtonView.setButtonText("继续");
                gvh.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cache is read at click time, not bind time. Command 7 gets the
                        // download id only when an entry exists by then.
                        adapterCacheInfo = AdapterCache.adapterCache.get(model.getAppidentity());
                        if (adapterCacheInfo == null) {
                            downloadQueue.enqueueCmd(model, 7);
                        } else {
                            long downloadId = adapterCacheInfo.downloadId;
                            downloadQueue.enqueueCmd(model, 7, downloadId);
                        }
                    }
                });
            } else if (downloadQueue
                    .getPendingState(model.getAppidentity()) == 10) {
                model.setProgressbartext(mContext.getString(R.string.gamehall_waiting_text));
                gvh.downloadButtonView.setButtonBackground(CommonUtils.getResId(mContext,
                        "gamehall_download_btn_watting"));
                gvh.downloadButtonView.setButtonText("等待中");
                gvh.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadQueue.enqueueCmd(model, 6);
                    }
                });
            }
            // Both pending cases set progress to 100. Any other pending value leaves the button
            // exactly as the recycled row had it.
            model.setProgress(100);
        } else {
            // With no pending state, the button follows the cached download status. When there is
            // no cache entry, the download button is shown.
            adapterCacheInfo = AdapterCache.adapterCache.get(model.getAppidentity());
            if (adapterCacheInfo != null) {
                // Byte counts and id are copied into finals so the click handlers keep the values
                // seen at bind time, even if the cache entry changes later.
                final long totalByte = adapterCacheInfo.totalBytes;
                final long downloadByte = adapterCacheInfo.currentBytes;
                final long downloadId = adapterCacheInfo.downloadId;
                // status values: 1 pending, 2 running, 4 paused, 8 successful, 16 failed, 32 installed
                switch (adapterCacheInfo.status) {
                    case 2:
                        // The running case uses the progress view and its own listener instead of
                        // the button view. Clicking it sends command 2 with the download id.
                        int progress = getProgressValue(totalByte, downloadByte);
                        model.setProgress(progress);
                        model.setProgressbartext(progress + "%");
                        gvh.downloadButtonView.setProgressText(progress);
                        gvh.downloadButtonView.mProgressView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i("暂停ID " + downloadId);
                                downloadQueue.enqueueCmd(model, 2, downloadId);
                            }
                        });
                        break;
                    case 4:
                        model.setProgressbartext(mContext.getString(R.string.gamehall_pause_text));
                        // While showing a paused download, if the last recorded action for this
                        // app is not 2, command 2 is enqueued again during binding. This is a side
                        // effect of simply drawing the row.
                        if (downloadQueue.lastActionMap.containsKey(model
                                .getAppidentity()) && !downloadQueue.lastActionMap.get(model
                                .getAppidentity()).equals(2)) {
                            Log.e("现在已经处于暂停状态了，但是lastaction却不是PAUSEDOWNLOADACTION",
                                    "现在已经处于暂停状态了，但是lastaction却不是PAUSEDOWNLOADACTION");
                            downloadQueue.enqueueCmd(model, 2, downloadId);

                        }
                        int progress1 = getProgressValue(totalByte, downloadByte);
                        model.setProgress(progress1);
                        gvh.downloadButtonView.setButtonBackground(CommonUtils.getResId(mContext,
                                "gamehall_download_btn_continue"));
                        gvh.downloadButtonView.setButtonText("继续");
                        gvh.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i("下载ID " + downloadId);
                                // Continue from the paused state sends command 4 with the same
                                // download id.
                                downloadQueue.enqueueCmd(model, 4, downloadId);
                            }
                        });
                        break;
                    case 1:
                        gvh.downloadButtonView.setButtonBackground(CommonUtils.getResId(mContext,
                                "gamehall_download_btn_watting"));
                        gvh.downloadButtonView.setButtonText("等待中");
                        // Cleared so a listener left over from a recycled row cannot fire while
                        // the download waits.
                        gvh.downloadButtonView.mButtonView.setOnClickListener(null);
                        break;
                    case 8:
                        model.setProgressbartext(mContext.getString(R.string.gamehall_install_text));
                        model.setProgress(100);
                        gvh.downloadButtonView.setButtonBackground(CommonUtils.getResId(mContext,
                                "gamehall_download_btn_install"));
                        gvh.downloadButtonView.setButtonText("安装");
                        gvh.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // When the downloaded file cannot be opened, the download, its
                                // cache entry and its last action are all dropped, so the next
                                // bind shows the plain download button.
                                if (!GameUtils.openCurrentDownload(mContext, AdapterCache.adapterCache
                                        .get(model.getAppidentity()))) {
                                    mContext.getBaseApplication().getDownloadManager().remove(downloadId);
                                    AdapterCache.adapterCache.remove(model.getAppidentity());
                                    downloadQueue.lastActionMap.remove(model.getAppidentity());
                                }
                            }
                        });
                        break;
                    case 16:
                        model.setProgressbartext(mContext.getString(R.string.gamehall_retry_text));
                        int progress2 = getProgressValue(totalByte, downloadByte);
                        model.setProgress(progress2);
                        gvh.downloadButtonView.setButtonBackground(CommonUtils.getResId(mContext,
                                "gamehall_download_btn_download"));
                        gvh.downloadButtonView.setButtonText("重试");
                        gvh.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry sends command 3 with the failed download's id.
                                downloadQueue.enqueueCmd(model, 3, downloadId);
                            }
                        });
                        // The toast text comes from the cached entry's reason id. The model is
                        // marked afterwards so later binds stay silent.
                        if (!gvh.msgSent) {
                            mContext.getBaseApplication().showToast(getErrorMessage(adapterCacheInfo));
                            model.setMsgSent(true);
                        }
                        break;
                    case 32:
                        model.setProgressbartext(mContext.getString(R.string.gamehall_startgame_text));
                        model.setProgress(100);
                        gvh.downloadButtonView.setButtonBackground(CommonUtils.getResId(mContext,
                                "gamehall_download_btn_start"));
                        gvh.downloadButtonView.setButtonText("开始");
                        gvh.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Installed status is checked again at click time because the app
                                // may have been removed since the status was cached.
                                if (InstalledUtils.isInstalled(mContext, model.getAppidentity())) {
                                    CommonUtils.openGame(mContext, model.getAid(), model.getAppidentity());
                                    GamePlayUtils.addPlayLog(mContext, model);
                                } else {
                                    String url = AdapterCache.adapterCache.get(model.getAppidentity()).localUriString;
                                    Uri uri = Uri.parse(url);
                                    ContentResolver cr = mContext.getContentResolver();
                                    ParcelFileDescriptor pfd = null;
                                    try {
                                        // The descriptor is opened only to prove the local file
                                        // still exists and is closed right away. Either exception
                                        // leads to the same cleanup and "file missing" toast.
                                        pfd = cr.openFileDescriptor(uri, "r");
                                        pfd.close();
                                    } catch (FileNotFoundException e) {
                                        mContext.getBaseApplication().getDownloadManager().remove(downloadId);
                                        AdapterCache.adapterCache.remove(model.getAppidentity());
                                        downloadQueue.lastActionMap.remove(model.getAppidentity());

                                        Toast.makeText(mContext,
                                                mContext.getString(R.string.dialog_file_missing_body),
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    } catch (IOException e) {
                                        mContext.getBaseApplication().getDownloadManager().remove(downloadId);
                                        AdapterCache.adapterCache.remove(model.getAppidentity());
                                        downloadQueue.lastActionMap.remove(model.getAppidentity());

                                        Toast.makeText(mContext,
                                                mContext.getString(R.string.dialog_file_missing_body),
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    Toast.makeText(
                                            mContext,
                                            mContext.getString(R.string.gamehall_application_already_uninstalled),
                                            Toast.LENGTH_LONG).show();
                                    // The file still exists but the app is gone, so the download
                                    // is marked successful again in the download manager.
                                    mContext.getBaseApplication().getDownloadManager().setStatusSuccess(downloadId);
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            } else {
                model.setProgressbartext(mContext.getString(R.string.gamehall_download_text));
                model.setProgress(100);
                gvh.downloadButtonView.setButtonBackground(CommonUtils.getResId(mContext,
                        "gamehall_download_btn_download"));
                gvh.downloadButtonView.setButtonText("下载");
                gvh.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Downloads start only with a non-empty URL and app identity and a URL
                        // ending in ".apk"; for example, a URL that ends in ".apk?v=2" is refused
                        // with a toast.
                        if (TextUtils.isEmpty(model.getDownloadUrl())
                                || TextUtils.isEmpty(model.getAppidentity())
                                || !model.getDownloadUrl().endsWith(".apk")) {
                            Toast.makeText(mContext, mContext.getString(R.string.gamehall_cannot_download),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            downloadQueue.enqueueCmd(model, 1);
                        }
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Only file-scheme URIs are tested; other schemes and a null URI give false. A path counts as
     * external when it starts with the external storage directory's path.
     */
    private boolean isOnExternalStorage(AdapterCacheInfo propertyInfo) {
        boolean onExternalStorage = false;
        String uri = propertyInfo.localUriString;
        if (uri != null) {
            Uri fileUri = Uri.parse(uri);
            if (fileUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                String path = fileUri.getPath();
                File f = Environment.getExternalStorageDirectory();
                onExternalStorage = path.startsWith(f.getPath());
            }
        }
        return onExternalStorage;
    }

    /**
     * Maps the entry's reason id to a message resource. For ids 1009 and 1006, the text also
     * depends on whether the file is on external storage. Unlisted ids, and 1009 off external
     * storage, fall back to the generic failure text.
     */
    private String getErrorMessage(AdapterCacheInfo propertyInfo) {
        String message;
        switch (propertyInfo.reasonId) {
            case 1007:
                message = mContext.getString(R.string.dialog_media_not_found);
                break;

            case 1008:
                message = mContext.getString(R.string.dialog_cannot_resume);
                break;

            case 1009:
                if (isOnExternalStorage(propertyInfo)) {
                    message = mContext.getString(R.string.dialog_file_already_exists);
                } else {
                    message = getUnknownErrorMessage();
                }
                break;

            case 1006:
                if (isOnExternalStorage(propertyInfo)) {
                    message = mContext.getString(R.string.dialog_insufficient_space_on_external);
                } else {
                    message = mContext.getString(R.string.dialog_insufficient_space_on_cache);
                }
                break;
            default:
                message = getUnknownErrorMessage();
        }

        return message;
    }

    /**
     * Shared fallback so every unknown case shows the same failure body.
     */
    private String getUnknownErrorMessage() {
        return mContext.getString(R.string.dialog_failed_body);
    }
}
