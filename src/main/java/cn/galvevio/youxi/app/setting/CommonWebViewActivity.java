/*
 * Shows a web page full-screen, either as its own activity from the "title" and "url" extras or
 * inside another activity through showPage.
 */
package cn.galvevio.youxi.app.setting;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.galvevio.youxi.app.BaseActivity;

public class CommonWebViewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(this, getIntent().getStringExtra("title"), getIntent().getStringExtra("url"));
    }

    public static void showPage(Activity activity, String title, String url) {
        activity.setTitle(title);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        activity.setContentView(webView);
        webView.loadUrl(url);
    }
}
