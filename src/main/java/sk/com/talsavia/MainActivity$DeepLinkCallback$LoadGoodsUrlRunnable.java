package sk.com.talsavia;

import android.view.View;

class MainActivity$DeepLinkCallback$LoadGoodsUrlRunnable implements Runnable {
    final MainActivity$DeepLinkCallback this$1;
    final String val$ret;

    MainActivity$DeepLinkCallback$LoadGoodsUrlRunnable(MainActivity$DeepLinkCallback callback, String ret) {
        super();
        this.this$1 = callback;
        this.val$ret = ret;
    }

    @Override
    public void run() {
        this.this$1.activity.loadGoodsUrl(this.val$ret);
        this.this$1.activity.pushMainViewStateIfNeeded("");
        this.this$1.activity.setGoodsWebVisible(View.GONE, true);
    }
}
