/*
 * Receives sync status reports from the ServiceConnectionManager that TokenSyncThread creates, and
 * continues the login only for sync type 4. It holds that thread, for its context, params and
 * callback, and the SSOInterface the thread made. After the sync it reads the stored tokens: if
 * there are none, a webview login is posted to the main looper; otherwise it logs in with the
 * token list and, if that fails, finishes the flow on the main thread.
 */
package tid.sktelecom.ssolib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import app.security.SsoLog;

import tid.sktelecom.ssolib.SyncTokenTask.TokenSyncThread;
import tid.sktelecom.ssolib.model.SSOToken;
import tid.sktelecom.ssolib.service.SyncDelegate;

class SyncStatusListener
        implements SyncDelegate {
    final TokenSyncThread tokenSyncThread;
    final SSOInterface ssoInterface;

    SyncStatusListener(TokenSyncThread tokenSyncThread, SSOInterface sSOInterface) {
        this.tokenSyncThread = tokenSyncThread;
        this.ssoInterface = sSOInterface;
    }

    @Override
    public void syncStatus(int syncType, boolean status, String[] msg) {

        SsoLog.debug("SyncTokenTask syncType=" + syncType + ", Status=" + status + ", Value=" + msg);
        // Any other sync type is ignored; status and msg are only logged.
        if (syncType == 4) {
            SsoLog.debug("_GET_3RD_, run internalSsoLogin after GET_3RD");

            // GET_3RD 작업끝나고 DB에 토큰이 있는지 확인
            ArrayList<SSOToken> tokens = SSOInterface.getDBHandler(this.tokenSyncThread.context).getTokens();
            if (tokens.size() == 0) {
                SsoLog.debug("_GET_3RD_, token list empty.... loginWithWebview");
                Handler refresh = new Handler(Looper.getMainLooper());
                refresh.post(new LoginWithWebviewRunnable(this));

            } else {
                SsoLog.debug("_GET_3RD_, token list not empty.... internalSsoLogin");
                // login
                SSOInterface.lastResult = this.ssoInterface.loginWithTokenList(this.tokenSyncThread.context,
                        this.tokenSyncThread.params, tokens, this.tokenSyncThread.callback);
                if (SSOInterface.lastResult != ErrorCode.COMMON_SUCCESS) {
                    // On the main thread the result is sent directly; from any other thread the
                    // same finish is posted through LoginFailRunnable, so it always runs on the
                    // main looper.
                    if (Looper.myLooper() == Looper.getMainLooper()) {

                        SSOInterface.finishAndSendResult(this.tokenSyncThread.callback);

                    } else {

                        Handler refresh = new Handler(Looper.getMainLooper());
                        refresh.post(new LoginFailRunnable(this));

                    }
                }
            }
        }
    }

}
