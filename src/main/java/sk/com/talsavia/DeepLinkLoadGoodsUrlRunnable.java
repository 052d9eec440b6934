/*
 * Does the same as DeepLinkLoadGoodsRunnable, but for a URL taken from the intent data. It loads
 * the converted ret, saves the main view's state and hides the goods overlay.
 */
package sk.com.talsavia;

import android.view.View;

class DeepLinkLoadGoodsUrlRunnable implements Runnable {
    final DeepLinkCallback callback;
    final String ret;

    DeepLinkLoadGoodsUrlRunnable(DeepLinkCallback callback, String ret) {
        super();
        this.callback = callback;
        // ret is already rewritten to https by DeepLinkCallback.
        this.ret = ret;
    }

    @Override
    public void run() {
        this.callback.activity.loadGoodsUrl(this.ret);
        this.callback.activity.pushMainViewStateIfNeeded("");
        this.callback.activity.setGoodsWebVisible(View.GONE, true);
    }
}
