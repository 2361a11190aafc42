/*
 * Records that a game was played, stamping it with the current time.
 */
package cn.galvevio.youxi.util;

import android.content.Context;

import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;

public class GamePlayUtils {
    public static void addPlayLog(Context context, GameModel model) {
        model.setCreateTime(System.currentTimeMillis());
        PlayGamesDBHelper db = PlayGamesDBHelper.getInstance(context);
        // Updates first and adds only when update reports 0, so a game already logged is refreshed
        // rather than added again.
        if (db.update(model) == 0) {
            db.add(model);
        }
    }
}
