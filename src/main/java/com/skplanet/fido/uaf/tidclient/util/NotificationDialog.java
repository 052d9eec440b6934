/*
 * Builds a full-width, title-less dialog from R.layout.dialog_notification inside the constructor;
 * callers then set the title, content and up to two buttons before showing it. A button is made
 * visible only when its setter runs. Both buttons dismiss the dialog before they run the caller's
 * listener.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import sk.com.talsavia.R;

public class NotificationDialog extends Dialog {

	private TextView titleView;
	private TextView contentView;
	private TextView submitView;
	private TextView cancelView;	     

	public NotificationDialog(Context context) {
		// Theme 0 lets Dialog fall back to the default dialog theme.
		this(context, 0);

	}

	private void initViews(){
		// requestFeature must run before setContentView, otherwise the window throws, so this step
		// comes first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.dialog_notification);
		
		WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
		// Stretches the window to the full screen width.
		lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lpWindow);
		
		titleView = (TextView)findViewById(R.id.dialogTitle);
		contentView = (TextView)findViewById(R.id.dialogContent);
		submitView = (TextView)findViewById(R.id.submit);	
		cancelView = (TextView)findViewById(R.id.cancel);	
		
	}
	
	public void setContentText(String title) {
		if(contentView !=null){
			contentView.setText(title);
		}
	}

	public void setCancelButton(String btnText, final View.OnClickListener clickListener) {
		if(cancelView !=null){
			cancelView.setVisibility(View.VISIBLE);
			cancelView.setText(btnText);
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is already dismissed when the listener runs, and a null listener
					// just closes the dialog.
					NotificationDialog.this.dismiss();
					if(clickListener!=null){
						clickListener.onClick(v);
					}
				}
			});
		}
	}

	public void setTitleText(String title) {
		if(titleView !=null){
			titleView.setVisibility(View.VISIBLE);
			// Showing a title hides the emptyView placeholder, so the layout shows one or the
			// other.
			findViewById(R.id.emptyView).setVisibility(View.GONE);
			titleView.setText(title);
		}
	}

	public void setSubmitButton(String btnText, final View.OnClickListener clickListener) {
		if(submitView !=null){
			submitView.setVisibility(View.VISIBLE);
			submitView.setText(btnText);
			submitView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NotificationDialog.this.dismiss();
					if(clickListener!=null){
						clickListener.onClick(v);
					}
				}
			});
		}
	}

	public NotificationDialog(Context context, int theme) {
		super(context, theme);
		initViews();
	}
}
