/*
 * Dialog with yes and no buttons that reports the choice to an optional listener and then closes
 * itself. The listener is read at click time, so setListener may be called any time before a tap.
 * Without a listener, either button only dismisses the dialog.
 */
package sk.com.talsavia;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ConfirmDialog extends Dialog {
	private ConfirmListener listener;
	
	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain yesButton and noButton; otherwise the lookups below return null
		// and attaching the click listeners throws.
		setContentView(R.layout.pupsh_agree_dialog_confirm);
		
		Button yesButton = (Button)findViewById(R.id.yesButton);
		Button noButton = (Button)findViewById(R.id.noButton);
		
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onConfirm();
				}
				ConfirmDialog.this.dismiss();
				
			}
		});
		
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel();
				}
				ConfirmDialog.this.dismiss();
			}
		});
	}
}
