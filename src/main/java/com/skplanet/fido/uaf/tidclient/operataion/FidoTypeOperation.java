/*
 * Request for the FIDO-type step. The base intent carries type value 4 plus message and
 * channelBindings extras, and the setters add fidoType, nextFidoType, userName and origin before
 * execute is called. A reply of type value 5 with OK status delivers its message extra to
 * onComplete.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.UafIntentType;

public class FidoTypeOperation extends AbstractOperation {
    private static final String TAG = "e";

    FidoTypeOperation(Activity activity, String message, String channelBindings, OperationCallback operationCallback, boolean addComboLib) {
        super(activity, 4, message, channelBindings, addComboLib);
        setOperationCallback(operationCallback);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getUafIntentType() {
        return UafIntentType.valueOf(5);
    }

    public FidoTypeOperation setFidoType(RpClient.FidoType fidoType) {
        // Stores the enum constant's name; a null fidoType throws NullPointerException here.
        mIntent.putExtra("fidoType", fidoType.name());
        return this;
    }

    public void setOrigin(String origin) {
        mIntent.putExtra("origin", origin);
    }

    @Override
    protected void handleSuccess(Intent data) {
        invokeOnComplete(data.getStringExtra("message"));
    }


    public FidoTypeOperation setNextFidoType(RpClient.FidoType fidoType) {
        if (fidoType == null) {
            // A null argument is sent as an empty string, so the nextFidoType extra is present
            // after any call.
            mIntent.putExtra("nextFidoType", "");
        } else {
            mIntent.putExtra("nextFidoType", fidoType.name());
        }
        return this;
    }

    public FidoTypeOperation setUserName(String userName) {
        mIntent.putExtra("userName", userName);
        return this;
    }
}
