/*
 * Handles the confirm button of the fingerprint-login offer made after a password login. When a
 * fingerprint can be used, it saves the login for fingerprint use and tells the page. Otherwise it
 * shows a prompt that leads to the security settings. Both buttons of that prompt reach this
 * listener's activity, id and password through the two listener classes.
 */
package sk.com.talsavia;

import android.app.AlertDialog;
import android.content.DialogInterface;

import common.auth.device.biometric.FacetUtils;

class FingerprintDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final FacetUtils fingerprint;
    final String userId;
    final String password;

    FingerprintDialogListener(MainActivity activity, FacetUtils fingerprint, String userId, String password) {
        super();
        this.activity = activity;
        this.fingerprint = fingerprint;
        this.userId = userId;
        this.password = password;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 지문을 사용할 수 없으면 보안 설정으로 안내
        if(!fingerprint.isAvailable()) {
            // The prompt cannot be cancelled, so one of its two buttons must answer, and each of
            // them leaves fingerprint login off.
            AlertDialog alert = new AlertDialog.Builder(activity.appContext)
                    .setTitle(R.string.fingerprint_login_setting)
                    .setMessage(R.string.fingerprint_login_setting_message2)
                    .setPositiveButton(activity.getString(R.string.cancel), new FingerprintCancelListener(this))
                    .setNegativeButton(activity.getString(R.string.confirm), new FingerprintOpenSettingsListener(this))
                    .setCancelable(false)
                    .create();
            alert.show();
        } else {
            // This stores the id and the password encrypted by AesHelper with the id, then sends Y
            // to the page's setBiometricsLoginStatus.
            activity.saveFingerprintCredentials(userId, password, true, true);
        }
        return;

    }
}
