/*
 * Shows a game passed as the "gameModel" parcelable extra: its name as the title, and a plain text
 * view of the name, a size text built from kind and size, and the description.
 */
package cn.galvevio.youxi.app.game;

import android.os.Bundle;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.util.CommonUtils;

public class GameDetailsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers must always send this extra, since model is used without a null check.
        GameModel model = getIntent().getParcelableExtra("gameModel");
        setTitle(model.getName());
        TextView text = new TextView(this);
        text.setText(model.getName() + "\n" + CommonUtils.getGameSizeText(model.getKind(), model.getSize()) + "\n"
                + model.getDescription());
        setContentView(text);
    }
}
