/*
 * Handles an API reply and continues only when the code is "000". It takes the given URL or, if
 * none, the intent's data URL with the scheme rewritten to https. It loads that URL in the goods
 * web view when the activity classes it as a goods URL, and otherwise in the main web view. If the
 * goods view is not visible, loading is deferred by one second to UrlShowGoodsRunnable or
 * UrlShowGoodsUrlRunnable.
 */
package sk.com.talsavia;

import android.content.Intent;
import android.view.View;

import com.tms.sdk.core.ApiClient;

import org.json.JSONObject;

// 응답 코드가 "000"이면 전달된 URL 또는 인텐트 데이터의 URL을 상품/메인 웹뷰에 연다
class UrlCallback implements ApiClient.ApiCallback {
    /**
     * Package-visible so the delayed runnables can read the activity and URL.
     */
    final MainActivity activity;
    final String url;
    final Intent intent;
    final String scheme;

    UrlCallback(MainActivity activity, String url, Intent intent, String scheme) {
        super();
        this.activity = activity;
        this.url = url;
        this.intent = intent;
        this.scheme = scheme;
    }

    @Override
    public void onResult(String code, JSONObject data) {
        String ret;
        try {
            if (!("000".equals(code))) {
                return;
            }

            if (url != null) {
                if (this.activity.isDisplayGoodsUrl(this.url) == true) {
                    if (this.activity.goodsWebView.getVisibility() == View.VISIBLE) {
                        this.activity.goodsWebView.loadUrl(this.url);
                    } else {
                        // The runnable only holds this callback and reads activity and url from it
                        // when it runs.
                        this.activity.goodsWebView.postDelayed(new UrlShowGoodsRunnable(this), 1000);
                    }
                } else {
                    this.activity.mainWebView.loadUrl(this.url);
                }
            } else {
                // Applies only to intent data that begins with the scheme; other data loads
                // nothing.
                if ((this.intent.getDataString() != null) && (this.intent.getDataString().startsWith(scheme))) {
                    ret = intent.getDataString().replace(this.scheme, "https://");
                    StringBuilder logBuilder = new StringBuilder();
                    logBuilder.append("onStart request url => ");
                    logBuilder.append(ret);
                    String requestLog = logBuilder.toString();

                    if (this.activity.isDisplayGoodsUrl(ret)) {
                        if (this.activity.goodsWebView.getVisibility() == View.VISIBLE) {
                            this.activity.goodsWebView.loadUrl(ret);
                        } else {
                            this.activity.goodsWebView.postDelayed(new UrlShowGoodsUrlRunnable(this, ret), 1000);
                        }
                    } else {
                        this.activity.mainWebView.loadUrl(ret);
                    }
                }
            }

            return;

        } catch (Exception ignore) {

        }
    }
}
