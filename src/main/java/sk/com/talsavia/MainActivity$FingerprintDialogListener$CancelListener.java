package sk.com.talsavia;

import android.content.DialogInterface;

class MainActivity$FingerprintDialogListener$CancelListener implements DialogInterface.OnClickListener {
    final MainActivity$FingerprintDialogListener this$1;

    MainActivity$FingerprintDialogListener$CancelListener(MainActivity$FingerprintDialogListener listener) {
        super();
        this.this$1 = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.this$1.activity.saveFingerprintCredentials(this.this$1.userId, this.this$1.password, false, false);
    }
}
