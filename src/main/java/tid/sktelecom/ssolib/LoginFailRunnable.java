/*
 * Finishes the login flow by handing the sync thread's callback to finishAndSendResult;
 * SyncStatusListener posts it to the main looper when a token login fails off that thread.
 */
package tid.sktelecom.ssolib;

class LoginFailRunnable implements Runnable {
    final SyncStatusListener syncStatusListener;

    LoginFailRunnable(SyncStatusListener syncStatusListener) {
        this.syncStatusListener = syncStatusListener;
    }

    @Override
    public void run() {
        SSOInterface.finishAndSendResult(this.syncStatusListener.tokenSyncThread.callback);
    }

}
