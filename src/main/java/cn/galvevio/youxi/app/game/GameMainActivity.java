/*
 * Shows three game lists stacked in one FrameLayout, with a RadioGroup making exactly one of them
 * visible. Each list is built from a CacheConfig that differs only in its "lid" parameter. The
 * lists live in static fields, so they are built only when null and are destroyed and cleared in
 * onDestroy. On each resume, a network check swaps between the list wrapper and an error view
 * whose retry button repeats the check.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.ArrayList;

public class GameMainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private ViewGroup mNoNetworkView;
    private ViewGroup mWrapperView;
    private Context mContext;
    RadioButton button1;
    RadioButton button2;
    RadioButton button3;

    CacheConfig config1;
    CacheConfig config2;
    CacheConfig config3;
    private FrameLayout container;
    /**
     * Starts true so the first resume with a network connection shows the wrapper and selects the
     * first tab.
     */
    private boolean lasttimeisnonetpage = true;
    /**
     * Static, so an existing list outlives an activity instance until onDestroy clears it.
     * getGameListView returns this list to other code.
     */
    static ArrayList<GameListView> views;
    static GameListView view1;
    static GameListView view2;
    static GameListView view3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gamehall_gamepage);

        mContext = this.getApplicationContext();

        mNoNetworkView = (ViewGroup)this.findViewById(R.id.gamehall_network_error_view);
        mWrapperView = (ViewGroup)this.findViewById(R.id.gamehall_mainview);

        container = (FrameLayout)this.findViewById(R.id.gamehall_gamelist_container);
        button1 = (RadioButton)this.findViewById(R.id.gamehall_Button1);
        button2 = (RadioButton)this.findViewById(R.id.gamehall_Button2);
        button3 = (RadioButton)this.findViewById(R.id.gamehall_Button3);

        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.gamehall_radiogroup);
        radioGroup.setOnCheckedChangeListener(this);

        views = new ArrayList<GameListView>();

        // Must run before the addView calls, because the static lists may still be null at this
        // point.
        prepareGameMainActivity(this);
        container.addView(view1);
        views.add(view1);
        container.addView(view2);
        views.add(view2);
        container.addView(view3);
        views.add(view3);
        // The listener is already registered, so checking the first button runs onCheckedChanged,
        // which shows view1 and hides the others.
        button1.setChecked(true);

    }

    /**
     * Builds only the lists that are still null, so calling it again, as the retry button does,
     * keeps existing lists and their data.
     */
    public void prepareGameMainActivity(Context context) {
        if (view1 == null) {
            config1 = new CacheConfig("http://api.example/appsvc/appsvc.php");
            config1.addParams("lid", "21");
            config1.addParams("cmd", "listinbiz");
            config1.addParams("detail", "1");
            view1 = new GameListView(context, config1);
        }
        if (view2 == null) {
            config2 = new CacheConfig("http://api.example/appsvc/appsvc.php");
            config2.addParams("lid", "20");
            config2.addParams("cmd", "listinbiz");
            config2.addParams("detail", "1");
            view2 = new GameListView(context, config2);
        }
        if (view3 == null) {
            config3 = new CacheConfig("http://api.example/appsvc/appsvc.php");
            config3.addParams("lid", "19");
            config3.addParams("cmd", "listinbiz");
            config3.addParams("detail", "1");
            view3 = new GameListView(context, config3);
        }
    }

    /**
     * Returns null before the first onCreate has run.
     */
    public static ArrayList<GameListView> getGameListView() {
        return views;
    }

    /**
     * 检查网络
     */
    private void checkNetWork() {

        // Without a connection, the retry listener is reattached on every resume. A successful
        // retry also rebuilds any missing lists and reselects the first tab.
        if (!NetWorkHelper.isNetAvailable(mContext)) {
            mWrapperView.setVisibility(View.GONE);
            mNoNetworkView.setVisibility(View.VISIBLE);
            lasttimeisnonetpage = true;

            Button button = (Button)mNoNetworkView.findViewById(R.id.button2);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetWorkHelper.isNetAvailable(mContext)) {
                        mWrapperView.setVisibility(View.VISIBLE);
                        mNoNetworkView.setVisibility(View.GONE);
                        lasttimeisnonetpage = false;
                        TextView gamehall_pagename = (TextView)findViewById(R.id.gamehall_pagename);
                        gamehall_pagename.setText(getString(R.string.gamehall_gamelist_title));

                        prepareGameMainActivity(GameMainActivity.this);
                        button1.setChecked(true);

                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.gamehall_network_null),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            // The view is reset only when the error page was showing last, so returning with a
            // working network keeps the user's current tab.
            if (lasttimeisnonetpage) {
                mWrapperView.setVisibility(View.VISIBLE);
                mNoNetworkView.setVisibility(View.GONE);
                lasttimeisnonetpage = false;

                TextView gamehall_pagename = (TextView)findViewById(R.id.gamehall_pagename);
                gamehall_pagename.setText(getString(R.string.gamehall_gamelist_title));
                button1.setChecked(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initLoginView();
        checkNetWork();
        // Calls GameHallMainActivity.focusTab whenever the host's tab group has any checked id
        // other than tab2.
        if (GameHallMainActivity.mainTab.getCheckedRadioButtonId() != R.id.tab2) {
            GameHallMainActivity.focusTab();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each list is destroyed and then set to null, so the next onCreate builds fresh lists
        // through prepareGameMainActivity.
        if (view1 != null) {
            view1.destroy();
            view1 = null;
        }
        if (view2 != null) {
            view2.destroy();
            view2 = null;
        }
        if (view3 != null) {
            view3.destroy();
            view3 = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // An id that matches no button leaves view null, and every list is then hidden.
        GameListView view = null;
        if (checkedId == R.id.gamehall_Button1) {
            view = view1;
        } else if (checkedId == R.id.gamehall_Button2) {
            view = view2;
        } else if (checkedId == R.id.gamehall_Button3) {
            view = view3;
        }
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) != null) {
                if (views.get(i) == view) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps hidden lists laid out in the FrameLayout
                    // while only the selected one shows.
                    views.get(i).setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
