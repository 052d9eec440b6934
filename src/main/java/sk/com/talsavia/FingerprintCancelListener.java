/*
 * Handles the button labelled cancel on the security-settings prompt. It turns fingerprint login
 * off and removes the stored id and key, without telling the page.
 */
package sk.com.talsavia;

import android.content.DialogInterface;

class FingerprintCancelListener implements DialogInterface.OnClickListener {
    final FingerprintDialogListener listener;

    FingerprintCancelListener(FingerprintDialogListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.activity.saveFingerprintCredentials(this.listener.userId, this.listener.password, false, false);
    }
}
