/*
 * Handles the button labelled confirm: it opens the system security settings. At the same time it
 * turns fingerprint login off, without telling the page, so nothing is saved for the login now.
 */
package sk.com.talsavia;

import android.content.DialogInterface;
import android.content.Intent;

class FingerprintOpenSettingsListener implements DialogInterface.OnClickListener {
    final FingerprintDialogListener listener;

    FingerprintOpenSettingsListener(FingerprintDialogListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
        this.listener.activity.startActivity(intent);
        this.listener.activity.saveFingerprintCredentials(this.listener.userId, this.listener.password, false, false);
    }
}
