package tid.sktelecom.ssolib;

/**
 * Lets a failed token login send its result on the main thread.
 */
class LoginFailRunnable implements Runnable {
    final SyncStatusListener this$1;

    LoginFailRunnable(SyncStatusListener syncStatusListener) {
        this.this$1 = syncStatusListener;
    }

    @Override
    public void run() {
        SSOInterface.finishAndSendResult(this.this$1.this$0.callback);
    }

}
