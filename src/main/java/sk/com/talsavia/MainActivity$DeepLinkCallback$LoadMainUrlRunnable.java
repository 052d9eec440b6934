package sk.com.talsavia;

class MainActivity$DeepLinkCallback$LoadMainUrlRunnable implements Runnable {
    final MainActivity$DeepLinkCallback this$1;
    final String val$ret;

    MainActivity$DeepLinkCallback$LoadMainUrlRunnable(MainActivity$DeepLinkCallback callback, String ret) {
        super();
        this.this$1 = callback;
        this.val$ret = ret;
    }

    @Override
    public void run() {
        this.this$1.activity.mainWebView.loadUrl(this.val$ret);
    }
}
