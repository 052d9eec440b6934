/*
 * Shows a modal loading indicator: a LinearLayout that owns a Dialog built from the
 * ssolib_layout_loading layout, which callers show, dismiss and watch for cancellation. Each
 * method silently ignores failures and a null dialog, so calls never throw and do nothing when
 * setup failed or no context was given.
 */
package app.security;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import sk.com.talsavia.R;

public class LoadingView extends LinearLayout {
    Dialog dialog;

    public LoadingView(Context context) {
        super(context);
        if (context != null) {
            try {
                // Flag 2 is FLAG_DIM_BEHIND, which makes dimAmount 0.7 darken the screen behind;
                // ColorDrawable(0) is fully transparent. If any step throws, dialog may remain
                // null or only partly configured.
                this.dialog = new Dialog(context, R.style.Dialog);
                this.dialog.getWindow().addFlags(2);
                this.dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.ssolib_layout_loading, null));
                this.dialog.setCanceledOnTouchOutside(false);
                this.dialog.getWindow().getAttributes().dimAmount = 0.7F;
                this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                // A back press cancels and reaches the listener set in setOnCancelListener;
                // outside touches do not.
                this.dialog.setCancelable(true);
            } catch (Exception exception) {
            }
        } else {
            this.dialog = null;
        }
    }

    public void show() {
        try {
            if ((this.dialog != null) && (!this.dialog.isShowing())) {
                // Resets the transparent background because showWithColor may have left a colored
                // one.
                this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                this.dialog.show();
            }
            return;
        } catch (Exception exception) {
        }
    }

    public void showWithColor(int color) {
        try {
            if ((this.dialog != null) && (!this.dialog.isShowing())) {
                this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
                this.dialog.show();
            }
            return;
        } catch (Exception exception) {
        }
    }

    public void dismiss() {
        try {
            if ((this.dialog != null) && (this.dialog.isShowing())) {
                this.dialog.dismiss();
            }
            return;
        } catch (Exception exception) {
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        try {
            if (this.dialog != null) {
                this.dialog.setOnCancelListener(listener);
            }
            return;
        } catch (Exception exception) {
        }
    }
}
