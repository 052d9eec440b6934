/*
 * Checked exception carrying a numeric error code. Constructing one logs the code and message and
 * sends them through the shared ErrorReporter, so every instance is reported even if it is never
 * thrown.
 */
package fido.authenticator;

import com.skplanet.fido.uaf.tidclient.util.ErrorReporter;
import com.skplanet.fido.uaf.tidclient.util.RpLog;
import com.skplanet.fido.uaf.tidclient.util.TraceUtils;

public class AuthenticatorException extends Exception {
    private int errorCode;

    public AuthenticatorException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;

        RpLog.logErrorWithTag("AuthenticatorProcessingException", "Error : " + errorCode + " / " + errorMessage );

        ErrorReporter errorReporter = ErrorReporter.getInstance();
        errorReporter.setCode(errorCode + "");
        errorReporter.setMessage("AuthenticatorProcessingException Error : " + errorMessage);
        errorReporter.setSegment(TraceUtils.buildCallerTrace("AuthenticatorProcessingException"));
        errorReporter.send();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
