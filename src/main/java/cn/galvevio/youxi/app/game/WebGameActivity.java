/*
 * Reads the "webgamemodel" extra and shows its downloadUrl in a web view titled with the game's
 * name, through CommonWebViewActivity.showPage.
 */
package cn.galvevio.youxi.app.game;

import android.os.Bundle;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.setting.CommonWebViewActivity;

/** A web game: its downloadUrl is the game's page. */
public class WebGameActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameModel model = getIntent().getParcelableExtra("webgamemodel");
        CommonWebViewActivity.showPage(this, model.getName(), model.getDownloadUrl());
    }
}
