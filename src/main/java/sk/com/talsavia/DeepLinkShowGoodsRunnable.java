/*
 * Opens ret in the goods overlay, after recording the main view's URL so that closing the overlay
 * can bring the main view back.
 */
package sk.com.talsavia;

class DeepLinkShowGoodsRunnable implements Runnable {
    final DeepLinkCallback callback;
    final String ret;

    DeepLinkShowGoodsRunnable(DeepLinkCallback callback, String ret) {
        super();
        this.callback = callback;
        this.ret = ret;
    }

    @Override
    public void run() {
        this.callback.activity.pushMainViewState();
        this.callback.activity.loadUrlInGoodsWeb(this.ret, true);
        // With an empty argument, the goods view's current URL is recorded, unless it equals the
        // last one recorded.
        this.callback.activity.pushGoodsStateIfNeeded("");
    }
}
