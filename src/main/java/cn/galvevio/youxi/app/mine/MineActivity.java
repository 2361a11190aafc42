package cn.galvevio.youxi.app.mine;

import cn.galvevio.youxi.app.game.GameModel;

import java.util.List;

/** The hall's "mine" page is not part of this app, so it holds no hot games. */
public class MineActivity {
    /**
     * Static and null unless other code assigns it; readers must check for null.
     */
    public static List<GameModel> hotGames;
}
