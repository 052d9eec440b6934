package tid.sktelecom.ssolib.model;

/** A command of the login page for the second (sub) web view: open it on a page, or close it. */
public interface WebViewType {
    enum SUB_WEBVIEW_TYPE {
        OPEN_SUB_POPUP,
        OPEN_SUB_WEBVIEW,
        CLOSE_SUB_CALLBACK,
        CLOSE_SUB_WEBVIEW
    }

    SUB_WEBVIEW_TYPE getWebViewType();
    String getAccountUrl();
    String getAccountTitle();
    boolean getIsSuccess();
    String getCallbackResult();
    boolean shouldWebViewCallback();
    String[] getAccountApp();
}
