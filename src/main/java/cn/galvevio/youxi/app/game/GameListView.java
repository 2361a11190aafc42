/*
 * A list of games fetched from one URL. The constructor builds the URL from a CacheConfig and
 * starts a background load. A successful parse hands the games to a GameListAdapter, while a
 * failure is logged and leaves the list empty. Showing the list again while it is empty and the
 * last load has finished starts another load, and destroy cancels the current one. parseList and
 * toModel turn the service's JSON into GameModel objects and are shared with the update screen and
 * the played-games table.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GameListView extends ListView {
    private GameListAdapter mAdapter;
    private final String mUrl;
    private AsyncTask<String, Void, List<GameModel>> mTask;

    public GameListView(Context context, CacheConfig config) {
        super(context);
        // The context must be a BaseActivity, since the adapter takes one.
        mAdapter = new GameListAdapter((BaseActivity) context);
        setAdapter(mAdapter);
        mUrl = config.getUrl();
        load();
    }

    private void load() {
        mTask = new AsyncTask<String, Void, List<GameModel>>() {
            @Override
            protected List<GameModel> doInBackground(String... url) {
                try {
                    return parseList(NetWorkHelper.get(url[0]));
                } catch (Exception e) {
                    Log.e("GameListView", "cannot load " + url[0] + ": " + e);
                    // Returning null rather than an empty list tells onPostExecute to leave the
                    // adapter untouched.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<GameModel> games) {
                if (games != null) {
                    mAdapter.setDataSource(games);
                }
            }
        };
        mTask.execute(mUrl);
    }

    /** A list whose load failed loads again when it shows, as after the network-error view's retry. */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A load that is still running is never doubled; a load that succeeded with zero games
        // also counts as empty and is retried.
        if (visibility == VISIBLE && mTask != null && mTask.getStatus() == AsyncTask.Status.FINISHED
                && mAdapter.getCount() == 0) {
            load();
        }
    }

    public GameListAdapter getAdapter() {
        return mAdapter;
    }

    public void destroy() {
        mTask.cancel(true);
    }

    /**
     * Expects an object with a "data" array; a missing array or a non-object element throws
     * JSONException.
     */
    public static List<GameModel> parseList(String json) throws JSONException {
        JSONArray data = new JSONObject(json).getJSONArray("data");
        List<GameModel> games = new ArrayList<GameModel>();
        for (int i = 0; i < data.length(); i++) {
            games.add(toModel(data.getJSONObject(i)));
        }
        return games;
    }

    /** A game from the app service's fields, which the played-games table names alike. */
    public static GameModel toModel(JSONObject o) {
        GameModel m = new GameModel();
        // optString turns absent keys into empty strings, so no field is left null; note the JSON
        // key "bid" fills bizid.
        m.setAid(o.optString("aid"));
        m.setBizid(o.optString("bid"));
        m.setExtid(o.optString("extid"));
        m.setName(o.optString("name"));
        m.setLogo(o.optString("logo"));
        m.setAppidentity(o.optString("appidentity"));
        m.setDescription(o.optString("description"));
        m.setDownloadUrl(o.optString("downloadurl"));
        m.setKind(o.optString("kind"));
        m.setSize(o.optString("size"));
        m.setScore(o.optString("score"));
        m.setPromoteHelp(o.optString("promoteHelp"));
        return m;
    }
}
