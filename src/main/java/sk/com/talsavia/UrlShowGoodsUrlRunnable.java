/*
 * The deferred path for a URL rebuilt from intent data. It keeps that URL itself because
 * UrlCallback computed it locally, then runs the same three activity calls in the same order.
 */
package sk.com.talsavia;

class UrlShowGoodsUrlRunnable implements Runnable {
    final UrlCallback callback;
    final String ret;

    UrlShowGoodsUrlRunnable(UrlCallback callback, String ret) {
        super();
        this.callback = callback;
        this.ret = ret;
    }

    @Override
    public void run() {
        this.callback.activity.pushMainViewState();
        this.callback.activity.loadUrlInGoodsWeb(this.ret, true);
        this.callback.activity.pushGoodsStateIfNeeded("");

    }
}
