/*
 * Base for operations that start ComboActivity with a FIDO UAF request and turn its reply into a
 * callback. A constructor builds an explicit intent with the FIDO operation action, the UAF client
 * JSON type, the ComboActivity class and a UAFIntentType extra; the longer constructors add
 * message, responseCode or channelBindings extras. The caller sets a request code and calls
 * execute to start the activity for a result. The caller later passes the onActivityResult values
 * to setResult, which checks the reply and calls either handleSuccess or the error callback.
 * Subclasses supply the tag, the expected reply intent type and the success handling.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.UafIntentType;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import java.util.List;
import java.util.Set;

abstract class AbstractOperation implements Operation {
    private static final String SKP_FIDO_COMBO_CLASS_NAME = "com.skplanet.fido.uaf.tidclient.combolib.ComboActivity";
    protected Intent mIntent;
    protected Activity mActivity;
    /**
     * Set by calling the subclass's getTag during this constructor, before any subclass instance
     * field is initialized. The subclasses shown return static constants, which are already
     * available at that point.
     */
    private String TAG = getTag();
    /**
     * Stays 0 until setRequestCode is called; it is the code passed to startActivityForResult.
     */
    private int mRequestCode;
    private OperationCallback mOperationCallback;

    AbstractOperation(Activity activity, int uafIntentType, boolean PresentFlag) {
        this.mActivity = activity;

        this.mIntent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        this.mIntent.setType("application/fido.uaf_client+json");
        // setClassName with a Context uses the calling app's own package, so the intent targets
        // ComboActivity in this app rather than letting the system choose a client.
        this.mIntent.setClassName(this.mActivity, SKP_FIDO_COMBO_CLASS_NAME);
        // The request carries the type name for uafIntentType, while getErrorCode expects the
        // reply to carry the name returned by getUafIntentType, which each subclass sets to a
        // different value.
        this.mIntent.putExtra("UAFIntentType", UafIntentType.valueOf(uafIntentType));
    }


    /**
     * 현재 FIDO Client로 동작중인 Application의 정보를 반환
     */

    private ComponentName getSelectedFIDOClientComponentName() {
        List<ResolveInfo> infos = getListOfInstalledFIDOClient();
        ComponentName mFIDOClient = null;
        // When several activities match, the first entry returned by the package manager is used;
        // null is returned when none match.
        if (infos.size() > 0) {
            ResolveInfo info = infos.get(0);
            ActivityInfo activityInfo = info.activityInfo;
            RpLog.logChunked(TAG, "Package Name: " + activityInfo.packageName);
            RpLog.logChunked(TAG, "Name: " + activityInfo.name);
            mFIDOClient = new ComponentName(activityInfo.packageName, activityInfo.name);
        }

        return mFIDOClient;
    }

    /**
     * mIntent에 대한 정보를 Client에 지정해준 Intent Package를 통해
     * IntentFilter한 정보들을 Activity List Type으로 받아온다.
     *
     * @return : IntentFilter에게 정보를 전달할 수 있는 Application List
     */

    private List<ResolveInfo> getListOfInstalledFIDOClient() {
        // MATCH_DEFAULT_ONLY limits the results to activities that accept the default category.
        return mActivity.getPackageManager().queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * 받은 Return Intent에 대한 정보 Dump
     *
     * @param resultData : 받은 Intent
     */

    public void dumpIntent(Intent resultData) {
        Bundle extras = resultData != null ? resultData.getExtras() : null;
        if (extras != null) {
            Set<String> keys = extras.keySet();
            RpLog.logWarn(TAG, "Dumping Intent start");
            for (String key : keys) {
                RpLog.logWarn(TAG, "[" + key + "=" + extras.get(key) + "]");
            }
            RpLog.logWarn(TAG, "Dumping Intent end");
        }
    }

    /**
     * 받은 Intent로부터 Error Code를 구함.
     *
     * @param inputIntent : 받은 Intent
     * @return Error Code
     */

    private int getErrorCode(Intent inputIntent) {
        if (inputIntent == null) {
            RpLog.logWarn(TAG, "Intent data is null");
            return AuthenticatorStatus.ERR_UNKNOWN.getCode();
        }

        String uafIntentType = inputIntent.getStringExtra("UAFIntentType");

        // The reply's type must equal the subclass's expected type. For example, a reply whose
        // UAFIntentType is missing or names another step yields ERR_UNKNOWN without errorCode
        // being read.
        if (uafIntentType == null || !uafIntentType.equals(getUafIntentType())) {
            RpLog.logChunked(TAG, "UafIntentType is null or received UafIntentType differs from request");
            return AuthenticatorStatus.ERR_UNKNOWN.getCode();
        }

        String componentName = inputIntent.getStringExtra("componentName");
        // A missing or empty componentName also yields ERR_UNKNOWN. errorCode is read only when
        // both checks pass, and it defaults to ERR_UNKNOWN when the extra is absent.
        if (componentName != null && !componentName.equals("")) {
            //Execute With Correct Component Name
            return inputIntent.getShortExtra("errorCode", (short) AuthenticatorStatus.ERR_UNKNOWN.getCode());
        } else {
            //Execute With False Component Name
            RpLog.logChunked(TAG, "Invalid component name of FIDO Client");
            return AuthenticatorStatus.ERR_UNKNOWN.getCode();
        }
    }

    public boolean execute() {
        try {
            // The result arrives in the activity's onActivityResult, which must forward it to
            // setResult for any callback to fire.
            mActivity.startActivityForResult(mIntent, mRequestCode);
            return true;
        } catch (ActivityNotFoundException ex) {
            // false tells the caller that ComboActivity could not be started, and no callback
            // follows.
            return false;
        }
    }

    protected abstract String getTag();

    /**
     * Subclasses that can receive a result must override this method and handleSuccess; the base
     * versions throw UnsupportedOperationException.
     */
    protected String getUafIntentType() {
        throw new UnsupportedOperationException();
    }

    protected void handleSuccess(Intent data) {
        throw new UnsupportedOperationException();
    }

    protected void invokeOnComplete(String result) {
        // Requires setOperationCallback to have run first; each subclass shown here calls it in
        // its constructor.
        mOperationCallback.onComplete(result);
    }

    protected void invokeOnError(int errorCode) {
        mOperationCallback.onError(errorCode);
    }

    protected void setOperationCallback(OperationCallback mRequestCallback) {
        this.mOperationCallback = mRequestCallback;
    }

    @Override
    public Operation setRequestCode(int mRequestCode) {
        this.mRequestCode = mRequestCode;
        return this;
    }

    @Override
    public void setResult(int requestCode, int resultCode, Intent data) {
        RpLog.logWarn(TAG, "setResult requestCode: " + requestCode + ", resultCode: " + resultCode + ", IntentData: ");
        dumpIntent(data);

        int errorCode = getErrorCode(data);
        // Both conditions are required. For example, errorCode OK with a resultCode other than
        // RESULT_OK goes to invokeOnError carrying the OK code.
        if (AuthenticatorStatus.OK.getCode() == errorCode && Activity.RESULT_OK == resultCode) {
            handleSuccess(data);
        } else {
            invokeOnError(errorCode);
        }
    }

    AbstractOperation(Activity activity, int uafIntentType, String message, boolean PresentFlag) {
        this(activity, uafIntentType, PresentFlag);
        this.mIntent.putExtra("message", message);
    }

    AbstractOperation(Activity activity, int uafIntentType, String message, int responseCode, boolean PresentFlag) {
        this(activity, uafIntentType, message, PresentFlag);
        // Stored as a short, so values outside -32768..32767 wrap; for example, 70000 becomes
        // 4464.
        this.mIntent.putExtra("responseCode", (short) responseCode);
    }

    AbstractOperation(Activity activity, int uafIntentType, String message, String channelBindings, boolean PresentFlag) {
        this(activity, uafIntentType, message, PresentFlag);
        this.mIntent.putExtra("channelBindings", channelBindings);
    }
}
