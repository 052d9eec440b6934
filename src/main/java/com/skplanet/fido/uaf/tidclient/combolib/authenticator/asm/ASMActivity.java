/*
 * Runs the on-screen side of an authenticator operation. It checks who launched it, passes the
 * launch intent to an ASMPresenter, and places a fingerprint or passcode view in the content
 * layout when asked to through the ActivityHost methods. A caller is accepted only if the package
 * manager knows its package, and the SHA-1 fingerprint of its first signing certificate then
 * becomes the caller id. stageType and stageTitle are shared state: the show methods set them,
 * showMessage routes status updates by stageTitle, and the close button and back key check
 * stageType before cancelling. Outcomes go back to the presenter through setResult2 rather than
 * finishing here.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.FidoStrings;
import com.skplanet.fido.uaf.tidclient.util.LoggingActivity;
import com.skplanet.fido.uaf.tidclient.util.NotificationDialog;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import fido.authenticator.FingerprintAuthenticator2.State;
import fido.authenticator.FingerprintDialogView;
import fido.authenticator.PasscodeKeypadView;
import fido.authenticator.TransactionConfirmDialog;

import uaf.asm.ActivityHost;
import uaf.asm.UiCallback;

import util2.CertificateFingerprint;
import util2.IntentLogger;

import java.security.Signature;

import sk.com.talsavia.R;

public class ASMActivity
        extends LoggingActivity
        implements ActivityHost {
    private static final String TAG = ASMActivity.class.getSimpleName();
    /**
     * Created in onCreate before handleIntent runs, because handleIntent and every later user or
     * lifecycle event call into it.
     */
    private UiCallback presenter;
    private PasscodeKeypadView passCodeView;
    private FingerprintDialogView fingerprintView;
    private View titleBar;
    private RelativeLayout contentLayout;

    /**
     * Also acts as the mode marker: "Fingerprint Authentication" or "passCode Authentication"
     * picks the view that receives showMessage, and null (set by setResult2) makes both
     * showMessage and onPause do nothing.
     */
    private String stageTitle;
    private String fidoType;
    private String nextFidoType;
    private String userName;
    /**
     * Set by showDialog and processSignature; VERITY_REG_FINGERPRINT makes the close button and
     * back key ask for confirmation before cancelling.
     */
    private State stageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
            // ignored: the orientation request may be rejected
        }
        setContentView(R.layout.fido_combo_activity_main);
        

        Intent intent = getIntent();

        // print the Intent info
        IntentLogger.dumpIntentExtras(TAG, intent);

        contentLayout = (RelativeLayout)findViewById(R.id.content);
        fingerprintView = new FingerprintDialogView((ActivityHost) this);
        passCodeView = new PasscodeKeypadView((ActivityHost) this);
        titleBar = findViewById(R.id.titleBar);
        // Stays hidden until showDialog or processSignature adds a view to the content layout.
        titleBar.setVisibility(View.GONE);
        titleBar.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During fingerprint registration the user must confirm the cancel; in any other
                // stage the close button cancels at once with USER_FORCE_CANCEL.
                if (stageType == State.VERITY_REG_FINGERPRINT) {
                    NotificationDialog dialog = new NotificationDialog(ASMActivity.this);
                    dialog.setContentText(FidoStrings.getCancelRegistrationMessage());
                    dialog.setSubmitButton(FidoStrings.getOkText(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setResult2(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
                        }
                    });
                    // A null listener on the dialog's cancel button just dismisses it, so the
                    // current stage keeps running.
                    dialog.setCancelButton(FidoStrings.getCancelText(), null);
                    dialog.show();
                } else {
                    setResult2(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
                }
            }
        });
        presenter = new ASMPresenter(this);

        // These must be read before handleIntent, because the presenter may call getAppId and
        // getFidoType while it handles the request.
        userName = getIntent().getStringExtra("userName");
        fidoType = getIntent().getStringExtra("fidoType");
        nextFidoType = getIntent().getStringExtra("nextFidoType");

        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        // verify if the caller is authenticated.
        final String callerPackage = getCallingPackage();
        final String signHash = getSignatureHash(callerPackage); 
        // A null hash means the calling package could not be looked up, so the request is refused
        // with RESULT_CANCELED and never reaches the presenter.
        if (signHash != null) {
            presenter.startActivity(intent, signHash);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return;
    }

    private String getSignatureHash(String pkgName) {
        PackageManager pm = getPackageManager();
        try {
            android.content.pm.PackageInfo foreignPackageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is used; its SHA-1 fingerprint serves as the
            // caller id for every later command.
            return CertificateFingerprint.sha1Fingerprint( foreignPackageInfo.signatures[0].toByteArray() );
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    /**
     * When cancel is true, presenter.onDestroy runs first, which starts the authenticator's
     * timeout. Setting stageTitle here sends later showMessage calls to the fingerprint view.
     */
    @Override
    public void showDialog(State type, boolean cancel) { 

        if (cancel) {
            presenter.onDestroy();
        }
        stageType = type;
        fingerprintView.setStageType(type);
        contentLayout.addView(fingerprintView);
        stageTitle = "Fingerprint Authentication";
        titleBar.setVisibility(View.VISIBLE);
    } 

    @Override
    public String getFidoType() {
        return fidoType;
    }

    @Override
    public String getOrigin() {
        // Returns "" rather than null when no nextFidoType extra was given.
        return TextUtils.isEmpty(nextFidoType) ? "" : nextFidoType;
    }

    @Override
    public String getAppId() {
        // Gives the userName extra; the presenter uses it to pick a stored record by username and
        // echoes it in the result intent.
        return userName;
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * isStart true goes to presenter.onResult and false to setResultCode, and both reach the
     * authenticator's onVerificationError with that flag. stageTitle is cleared first so
     * showMessage and onPause stop acting on the view that is ending.
     */
    @Override
    public void setResult2(boolean isStart, int code) {
        stageTitle = null;

        if (isStart) {
            presenter.onResult(code);
        } else {
            presenter.setResultCode(code);
        }
    }

    /**
     * The authenticator supplies the Signature; the passcode view holds it, and setSignature later
     * hands it back to the presenter.
     */
    @Override
    public void processSignature(Signature signature, State stageType) {
        this.stageType = stageType;
        stageTitle = "passCode Authentication";
        passCodeView.setStageType(stageType);
        passCodeView.setSignature(signature);
        contentLayout.addView(passCodeView);
        titleBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 returning RESULT_OK continues into startIntent; every other result
        // cancels and finishes.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                startIntent(data);
                return;
            }
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (stageType == State.VERITY_REG_FINGERPRINT) {
            // Confirmation is asked only while a registration view is shown. Confirming calls
            // presenter.onCancel, which cancels authenticator processing, instead of using
            // setResult2 as the close button does.
            if (contentLayout != null && contentLayout.getChildCount() > 0) {
                NotificationDialog dialog = new NotificationDialog(this);
                dialog.setContentText(FidoStrings.getCancelRegistrationMessage());
                dialog.setSubmitButton(FidoStrings.getOkText(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.onCancel();
                    }
                });
                dialog.setCancelButton(FidoStrings.getCancelText(), null);
                dialog.show();
                return ;
            }
        }
        setResult2(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
    }

    @Override
    protected void onPause() {
        super.onPause();
        RpLog.logWarn(TAG, "PAUSE EVENT RECEIVED");
        // Only while a stage is active: presenter.onResume calls the authenticator's
        // onActivityHidden.
        if (!TextUtils.isEmpty(stageTitle)) {
            presenter.onResume();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        RpLog.logWarn(TAG, "RESTART EVENT RECEIVED");
        // presenter.onStart calls the authenticator's onEnrollFinished.
        presenter.onStart();
    }


    @Override
    public void setToken(byte[] token) {
        TransactionConfirmDialog.newInstance(token).show(getFragmentManager(), "Transaction Confirmation");
    }

    @Override
    public void setSignature(Signature signature) {
        // A successful signature resets the stored passcode failure count to 0 before the
        // presenter completes the signing.
        PrefStore.getInstance(getContext()).setPasscodeFailCount(0);
        presenter.onSignature(signature);
    }

    @Override
    public void showMessage(int type, int code, CharSequence text) {
        // With no active stage (stageTitle null), the message is dropped.
        if (TextUtils.equals(stageTitle, "Fingerprint Authentication")) {
            fingerprintView.handleStatus(type, code, String.valueOf(text));
        } else if (TextUtils.equals(stageTitle, "passCode Authentication")) {
            passCodeView.onAuthResult(type, code, String.valueOf(text));
        }
    }

    @Override
    public void startIntent(Intent data) {
        IntentLogger.dumpIntentExtras(TAG, data);
        // Only intents carrying AuthCommandResponse are forwarded; others leave the activity open.
        // The AuthenticatorIndex extra arrives in sendMessage as its fidoType argument, and
        // ASMRequest carries the original request JSON so it can be replayed.
        if (data.hasExtra("AuthCommandResponse")) {
            String authResp = data.getStringExtra("AuthCommandResponse");
            String appId = data.getStringExtra("AppID");
            String callerId = data.getStringExtra("CallerID");
            String fidoType = data.getStringExtra("AuthenticatorIndex");
            String request = data.getStringExtra("ASMRequest");
            presenter.sendMessage(authResp, appId, callerId, fidoType, request);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
