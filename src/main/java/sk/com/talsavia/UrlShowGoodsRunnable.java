/*
 * Runs on the goods web view's thread one second after UrlCallback finds that view hidden. It
 * calls pushMainViewState, loads the callback's url through loadUrlInGoodsWeb, then calls
 * pushGoodsStateIfNeeded, in that order.
 */
package sk.com.talsavia;

class UrlShowGoodsRunnable implements Runnable {
    final UrlCallback callback;

    UrlShowGoodsRunnable(UrlCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.activity.pushMainViewState();
        this.callback.activity.loadUrlInGoodsWeb(this.callback.url, true);
        this.callback.activity.pushGoodsStateIfNeeded("");

    }
}
