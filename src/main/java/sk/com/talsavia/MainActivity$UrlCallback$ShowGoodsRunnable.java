package sk.com.talsavia;

class MainActivity$UrlCallback$ShowGoodsRunnable implements Runnable {
    final MainActivity$UrlCallback this$1;

    MainActivity$UrlCallback$ShowGoodsRunnable(MainActivity$UrlCallback callback) {
        super();
        this.this$1 = callback;
    }

    @Override
    public void run() {
        this.this$1.activity.pushMainViewState();
        this.this$1.activity.loadUrlInGoodsWeb(this.this$1.url, true);
        this.this$1.activity.pushGoodsStateIfNeeded("");

    }
}
