package tid.sktelecom.ssolib;

import tid.sktelecom.ssolib.model.LoginWithWebviewParam;

/**
 * Posted to the main looper when the database has no tokens after the sync, to start a webview
 * login instead.
 */
class LoginWithWebviewRunnable implements Runnable {
    final SyncStatusListener this$1;

    LoginWithWebviewRunnable(SyncStatusListener syncStatusListener) {
        this.this$1 = syncStatusListener;
    }

    @Override
    public void run() {
        LoginWithWebviewParam loginWithWebviewParam = new LoginWithWebviewParam();
        loginWithWebviewParam.setServiceType("10");
        ErrorCode errorCode = this.this$1.val$ssoInterface.requestWebviewLogin(
                this.this$1.this$0.params, loginWithWebviewParam,
                this.this$1.this$0.callback);

        SSOInterface.lastResult = errorCode;
        // Only a failed start ends the flow here and sends the result to the callback.
        if (SSOInterface.lastResult != ErrorCode.COMMON_SUCCESS) {
            SSOInterface.finishAndSendResult(this.this$1.this$0.callback);
        }
    }

}
