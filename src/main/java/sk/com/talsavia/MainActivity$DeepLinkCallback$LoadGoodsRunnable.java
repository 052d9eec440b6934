package sk.com.talsavia;

import android.view.View;

class MainActivity$DeepLinkCallback$LoadGoodsRunnable implements Runnable {
    final MainActivity$DeepLinkCallback this$1;

    MainActivity$DeepLinkCallback$LoadGoodsRunnable(MainActivity$DeepLinkCallback callback) {
        super();
        this.this$1 = callback;
    }

    @Override
    public void run() {
        this.this$1.activity.loadGoodsUrl(this.this$1.url);
        this.this$1.activity.pushMainViewStateIfNeeded("");
        this.this$1.activity.setGoodsWebVisible(View.GONE, true);
    }
}
