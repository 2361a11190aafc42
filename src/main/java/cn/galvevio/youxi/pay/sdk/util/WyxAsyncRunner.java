/*
 * Runs one HTTP request per call on a new thread and reports either the UTF-8 body or the failure
 * to the listener, on that thread.
 */
package cn.galvevio.youxi.pay.sdk.util;

import cn.galvevio.youxi.util.NetWorkHelper;

public class WyxAsyncRunner {
    public interface ResponseListener {
        void onComplete(String response);

        void onFail(Exception e);
    }

    /**
     * A non-null form makes the request a POST. onComplete is called outside the try, so an
     * exception it throws does not reach onFail.
     */
    public static void request(final String url, final String form, final ResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    response = new String(NetWorkHelper.fetch(url, form), "UTF-8");
                } catch (Exception e) {
                    listener.onFail(e);
                    return;
                }
                listener.onComplete(response);
            }
        }).start();
    }
}
