/*
 * Shows the fingerprint prompt inside a RelativeLayout and turns user input and scan results into
 * calls on an ActivityHost. Constructors chain down to the three-argument form, which inflates the
 * layout and wires the listeners; the ActivityHost constructor then stores the host, which those
 * listeners read when they fire. Scan results arrive through handleStatus as a numeric code and
 * are shown in one status line, either as a lasting warning or as a flash that posts
 * clearStatusTask after 1600 ms. setStageType switches the back key and cancel link between
 * registration and sign behaviour.
 */
package fido.authenticator;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.FidoStrings;
import com.skplanet.fido.uaf.tidclient.util.NotificationDialog;

import uaf.asm.ActivityHost;

import sk.com.talsavia.R;

public class FingerprintDialogView extends RelativeLayout {

    private RelativeLayout container;
    private TextView cancelButton, statusText;
    private ImageView icon;

    /**
     * Only the ActivityHost constructor assigns this, after setupViews has run, so a view built
     * from a bare Context has no host for its listeners or handleStatus.
     */
    private ActivityHost host;

    /**
     * Posted by the flash methods; each status method removes it first, so an older pending post
     * cannot act after a newer message.
     */
    private Runnable clearStatusTask = new Runnable() {
        @Override
        public void run() {
        }

    };

    /**
     * True only after setStageType received the registration verify stage; it makes the back key
     * ask for confirmation first.
     */
    private boolean registrationMode;

    public FingerprintDialogView(ActivityHost host) {
        // Chaining runs setupViews before host is set, which works because the listeners read host
        // only when an event arrives.
        this(host.getContext());
        this.host = host;
    }

    private void setupViews() {
        container = (RelativeLayout)LayoutInflater.from(getContext())
                .inflate(R.layout.fido_combo_fingerprint_dialog_container, null);
        addView(container);

        TextView title = (TextView)container.findViewById(R.id.fido_combo_fingerprint_title);
        title.setText(FidoStrings.getFingerprintScanMessage());

        cancelButton = (TextView)container.findViewById(R.id.fido_combo_cancel_button);
        cancelButton.setText(FidoStrings.getSimplePasswordAuthText());
        // Looks the same button up again from this view, which finds it because the container is
        // already a child.
        cancelButton = (TextView) findViewById(R.id.fido_combo_cancel_button);

        cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel link reports USER_CANCELLED with false as the first argument, unlike
                // the back key, which passes true with USER_FORCE_CANCEL.
                host.setResult2(false, AuthenticatorStatus.USER_CANCELLED.getCode());
            }
        });

        icon = (ImageView)findViewById(R.id.fido_combo_fingerprint_icon);
        statusText = (TextView)findViewById(R.id.fido_combo_fingerprint_status);

        // The view must be focusable in touch mode for the key listener below to receive the back
        // key.
        setFocusableInTouchMode(true);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP makes one press report once rather than on both down
                // and up; returning true consumes the event so it is not handled further.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (registrationMode) {

                        final NotificationDialog dialog = new NotificationDialog(host.getActivity());
                        dialog.setContentText(FidoStrings.getCancelRegistrationMessage());
                        dialog.setSubmitButton(FidoStrings.getOkText(), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                host.setResult2(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
                            }
                        });
                        // Cancel has no listener, so choosing it sends no result to the host.
                        dialog.setCancelButton(FidoStrings.getCancelText(), null);
                        dialog.show();

                    } else {
                        host.setResult2(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public FingerprintDialogView(Context context) {
        this(context, null);
    }

    public FingerprintDialogView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FingerprintDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupViews();
    }

    /**
     * Unlike the flash variants, this cancels any pending clear and posts none, so the text stays
     * until the next status call.
     */
    public void showWarning(CharSequence text) {
        statusText.setText(text);
        statusText.setTextColor(androidx.core.content.ContextCompat.getColor(statusText.getContext(), R.color.fido_combo_warning_color));
        statusText.removeCallbacks(clearStatusTask);
    }

    /**
     * Codes: 0 restarts the icon animation and clears the text, 1 flashes the built-in
     * not-recognized string, 2 flashes message, 3 shows it as a lasting warning, and 4 opens the
     * lockout dialog; any other code changes nothing.
     */
    public void handleStatus(int resetCode, int failureCount, String message) {
        switch (resetCode) {
            case 2:
                showFlashFailure(message);
                break;
            case 3:
                showWarning(message);
                break;
            case 4:
                // No dialog is opened on an activity that is already finishing, and the warning
                // text is then skipped as well.
                if (host.getActivity().isFinishing()) {
                    return;
                }
                final NotificationDialog dialog = new NotificationDialog(host.getActivity());
                dialog.setContentText(FidoStrings.getTrialExceededMessage());
                dialog.setSubmitButton(FidoStrings.getOkText(), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The lockout result reaches the host only when OK is tapped.
                        host.setResult2(false, AuthenticatorStatus.USER_LOCKOUT.getCode());
                    }
                });
                dialog.show();
                // The message also stays on the status line as a lasting warning.
                showWarning(message);
                break;
            case 1:
                showFlashWarning(host.getContext().getString(R.string.fido_combo_fingerprint_not_recognized));
                break;
            case 0:
                resetStatus();
                break;
        }
    }

    public void resetStatus() {
        startIconAnimation();
        statusText.setText("");
        statusText.removeCallbacks(clearStatusTask);
    }

    public void showFlashWarning(CharSequence text) {
        statusText.setText(text);
        statusText.setTextColor(androidx.core.content.ContextCompat.getColor(statusText.getContext(), R.color.fido_combo_warning_color));
        statusText.removeCallbacks(clearStatusTask);
        statusText.postDelayed(clearStatusTask, 1600);
    }

    public void startIconAnimation() {
        // Below API 23 the icon stays still; from 23 on, the icon's drawable must be an
        // AnimationDrawable or this cast throws.
        if (Build.VERSION.SDK_INT >= 23) {
            AnimationDrawable drawable = (AnimationDrawable)icon.getDrawable();
            drawable.start();
        }
    }

    /**
     * Same steps as showFlashWarning: warning colour and a clear posted after 1600 ms.
     */
    public void showFlashFailure(CharSequence text) {
        statusText.setText(text);
        statusText.setTextColor(androidx.core.content.ContextCompat.getColor(statusText.getContext(), R.color.fido_combo_warning_color));
        statusText.removeCallbacks(clearStatusTask);
        statusText.postDelayed(clearStatusTask, 1600);
    }

    /**
     * Any stage other than the two verify stages leaves registrationMode and the button as they
     * were.
     */
    public void setStageType(FingerprintAuthenticator2.State stage) {
        if (stage == FingerprintAuthenticator2.State.VERITY_REG_FINGERPRINT) {
            registrationMode = true;
            cancelButton.setVisibility(View.INVISIBLE);
        } else if (stage == FingerprintAuthenticator2.State.VERITY_SIGN_FINGERPRINT) {
            registrationMode = false;

            // The cancel link shows only when the host origin equals the PIN type name ignoring
            // case, and an empty or null origin hides it. Example: origin "Pin" lowercases to
            // "pin", which matches "PIN" lowercased.
            if (!TextUtils.isEmpty(host.getOrigin()) && TextUtils.equals(host.getOrigin().toLowerCase(), RpClient.FidoType.PIN.name().toLowerCase())) {
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.INVISIBLE);
            }
        }
    }
}
