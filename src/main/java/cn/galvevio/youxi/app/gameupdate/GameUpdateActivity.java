/*
 * Lists updates for installed games. onCreate reports every non-system package and its versionCode
 * to the app service. It parses the reply with GameListView.parseList and fills a plain list with
 * the game names. Tapping a row opens that game's downloadUrl.
 */
package cn.galvevio.youxi.app.gameupdate;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameListView;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.ArrayList;
import java.util.List;

public class GameUpdateActivity extends BaseActivity {
    /**
     * Replaced by the parsed list; the list view's positions index into it, so both always come
     * from the same result.
     */
    private List<GameModel> mGames = new ArrayList<GameModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("游戏升级");
        final ListView list = new ListView(this);
        setContentView(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Until the reply arrives the list has no adapter, so no row can be tapped against
                // the initial empty list.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mGames.get(position).getDownloadUrl())));
            }
        });
        StringBuilder apps = new StringBuilder();
        for (PackageInfo p : getPackageManager().getInstalledPackages(0)) {
            // Only apps without FLAG_SYSTEM are reported. For packages a.b at code 3 and c.d at
            // code 10 the value is "a.b:3,c.d:10", which is then URL-encoded.
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps.append(apps.length() > 0 ? "," : "").append(p.packageName).append(':').append(p.versionCode);
            }
        }
        final String url = NetWorkHelper.APPSVC + "?cmd=listupdate&apps=" + Uri.encode(apps.toString());
        new AsyncTask<Void, Void, List<GameModel>>() {
            @Override
            protected List<GameModel> doInBackground(Void... params) {
                try {
                    return GameListView.parseList(NetWorkHelper.get(url));
                } catch (Exception e) {
                    Log.e("GameUpdateActivity", "cannot load " + url + ": " + e);
                    // A failed request shows an empty list, so onPostExecute always has a list to
                    // iterate.
                    return new ArrayList<GameModel>();
                }
            }

            @Override
            protected void onPostExecute(List<GameModel> games) {
                mGames = games;
                List<String> names = new ArrayList<String>();
                for (GameModel game : games) {
                    names.add(game.getName());
                }
                list.setAdapter(new ArrayAdapter<String>(GameUpdateActivity.this,
                        android.R.layout.simple_list_item_1, names));
            }
        }.execute();
    }
}
