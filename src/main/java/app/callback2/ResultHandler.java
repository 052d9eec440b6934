/*
 * Routes Handler messages to an SsoCallback: code 2001 passes msg.obj as a String to onResult with
 * "OK", while 2002 and 2003 pass it as an ErrorInfo to handleError with "FAIL" or
 * "SSL_VERIFY_FAIL". Any other code is dropped.
 */
package app.callback2;

import android.os.Handler;
import android.os.Message;

import app.security.SsoLog;

public class ResultHandler {
    private SsoCallback callback;

    public ResultHandler(SsoCallback callback) {
        this.callback = callback;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs ResultHandler, so
     * that thread must have a Looper.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SsoLog.debug("what=" + msg.what);
            switch (msg.what) {
                case 2001:
                    callback.onResult("OK", (String) msg.obj);
                    break;
                case 2002:
                    callback.handleError("FAIL", (SsoCallback.ErrorInfo) msg.obj);
                    break;
                case 2003:
                    callback.handleError("SSL_VERIFY_FAIL", (SsoCallback.ErrorInfo) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

}
