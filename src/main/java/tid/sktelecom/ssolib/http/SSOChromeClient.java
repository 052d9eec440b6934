/*
 * Chrome client that sends page file-upload requests to an image picker started from the hosting
 * activity and copies page load progress onto the view's progress bar. The context it is built
 * with also acts as SSOActivity, which holds the single pending file callback. The JavaScript
 * dialog hooks keep the default behaviour.
 */
package tid.sktelecom.ssolib.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import tid.sktelecom.ssolib.SSOActivity;

class SSOChromeClient extends WebChromeClient {

    private Context context;

    public SSOChromeClient(Context context) {
        this.context = context;
    }

    // Cancels a pending file chooser callback, if any.
    private void resetFileCallback() {
        // The context must be an SSOActivity, or these casts throw ClassCastException; passing
        // null to the old callback ends that earlier chooser request before a new one is stored.
        if (((SSOActivity) context).fileCallback != null) {
            ((SSOActivity) context).fileCallback.onReceiveValue(null);
            ((SSOActivity) context).fileCallback = null;
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // Settles any previous request first, since there is only one callback slot.
        resetFileCallback();
        ((SSOActivity) context).fileCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        ((Activity) context).startActivityForResult(intent, SSOActivity.fileChooserRequestCode);
        // Returning true tells WebView the app now owns filePathCallback and must answer it.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        if(view instanceof SSOWebView) {
            if(((SSOWebView)view).progressBar!=null) {
                ((SSOWebView)view).progressBar.setProgress(progress*100);
            }
        }
        super.onProgressChanged(view, progress*100);
    }
}
