package sk.com.talsavia;

class MainActivity$UrlCallback$ShowGoodsUrlRunnable implements Runnable {
    final MainActivity$UrlCallback this$1;
    final String val$ret;

    MainActivity$UrlCallback$ShowGoodsUrlRunnable(MainActivity$UrlCallback callback, String ret) {
        super();
        this.this$1 = callback;
        this.val$ret = ret;
    }

    @Override
    public void run() {
        this.this$1.activity.pushMainViewState();
        this.this$1.activity.loadUrlInGoodsWeb(this.val$ret, true);
        this.this$1.activity.pushGoodsStateIfNeeded("");

    }
}
