/*
 * Abstract callback whose handleError turns an error code and an ErrorInfo into an ErrorCode for
 * onError. "SSL_VERIFY_FAIL" maps to the SSL verify error, and any other code maps to the network
 * error.
 */
package app.callback2;

import android.text.TextUtils;

import tid.sktelecom.ssolib.ErrorCode;
import tid.sktelecom.ssolib.common.DefaultConstants;

public abstract class SsoCallback {
    public abstract void onResult(String jobId, String result);
    public abstract void onError(ErrorCode error);
    void handleError(String code, ErrorInfo info ) {
        ErrorCode error = ErrorCode.COMMON_ERROR_NETWORK_ERROR;
        if ("SSL_VERIFY_FAIL".equals(code)) {
            error = ErrorCode.COMMON_ERROR_SSL_VERIFY_ERROR;
        }
        // info must not be null; its cause and its host-stripped message are attached before
        // onError runs.
        error.setFailure(info.cause, info.message);
        onError(error);
    }
    protected static class ErrorInfo {
        private Throwable cause;
        private String message;
        protected ErrorInfo(Throwable cause, String message) {
            this.cause = cause;
            // A null or empty message leaves the field null; otherwise every occurrence of the
            // host URL is removed.
            if ( !TextUtils.isEmpty(message)) {
                this.message = message.replace(DefaultConstants.getHostUrl(), "");
            }
        }
    }
}
