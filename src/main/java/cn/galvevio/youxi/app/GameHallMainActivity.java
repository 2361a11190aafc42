/*
 * Main screen: a tab host with one "game" tab running GameMainActivity, driven by a radio group.
 * The settings button opens SettingActivity as its own screen rather than as a tab, and the game
 * button switches back to the game tab.
 */
package cn.galvevio.youxi.app;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.game.GameMainActivity;
import cn.galvevio.youxi.app.setting.SettingActivity;

public class GameHallMainActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Static so focusTab can reach it; it is set in onCreate, so focusTab must not run before
     * then.
     */
    public static RadioGroup mainTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamehall_main);
        TabHost host = getTabHost();
        host.addTab(host.newTabSpec("game").setIndicator("游戏").setContent(new Intent(this, GameMainActivity.class)));
        mainTab = (RadioGroup) findViewById(R.id.gamehall_main_tab);
        mainTab.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.tab_setting) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (checkedId == R.id.tab2) {
            getTabHost().setCurrentTabByTag("game");
        }
    }

    /**
     * Checking tab2 fires onCheckedChanged, which selects the game tab.
     */
    public static void focusTab() {
        mainTab.check(R.id.tab2);
    }
}
