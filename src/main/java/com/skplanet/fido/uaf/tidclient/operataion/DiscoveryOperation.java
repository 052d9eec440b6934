/*
 * Discovery request: it builds the base intent with type value 0 and expects a reply of type value
 * 1. On success it passes the reply's discoveryData extra to onComplete.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.UafIntentType;

public class DiscoveryOperation extends AbstractOperation {
    private static final String TAG = "b";

    DiscoveryOperation(Activity activity, OperationCallback operationCallback, boolean addComboLib) {
        super(activity, 0, addComboLib);
        setOperationCallback(operationCallback);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getUafIntentType() {
        return UafIntentType.valueOf(1);
    }

    @Override
    protected void handleSuccess(Intent data) {
        invokeOnComplete(data.getStringExtra("discoveryData"));
    }
}
