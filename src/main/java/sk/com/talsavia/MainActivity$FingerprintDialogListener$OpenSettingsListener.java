package sk.com.talsavia;

import android.content.DialogInterface;
import android.content.Intent;

class MainActivity$FingerprintDialogListener$OpenSettingsListener implements DialogInterface.OnClickListener {
    final MainActivity$FingerprintDialogListener this$1;

    MainActivity$FingerprintDialogListener$OpenSettingsListener(MainActivity$FingerprintDialogListener listener) {
        super();
        this.this$1 = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
        this.this$1.activity.startActivity(intent);
        this.this$1.activity.saveFingerprintCredentials(this.this$1.userId, this.this$1.password, false, false);
    }
}
