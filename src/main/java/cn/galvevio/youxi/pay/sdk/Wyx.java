/*
 * Signs the user in to a social service through a WebView dialog and posts status updates with the
 * token it stores. authorize loads the authorize page with response_type=token and catches the
 * redirect to REDIRECT_URL. It reads the token from the redirect's fragment and saves it before
 * calling the listener. isLogin checks that saved token, and sendFeed sends it with each update
 * through WyxAsyncRunner.
 */
package cn.galvevio.youxi.pay.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.StringUtils;

/** Sign-in to the social service (token kept in prefs "userInfo") and its status API. */
public class Wyx {
    private static final String AUTHORIZE_URL = "http://social.example/oauth2/authorize";
    private static final String UPDATE_URL = "http://social.example/2/statuses/update.json";
    private static final String REDIRECT_URL = "http://gamehall.example/oauth/callback";
    /**
     * The process-wide instance from getInstance; its mContext is shared by every caller.
     */
    private static Wyx sInstance;
    private Context mContext;

    public interface AuthListener {
        void onComplete();
    }

    public static synchronized Wyx getInstance() {
        if (sInstance == null) {
            sInstance = new Wyx();
        }
        return sInstance;
    }

    /**
     * Also remembers the application context, which sendFeed reads prefs through; isLogin or
     * authorize must therefore have run before sendFeed.
     */
    private SharedPreferences prefs(Context context) {
        mContext = context.getApplicationContext();
        return mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    public boolean isLogin(Context context) {
        return !StringUtils.isBlank(prefs(context).getString("access_token", null));
    }

    public void authorize(final Activity activity, final AuthListener listener) {
        final SharedPreferences prefs = prefs(activity);
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages other than the redirect load normally inside the WebView.
                if (!url.startsWith(REDIRECT_URL)) {
                    return false;
                }
                dialog.dismiss();
                // The token comes back in the fragment, so the fragment is turned into a query the
                // Uri parser can read: #access_token=abc&uid=7 becomes ?access_token=abc&uid=7. A
                // redirect without a fragment yields ?null and no token.
                Uri values = Uri.parse("?" + Uri.parse(url).getEncodedFragment());
                String token = values.getQueryParameter("access_token");
                // Without a token the dialog just closes and the listener is not called.
                if (!StringUtils.isBlank(token)) {
                    // commit writes synchronously, so the listener already sees isLogin return
                    // true.
                    prefs.edit().putString("access_token", token).putString("uid", values.getQueryParameter("uid"))
                            .putString("expires_in", values.getQueryParameter("expires_in")).commit();
                    listener.onComplete();
                }
                // Returning true stops the WebView from loading the redirect URL itself.
                return true;
            }
        });
        dialog.setContentView(webView);
        webView.loadUrl(AUTHORIZE_URL + "?redirect_uri=" + Uri.encode(REDIRECT_URL) + "&response_type=token");
        dialog.show();
    }

    public void sendFeed(String status, int visible, WyxAsyncRunner.ResponseListener listener) {
        // A missing token is sent as an empty value; the answer arrives on a worker thread, not
        // the UI thread.
        String token = prefs(mContext).getString("access_token", "");
        WyxAsyncRunner.request(UPDATE_URL, "access_token=" + Uri.encode(token) + "&status=" + Uri.encode(status)
                + "&visible=" + visible, listener);
    }
}
