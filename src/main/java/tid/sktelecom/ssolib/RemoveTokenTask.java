/*
 * Deletes the stored SSO token of the last entry in the given list, which must not be empty,
 * choosing the local-auto-login copy when that entry's flag is "Y" in any case, then logs its
 * login id.
 */
package tid.sktelecom.ssolib;

import java.util.ArrayList;

import app.security.SsoLog;

import tid.sktelecom.ssolib.model.SSOToken;

class RemoveTokenTask implements Runnable {
    final AuthorizeCallback authorizeCallback;
    final ArrayList tokens;

    RemoveTokenTask(AuthorizeCallback authorizeCallback, ArrayList tokens) {
        this.authorizeCallback = authorizeCallback;
        this.tokens = tokens;
    }

    @Override
    public void run() {
        SSOToken token = (SSOToken) this.tokens.get(this.tokens.size() - 1);
        SSOInterface.getDBHandler(SSOInterface.context).deleteToken(token.getLoginID(), "Y".equalsIgnoreCase(token.getLocalAutoLoginYn()));
        SsoLog.debugWithTag(SsoLog.getTag(), "회원가입 토큰 삭제 : loginId:" + token.getLoginID());
    }
}
