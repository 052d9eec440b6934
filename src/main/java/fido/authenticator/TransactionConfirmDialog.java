/*
 * Shows transaction content as an image in a dialog fragment and lets the user confirm or cancel
 * it. newInstance stores the bytes in the fragment arguments, onCreate reads them back, and
 * onCreateView decodes them into the image view. Confirm asks the host activity to show the
 * fingerprint step. Cancel or back sets a flag that onDismiss turns into a USER_CANCELLED result.
 */
package fido.authenticator;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;

import sk.com.talsavia.R;
import uaf.asm.ActivityHost;

public class TransactionConfirmDialog extends DialogFragment {
	private ImageView contentView;
	private Button confirmButton;

	/**
	 * Set only by the cancel button and the back key, so the dismiss that follows confirm reports
	 * nothing to the host.
	 */
	private boolean cancelled;

	private byte[] content;

	public static TransactionConfirmDialog newInstance(byte[] content) {
		TransactionConfirmDialog dialog = new TransactionConfirmDialog();

		Bundle bundle = new Bundle();
		// Kept in the arguments rather than a field so the bytes come back when the fragment is
		// recreated.
		bundle.putByteArray("content", content);
		
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		content = getArguments().getByteArray("content");
		// A retained instance keeps the fragment, and with it the cancelled flag, across
		// configuration changes.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fido_combo_transaction_confirmation_dialog_container, container, false);
		
		this.contentView = (ImageView) view.findViewById(R.id.fido_combo_tc_content);
		this.confirmButton = (Button) view.findViewById(R.id.fido_combo_tc_confirm_button);

		Button cancelButton = (Button) view.findViewById(R.id.fido_combo_tc_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                cancelled = true;
				dismiss();
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// shown content confirmed: verify the user with the signature kept for it
				((ActivityHost) getActivity()).showDialog(FingerprintAuthenticator2.State.VERIFY_TC_FINGERPRINT, true);
				dismiss();
			}
		});

		// content must be non-null; bytes that BitmapFactory cannot decode give a null bitmap,
		// which leaves the image empty.
		Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
		contentView.setImageBitmap(bitmap);
		
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Matches the back key on any action, down or up, and each one sets cancelled and
				// dismisses.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					cancelled = true;
					dismiss();
					return true;
				} else {
					return false;
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// getActivity() is null once the fragment is detached, and then the cancel result is not
		// delivered.
		if (cancelled && getActivity() != null) {
			((ActivityHost) getActivity()).setResult2(false, AuthenticatorStatus.USER_CANCELLED.getCode());
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Stretches the dialog window to full width with height fitting its content; this is done
		// in onStart, when the dialog's window exists.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
