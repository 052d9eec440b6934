/*
 * Posted to the main web view when a non-goods deep link arrives while the goods overlay is up. It
 * passes the callback's URL to loadGoodsUrl, saves the main view's state with an empty argument
 * and hides the goods overlay.
 */
package sk.com.talsavia;

import android.view.View;

class DeepLinkLoadGoodsRunnable implements Runnable {
    final DeepLinkCallback callback;

    DeepLinkLoadGoodsRunnable(DeepLinkCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.activity.loadGoodsUrl(this.callback.url);
        this.callback.activity.pushMainViewStateIfNeeded("");
        this.callback.activity.setGoodsWebVisible(View.GONE, true);
    }
}
