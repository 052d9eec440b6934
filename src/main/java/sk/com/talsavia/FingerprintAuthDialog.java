/*
 * Runs a fingerprint scan only while the dialog is resumed, using the crypto object and stage set
 * before it is shown. When the scan succeeds, it passes the unlocked crypto object to the host
 * activity and then dismisses itself. SettingActivity receives it as an enrolment, and
 * MainActivity receives it together with the stage. Any error, or the cancel button, dismisses the
 * dialog without telling the host. onPause cancels the running scan, and the next onResume starts
 * a new one with a fresh signal.
 */
package sk.com.talsavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * Asks for a fingerprint while it is shown. On success it hands the unlocked crypto object to the
 * screen that opened it: the settings screen (enrolment) or MainActivity (login and pay).
 */
public class FingerprintAuthDialog extends DialogFragment {
    public enum Stage {
        /** Turning fingerprint login on in the settings. */
        NEW_FINGERPRINT_ENROLLED,
        /** Fingerprint login on the page. */
        LOGIN,
        /** Fingerprint payment on the page. */
        PAY
    }

    private FingerprintManagerCompat.CryptoObject cryptoObject;
    /**
     * The stage is passed on only to MainActivity; the settings path ignores it, so this default
     * matters only there.
     */
    private Stage stage = Stage.NEW_FINGERPRINT_ENROLLED;
    /**
     * A new signal is made on each resume and dropped on pause, so each visible period has its own
     * scan.
     */
    private CancellationSignal cancellationSignal;

    public void setCryptoObject(FingerprintManagerCompat.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fingerprint_dialog_title)
                .setMessage(R.string.fingerprint_dialog_message)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dismiss sends no result to the host, so a waiting page gets no
                        // answer from this path.
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        cancellationSignal = new CancellationSignal();
        FingerprintManagerCompat.from(getActivity()).authenticate(cryptoObject, 0, cancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        Activity activity = getActivity();
                        // A host that is neither of these two activities receives nothing, but the
                        // dialog is still dismissed.
                        if (activity instanceof SettingActivity) {
                            ((SettingActivity) activity).onFingerprintEnrolled(true, cryptoObject);
                        } else if (activity instanceof MainActivity) {
                            ((MainActivity) activity).onFingerprintAuthenticated(stage, cryptoObject);
                        }
                        dismiss();
                    }

                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // Errors are not passed to the host.
                        dismiss();
                    }
                }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
