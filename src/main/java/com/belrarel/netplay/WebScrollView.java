package com.belrarel.netplay;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebScrollView extends WebView {

    BoundsListener scrollListener;
    /**
     * Static, so every instance shares the last position.
     */
    static int lastScrollY;
    NetPlayActivity scrollGuard =  new NetPlayActivity();

    public WebScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public boolean initialized;

    public void setupSettings() {
        WebSettings ws = getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSupportMultipleWindows(false);
        ws.setUseWideViewPort(true);
        ws.setBuiltInZoomControls(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setDomStorageEnabled(true);
        ws.setSaveFormData(false);
        ws.setSavePassword(false);

        setNetworkAvailable(true);
        // LOAD_NO_CACHE sends every load to the network.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public void loadUrl(String url) {
        // Exceptions from loading are swallowed.
        try {

            super.loadUrl(url);

        } catch (Exception e) {
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Zero is never stored, so lastScrollY keeps the last position away from the top.
        if (t != 0)
            lastScrollY = t;

        if (scrollListener != null) {
            if (scrollGuard.isRunning()) {
                // While isRunning() is true the listener is skipped and a jump to y=0 goes back to
                // lastScrollY if that exceeds 100. The else pairs with the inner if, so 100 or
                // less stays at 0.
                if (t == 0)
                    if (((int)lastScrollY) > 100)
                        scrollTo(0, (int) lastScrollY);
                    else
                        scrollTo(0,0);

            } else {
                scrollListener.onBoundsChanged(l, t, oldl, oldt);
            }
        }
    }

    public void setOnScrollChangedlistener(BoundsListener onScrollChangedlistener) {
        scrollListener = onScrollChangedlistener;
    }

    // Takes the PlayerLayout by its base class until the player compiles (netplay area: restore PlayerLayout).
    public void setLoadUrlChangedlistener(android.widget.FrameLayout changeStyleListener) {
    }
}
