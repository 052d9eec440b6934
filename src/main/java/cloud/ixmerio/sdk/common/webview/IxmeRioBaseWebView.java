/*
 * WebView that appends an SDK token to the user agent, enables JavaScript, DOM storage, popups and
 * autoplay, installs IxmeRioWebViewClient, and tears the page down on its LifecycleOwner context's
 * ON_DESTROY.
 */
package cloud.ixmerio.sdk.common.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

@SuppressLint("SetJavaScriptEnabled")
public class IxmeRioBaseWebView extends WebView {
    public IxmeRioBaseWebView(Context context) {
        this(context, null);
    }

    public IxmeRioBaseWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IxmeRioBaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Appends to the default user agent instead of replacing it, so servers still see the
        // normal browser string plus the SDK token.
        String ua = getSettings().getUserAgentString() + " ixmerio/1.5.9";
        getSettings().setUserAgentString(ua);
        // Common Settings
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDefaultTextEncodingName("UTF-8");
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setTextZoom(100);
        setWebViewClient(new IxmeRioWebViewClient());

        LifecycleOwner lifecycleOwner = null;
        if (context instanceof LifecycleOwner) {
            lifecycleOwner = (LifecycleOwner) context;
        }
        Lifecycle lifecycle = null;
        if(lifecycleOwner != null){
            lifecycle = lifecycleOwner.getLifecycle();
        }
        if(lifecycle != null){
            lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
                switch (event){
                    case ON_DESTROY:
                        // Loading a blank page first unloads the current page before destroy
                        // releases the WebView; the view must not be used after this.
                        this.loadUrl("about:blank");
                        this.destroy();
                        break;
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach resets the background to color 0, fully transparent, so whatever is behind
        // the view shows through where the page does not paint.
        setBackgroundColor(0);
    }
}
