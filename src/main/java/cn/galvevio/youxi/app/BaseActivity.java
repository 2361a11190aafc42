/*
 * Shared base for the hall's activities: it holds the Wyx singleton, runs its sign-in flow and
 * keeps the layout's login button in step with the sign-in state. authorize stores an optional
 * callback and opens the Wyx dialog. When the dialog completes, the activity broadcasts the
 * change, redraws the button and fires that callback once. getNewVersions asks the app service for
 * a newer build on a background thread, then on the main thread offers it in a dialog or reports
 * the result in a toast.
 */
package cn.galvevio.youxi.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;

import org.json.JSONObject;

public class BaseActivity extends Activity {
    protected Wyx mWyx = Wyx.getInstance();
    private AuthCallBack mAuthCallBack;

    public interface AuthCallBack {
        void authSuccess();
    }

    /**
     * Runs when sign-in completes; the callback is cleared after it fires, so one authorize call
     * triggers it at most once.
     */
    public class AuthDialogListener implements Wyx.AuthListener {
        @Override
        public void onComplete() {
            sendBroadcast(new Intent("android.intent.action.GAMEHALL_WEIBO"));
            initLoginView();
            if (mAuthCallBack != null) {
                mAuthCallBack.authSuccess();
                mAuthCallBack = null;
            }
        }
    }

    public BaseApplication getBaseApplication() {
        return (BaseApplication) getApplication();
    }

    public void nextPage(Class<?> page, GameModel model, String key) {
        Intent intent = new Intent(this, page);
        intent.putExtra(key, model);
        startActivity(intent);
    }

    public void authorize(AuthCallBack callBack) {
        // Stored before the dialog opens so onComplete can find it; a second call before
        // completion replaces the first callback.
        mAuthCallBack = callBack;
        mWyx.authorize(this, new AuthDialogListener());
    }

    public void initLoginView() {
        Button login = (Button) findViewById(R.id.gamehall_loginBtn);
        // Layouts without the button are skipped quietly.
        if (login == null) {
            return;
        }
        boolean signedIn = mWyx.isLogin(this);
        login.setText(signedIn ? "已登录" : "登录");
        // Disabled while signed in, so a click can only start a new sign-in, and that sign-in has
        // no callback.
        login.setEnabled(!signedIn);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorize(null);
            }
        });
    }

    public void getNewVersions(final Activity activity) {
        // The installed versionName is URL-encoded into the query, so a version "1.2 beta" is sent
        // as "1.2%20beta".
        final String url = NetWorkHelper.APPSVC + "?cmd=checkversion&version="
                + Uri.encode(PhoneUtils.getPackageInfo(activity).versionName);
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    return new JSONObject(NetWorkHelper.get(url));
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final JSONObject result) {
                if (result == null) {
                    Toast.makeText(activity, "检查更新失败，请稍后再试", Toast.LENGTH_LONG).show();
                } else if (result.has("url")) {
                    new CommonDialog(activity, R.layout.gamehall_confirm_dialog, "发现新版本"
                            + result.optString("version") + "，是否更新？", new CommonDialog.CallBack() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onComplete(String r) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.optString("url"))));
                        }
                    }).show();
                } else {
                    Toast.makeText(activity, "已是最新版本", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
