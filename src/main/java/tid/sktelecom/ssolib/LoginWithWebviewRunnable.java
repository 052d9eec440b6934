/*
 * Main-thread task that SyncStatusListener posts when the sync leaves no stored tokens. It starts
 * a webview login with the sync thread's params and callback, and finishes the flow here only if
 * that request does not succeed.
 */
package tid.sktelecom.ssolib;

import tid.sktelecom.ssolib.model.LoginWithWebviewParam;

class LoginWithWebviewRunnable implements Runnable {
    final SyncStatusListener syncStatusListener;

    LoginWithWebviewRunnable(SyncStatusListener syncStatusListener) {
        this.syncStatusListener = syncStatusListener;
    }

    @Override
    public void run() {
        LoginWithWebviewParam loginWithWebviewParam = new LoginWithWebviewParam();
        loginWithWebviewParam.setServiceType("10");
        ErrorCode errorCode = this.syncStatusListener.ssoInterface.requestWebviewLogin(
                this.syncStatusListener.tokenSyncThread.params, loginWithWebviewParam,
                this.syncStatusListener.tokenSyncThread.callback);

        // The result goes into the static lastResult that SyncStatusListener also writes; on
        // success nothing more is done here.
        SSOInterface.lastResult = errorCode;
        if (SSOInterface.lastResult != ErrorCode.COMMON_SUCCESS) {
            SSOInterface.finishAndSendResult(this.syncStatusListener.tokenSyncThread.callback);
        }
    }

}
