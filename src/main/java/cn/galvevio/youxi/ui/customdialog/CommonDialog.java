/*
 * An untitled dialog around any layout that has a confirm view, plus an optional text view and an
 * optional cancel view; a click closes it and then reports to a callback.
 */
package cn.galvevio.youxi.ui.customdialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.galvevio.youxi.R;

public class CommonDialog extends Dialog implements View.OnClickListener {
    private final CallBack mCallBack;

    public interface CallBack {
        void onCancel();

        void onComplete(String result);
    }

    /**
     * Leaves the layout's text as it was laid out.
     */
    public CommonDialog(Activity activity, int layout, CallBack callBack) {
        this(activity, layout, null, callBack);
    }

    public CommonDialog(Activity activity, int layout, String text, CallBack callBack) {
        super(activity);
        mCallBack = callBack;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        // The text view is looked up only when text is given, so layouts without one work with
        // null text.
        if (text != null) {
            ((TextView) findViewById(R.id.gamehall_dialog_text)).setText(text);
        }
        // The layout must contain the confirm view; the cancel view is optional.
        findViewById(R.id.gamehall_dialog_confirm).setOnClickListener(this);
        View cancel = findViewById(R.id.gamehall_dialog_cancel);
        if (cancel != null) {
            cancel.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Dismisses first, so the dialog is already closed when the callback runs.
        dismiss();
        if (mCallBack == null) {
            return;
        }
        // Confirm reports onComplete with null, since this dialog has no input; any other clicked
        // view counts as cancel. A null callback only closes the dialog.
        if (v.getId() == R.id.gamehall_dialog_confirm) {
            mCallBack.onComplete(null);
        } else {
            mCallBack.onCancel();
        }
    }
}
