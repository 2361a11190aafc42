/*
 * A compound view inflated from gamehall_download_button that shows either its button or a
 * progress percentage; after any setter call, exactly one of the two is visible.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.galvevio.youxi.R;

public class DownloadButtonView extends FrameLayout {
    /**
     * Public so callers can reach the child views directly; both are looked up once, in the
     * constructor.
     */
    public Button mButtonView;
    public TextView mProgressView;

    public DownloadButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.gamehall_download_button, this);
        mButtonView = (Button) findViewById(R.id.gamehall_download_button);
        mProgressView = (TextView) findViewById(R.id.gamehall_download_progress);
    }

    public void setButtonBackground(int resId) {
        mButtonView.setBackgroundResource(resId);
    }

    /**
     * Showing text hides the progress view.
     */
    public void setButtonText(String text) {
        mButtonView.setText(text);
        mButtonView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
    }

    /**
     * Shows 42 as "42%" and hides the button until setButtonText is called again.
     */
    public void setProgressText(int percent) {
        mProgressView.setText(percent + "%");
        mProgressView.setVisibility(View.VISIBLE);
        mButtonView.setVisibility(View.GONE);
    }
}
