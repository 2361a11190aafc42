/*
 * An untitled dialog with a text field; its confirm button closes it only when the callback
 * accepts the typed text.
 */
package cn.galvevio.youxi.ui.customdialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import cn.galvevio.youxi.R;

public class FeedbackDialog extends Dialog implements View.OnClickListener {
    /**
     * Must not be null: onClick calls it without a check.
     */
    private final CallBack mCallBack;
    private final EditText mText;

    public interface CallBack {
        void onComplete(String content);

        void onCancel();

        boolean isValidated(String content);
    }

    public FeedbackDialog(Activity activity, CallBack callBack) {
        super(activity);
        mCallBack = callBack;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gamehall_feedback_dialog);
        mText = (EditText) findViewById(R.id.gamehall_feedback_text);
        findViewById(R.id.gamehall_dialog_confirm).setOnClickListener(this);
        findViewById(R.id.gamehall_dialog_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.gamehall_dialog_confirm) {
            String content = mText.getText().toString();
            // Rejected text keeps the dialog open with the text still in place; accepted text
            // closes the dialog before onComplete receives the content as typed.
            if (mCallBack.isValidated(content)) {
                dismiss();
                mCallBack.onComplete(content);
            }
        } else {
            // Any click other than confirm cancels.
            dismiss();
            mCallBack.onCancel();
        }
    }
}
