package sk.com.talsavia;

class MainActivity$DeepLinkCallback$LoadMainRunnable implements Runnable {
    final MainActivity$DeepLinkCallback this$1;

    MainActivity$DeepLinkCallback$LoadMainRunnable(MainActivity$DeepLinkCallback callback) {
        super();
        this.this$1 = callback;
    }

    @Override
    public void run() {
        this.this$1.activity.mainWebView.loadUrl(this.this$1.url);
    }
}
