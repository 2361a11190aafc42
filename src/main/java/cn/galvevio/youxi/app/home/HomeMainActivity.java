package cn.galvevio.youxi.app.home;

import cn.galvevio.youxi.app.game.GameModel;

import java.util.List;

/** The hall's home page is not part of this app, so it holds no list. */
public class HomeMainActivity {
    /**
     * Always returns null; callers must handle null rather than an empty list.
     */
    public static List<GameModel> getTotalList() {
        return null;
    }
}
