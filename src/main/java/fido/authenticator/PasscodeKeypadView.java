/*
 * Shows a six-digit passcode keypad whose ten digit buttons get a freshly shuffled order each time
 * the pad is arranged, and turns a completed entry into a registration or a check. Each tap
 * appends the digit held in the button's tag to input. At six digits the entry is hashed with
 * Encoding.sha256Base64 and either saved through PasscodePrefs or compared with the saved hash,
 * depending on the stage given to setStageType. A match hands the Signature from setSignature to
 * the host, while a mismatch raises a fail count kept in PrefStore, which ends in a reset dialog
 * once it passes 4. Six slot views show the newest digit as text and the earlier ones as icons.
 */
package fido.authenticator;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.FidoStrings;
import com.skplanet.fido.uaf.tidclient.util.NotificationDialog;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;

import app.base.Encoding;
import app.base.PasscodePrefs;
import uaf.asm.ActivityHost;

import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sk.com.talsavia.R;

public class PasscodeKeypadView extends RelativeLayout implements View.OnClickListener {
    /**
     * Digits typed so far as plain characters; onClick stops appending once it holds six.
     */
    private String input = "";
    private View keypadView;
    private TextView errorText;
    /**
     * Passed to the host unchanged on a successful entry, and null unless setSignature was called
     * first.
     */
    private Signature signature = null;

    private ActivityHost host;
    /**
     * Decides what a six-digit entry does; any value other than the two passcode stages only
     * updates the display.
     */
    private FingerprintAuthenticator2.State stage;

    /**
     * Holds each digit once. Arrays.asList gives a fixed-size list, which Collections.shuffle can
     * still reorder because it only swaps elements in place.
     */
    private List<String> shuffledKeys = Arrays.asList("3", "1", "2", "6", "9", "7", "8", "0", "5", "4");

    public PasscodeKeypadView(ActivityHost host) {
        // setupKeypad has already run through the chained constructor, and host is set only here,
        // so a view built from a bare Context has none for onClick or onAuthResult.
        this(host.getContext());
        this.host = host;
    }

    public PasscodeKeypadView(Context context) {
        this(context, null);
    }

    public PasscodeKeypadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasscodeKeypadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupKeypad();
    }

    private void setupKeypad() {
        keypadView = LayoutInflater.from(getContext())
                .inflate(R.layout.fido_combo_pass_code_dialog_container, null);

        addView(keypadView);


        TextView userGuideMessageTxt = (TextView) keypadView.findViewById(R.id.userGuideMessage);
        userGuideMessageTxt.setText(FidoStrings.getNewFidoPasswordMessage());

        errorText = (TextView) keypadView.findViewById(R.id.errorDescription);

        // All ten digit buttons share this view's onClick, which reads the digit from each
        // button's tag, not from its id.
        keypadView.findViewById(R.id.keyPad0).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad1).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad2).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad3).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad4).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad5).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad6).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad7).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad8).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad9).setOnClickListener(this);

        View reShuffle = keypadView.findViewById(R.id.reArrangement);
        reShuffle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setRandomKeyPad(keypadView);
            }
        });

        View delKey = keypadView.findViewById(R.id.delete);
        delKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete clears any error and drops the last digit; refreshPasswordDisplay then
                // turns every slot into an icon, so the newest digit is no longer shown as text.
                setErrorDescription("");
                if (input.length() > 0) {
                    input = input.substring(0, input.length()-1);
                    refreshPasswordDisplay();
                }
            }
        });

        // The first arrangement sets every tag before any tap can arrive.
        setRandomKeyPad(keypadView);
    }

    private void setImageEnabled(ImageView view, boolean enabled) {
        if (view == null) return;
        view.setEnabled(enabled);
    }

    /**
     * Read fresh from PrefStore on each call, so it reflects a write made just before in onClick.
     */
    private int getFailCount() {
        return PrefStore.getInstance(getContext()).getPasscodeFailCount();
    }

    private void refreshPasswordDisplay() {
        // Resets all six slots to icons. Icon i is enabled while i is at or past the input length,
        // so with two digits typed, slots 0 and 1 are disabled and slots 2 to 5 enabled.
        for (int passwordIndex = 0; passwordIndex < 6; passwordIndex++) {
            int passwordTxtId = getResources().getIdentifier("passwordTxt" + (passwordIndex + 1), "id", getContext().getPackageName());
            int passwordIconID = getResources().getIdentifier("password" + (passwordIndex + 1), "id", getContext().getPackageName());

            findViewById(passwordTxtId).setVisibility(GONE);
            findViewById(passwordIconID).setVisibility(VISIBLE);
            boolean enabled = passwordIndex >= input.length();
            setImageEnabled((ImageView)findViewById(passwordIconID), enabled);
        }
    }

    /**
     * Button keyPadN gets the Nth shuffled digit as its tag and, if it is an ImageView, the
     * drawable keypad_num_<digit>. Example: a list starting with "7" tags keyPad0 with "7" and
     * shows keypad_num_7, so a tap on it appends 7.
     */
    private void setRandomKeyPad(View view) {
        Collections.shuffle(shuffledKeys);

        for (int index = 0; index < shuffledKeys.size(); index++) {
            int passwordKeyPadId = getResources().getIdentifier("keyPad" + index, "id", getContext().getPackageName());
            (view.findViewById(passwordKeyPadId)).setTag(shuffledKeys.get(index));

            if (view.findViewById(passwordKeyPadId) instanceof ImageView) {
                int resID = getResources().getIdentifier("keypad_num_" + shuffledKeys.get(index), "drawable", getContext().getPackageName());
                ((ImageView) view.findViewById(passwordKeyPadId)).setImageResource(resID);
            }
        }
    }

    /**
     * Puts codes 1 to 4 on the error line, with code 1 using the built-in not-recognized string;
     * any other code, 0 included, leaves the line unchanged.
     */
    public void onAuthResult(int resetCode, int failureCount, String message) {
        switch (resetCode) {
            case 1:
                setErrorDescription(host.getContext().getString(R.string.fido_combo_fingerprint_not_recognized));
                break;
            case 2:
                setErrorDescription(message);
                break;
            case 3:
                setErrorDescription(message);
                break;
            case 4:
                setErrorDescription(message);
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Only ImageView taps count, and a tag that is not a String is ignored.
        if (v instanceof ImageView) {
            if (v.getTag() != null && !(v.getTag() instanceof String)) {
                return;
            }
            String number = (String) v.getTag();
            // At six digits further taps are ignored; after a match or the lockout dialog, input
            // is not cleared, so the pad stays full.
            if (input.length() < 6) {
                input += number;

                setErrorDescription("");

                if (input.length() == 6) {
                    // Only the hash is saved or compared, never the digits themselves.
                    String passcode = Encoding.sha256Base64(input);
                    if (stage == FingerprintAuthenticator2.State.VERITY_REG_PASSCODE) {
                        PasscodePrefs.getInstance(host.getContext()).savePasscode(passcode);
                        // Registration accepts any six digits without a second entry and passes
                        // the held signature on.
                        host.setSignature(signature);
                    } else if (stage == FingerprintAuthenticator2.State.VERITY_SIGN_PASSCODE) {
                        if (TextUtils.equals(passcode, PasscodePrefs.getInstance(host.getContext()).getPasscode())) {
                            host.setSignature(signature);
                        } else {
                            // The count is written before it is read back, so the check below sees
                            // the new value; this view only ever increments it.
                            PrefStore.getInstance(getContext()).setPasscodeFailCount(getFailCount() + 1);

                            // after 5 failed attempts
                            if (getFailCount() > 4) {
                                // Example: with a stored count of 4, one more mismatch writes 5,
                                // and 5 > 4 opens this dialog, which is set non-cancelable by back
                                // and by outside touch so OK is the way on.
                                final NotificationDialog dialog = new NotificationDialog(host.getActivity());
                                dialog.setTitleText(FidoStrings.getPasswordTrialExceededMessage());
                                dialog.setContentText(FidoStrings.getFidoResetMessage());
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setSubmitButton(FidoStrings.getOkText(), new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        host.setResult2(true, AuthenticatorStatus.PIN_FAILURE_COUNT.getCode());
                                    }
                                });
                                dialog.show();
                            } else {
                                // Below the limit the entry is discarded and the pad reshuffled,
                                // then the mismatch message shows the new count.
                                input = "";
                                setRandomKeyPad(keypadView);
                                setErrorDescription(FidoStrings.getPasswordMismatchMessage(getFailCount()));
                            }
                        }
                    }
                }

                // Runs after every accepted tap, the sixth included; after a mismatch, input is
                // empty, so the loop below marks no slot.
                refreshPasswordDisplay();
                // 입력될 때마다 해당 번호를 표시하는 로직
                for (int passwordIndex = 0; passwordIndex < input.length(); passwordIndex++) {
                    int passwordTxtId = getResources().getIdentifier("passwordTxt" + (passwordIndex + 1), "id", getContext().getPackageName());
                    int passwordIconID = getResources().getIdentifier("password" + (passwordIndex + 1), "id", getContext().getPackageName());
                    // 가장 최근에 입력된 번호만 표시
                    if (passwordIndex == input.length() - 1) {
                        findViewById(passwordTxtId).setVisibility(VISIBLE);
                        findViewById(passwordIconID).setVisibility(GONE);
                        ((TextView) findViewById(passwordTxtId)).setText(input.substring(input.length() - 1));
                    } else {
                        findViewById(passwordTxtId).setVisibility(GONE);
                        findViewById(passwordIconID).setVisibility(VISIBLE);
                    }
                }
            }

        }
    }


    public void setErrorDescription(String text) {
        errorText.setText(text);
    }

    public void setSignature(Signature sig) {
        this.signature = sig;
    }

    /**
     * Only stores the stage, which is read when the sixth digit arrives, so it must be set before
     * then.
     */
    public void setStageType(FingerprintAuthenticator2.State stage) {
        this.stage = stage;
        if (this.stage == FingerprintAuthenticator2.State.VERITY_REG_PASSCODE) {

        } else if (this.stage == FingerprintAuthenticator2.State.VERITY_SIGN_PASSCODE) {

        }
    }
}
