/*
 * Loads the URL held by the given DeepLinkCallback into the main web view of that callback's
 * activity when it runs.
 */
package sk.com.talsavia;

class DeepLinkLoadMainRunnable implements Runnable {
    final DeepLinkCallback callback;

    DeepLinkLoadMainRunnable(DeepLinkCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.activity.mainWebView.loadUrl(this.callback.url);
    }
}
