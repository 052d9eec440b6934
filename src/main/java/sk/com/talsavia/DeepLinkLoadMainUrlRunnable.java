/*
 * Loads the string ret, rather than the callback's own url, into the main web view of the
 * callback's activity when it runs.
 */
package sk.com.talsavia;

class DeepLinkLoadMainUrlRunnable implements Runnable {
    final DeepLinkCallback callback;
    final String ret;

    DeepLinkLoadMainUrlRunnable(DeepLinkCallback callback, String ret) {
        super();
        this.callback = callback;
        this.ret = ret;
    }

    @Override
    public void run() {
        this.callback.activity.mainWebView.loadUrl(this.ret);
    }
}
