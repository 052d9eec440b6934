package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.util.RpLog;

/**
 * UAF_OPERATION_COMPLETION_STATUS: tells the FIDO client how the server took the last response
 * (message + responseCode). The client answers without data, so there is nothing to hand on.
 */
public class ResponseCodeOperation extends AbstractOperation {
    private static final String TAG = "ResponseCodeOperation";

    ResponseCodeOperation(Activity activity, String message, int statusCode, boolean addComboLib) {
        super(activity, 6, message, statusCode, addComboLib);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void setResult(int requestCode, int resultCode, Intent data) {
        RpLog.logWarn(TAG, "completion status delivered, resultCode: " + resultCode);
    }
}
