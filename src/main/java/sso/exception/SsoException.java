/*
 * Runtime exception carrying an ErrorCode, optional string params and an optional cause. Each
 * constructor passes "" to super, so getMessage returns the ErrorCode's description. The
 * five-argument form also records failure details on the ErrorCode before storing it.
 */
package sso.exception;

import java.text.MessageFormat;
import java.util.HashMap;

import tid.sktelecom.ssolib.ErrorCode;

public class SsoException extends RuntimeException {
    private ErrorCode result;
    private HashMap<String, String> params;

    public SsoException(ErrorCode result) {
        super("");
        this.result = result;
    }

    public
    HashMap<String, String> getParams() {
        return params;
    }

    public
    ErrorCode getResult() {
        return result;
    }

    @Override
    public
    String getMessage() {
        // With an empty base message the description is returned as is. A non-empty one would be
        // used as a MessageFormat pattern with the description as {0}.
        if (result==null)
            return super.getMessage();
        else {
            String message = super.getMessage();
            if (message == null || message.isEmpty())
                return result.getErrorDescription();
            return MessageFormat.format(message, result.getErrorDescription());
        }
    }

    @Override
    public String toString() {
        String s = SsoException.class.getName();
        String message = getLocalizedMessage();
        // getLocalizedMessage defaults to getMessage, so the text reads as the class name, then
        // the error code in brackets, then the description.
        return (message != null) ? (s + ": [" + result.getErrorCode() + "] " + message) : (s +": [" + result.getErrorDescription() + "]");
    }

    public SsoException(ErrorCode result, HashMap<String, String> params) {
        this(result);
        this.params = params;
    }
    /**
     * setFailureDetails is called on e itself before e is stored as the result.
     */
    public SsoException(ErrorCode e, Throwable cause, String da, String db, String dc) {
        super("", cause);
        e.setFailureDetails(cause, da, db, dc);
        this.result = e;
    }

}
