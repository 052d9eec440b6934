/*
 * Transaction request: the base intent carries type value 2 with acceptJson as its message extra,
 * and a reply of type value 3 is expected. On success it calls onError with the OK status code
 * rather than onComplete, so the callback sees completion as code OK.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.UafIntentType;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;

public class TransactionOperation extends AbstractOperation {
    private static final String TAG = "a";

    TransactionOperation(Activity activity, String acceptJson, OperationCallback operationCallback, boolean addComboLib) {
        super(activity, 2, acceptJson, addComboLib);
        setOperationCallback(operationCallback);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getUafIntentType() {
        return UafIntentType.valueOf(3);
    }

    @Override
    protected void handleSuccess(Intent data) {
        invokeOnError((short) AuthenticatorStatus.OK.getCode());
    }

    /**
     * Intent에 origin을 설정한다.
     *
     * @param origin : FIDO Application 고유의 App ID
     */

    public void setOrigin(String origin) {
        // Must be called before execute, because the extra travels only in the intent that execute
        // sends.
        mIntent.putExtra("origin", origin);
    }
}
