/*
 * Views of one list row, kept so the adapter can refill them without looking them up again.
 */
package cn.galvevio.youxi.app.game;

import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.ui.DownloadButtonView;

public class GameViewHolder {
    ImageView logo;
    TextView name;
    TextView description;
    TextView size;
    DownloadButtonView downloadButtonView;
    boolean msgSent;
}
