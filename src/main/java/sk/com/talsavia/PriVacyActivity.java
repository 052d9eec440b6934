/*
 * Consent screen that finishes with a result. The user must tick the policy box and may tick the
 * push box; the agree button then stores both choices, sends a config request and calls
 * NetworkUtil.initDevice. It finishes with RESULT_OK and kind 101, while the end button finishes
 * with kind 102. One click listener serves every button and label by switching on the view id, and
 * it relies on context and the two checkboxes set in onCreate.
 */
package sk.com.talsavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.tms.sdk.api.request.SetConfigRequest;
import com.tms.sdk.core.ApiClient;
import com.tms.sdk.popup.SdkSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import sk.com.talsavia.Api.NetworkUtil;

public class PriVacyActivity extends Activity{

	private CheckBox policyCheck, pushCheck;
	/**
	 * Set to this activity in onCreate; the click handler uses it for requests, toasts and
	 * dialogs.
	 */
	private Context context = null;
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
			switch (v.getId()) {
			case R.id.privacy_popup_end_btn:
				Intent endPopup = new Intent();
				endPopup.putExtra("kind", 102);
				PriVacyActivity.this.setResult(RESULT_OK, endPopup);
				PriVacyActivity.this.finish();
				break;
			case R.id.privacy_popup_all_text:
				// Opens the full policy in an external viewer, and this screen stays open
				// underneath.
				Intent agreeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerUrls.getBaseUrl()+"/common/policy/4"));

				PriVacyActivity.this.startActivity(agreeIntent);
				
				break;
			case R.id.privacy_popup_check_text1:
				// Tapping a checkbox's label flips that box, so the label and the box act alike.
				policyCheck.setChecked(!policyCheck.isChecked());
				break;
			case R.id.privacy_popup_check_text2:
				pushCheck.setChecked(!pushCheck.isChecked());
				break;
			case R.id.privacy_popup_agree:
				
				SharedPreferences pref = getSharedPreferences("B-Shopping_Prefs", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				
				// The push token is read through MainActivity.instance, so that activity must
				// exist before agree is tapped.
				String tempGcmToken = SdkSettings.getRegistrationId(MainActivity.instance);
				
				if (policyCheck.isChecked()) {
					String yesDate;
					// commit writes synchronously, so each preference is saved as soon as it is
					// put.
					editor.putBoolean("checkPrivacyPolicy", true);
					editor.commit();
					Intent agreeYesIntent = new Intent();
					if (pushCheck.isChecked()) {
						editor.putBoolean("GCMToken", true);
						editor.commit();
						// Of the three config flags, only the second follows the push box (Y here,
						// N in the other branch). The empty callback means the response is
						// ignored.
						new SetConfigRequest(context).setConfig("Y", "Y", "N", new ApiClient.ApiCallback() {
				            @Override
				            public void onResult(String data, JSONObject json) {
				            }
				        });
						yesDate = formatter.format(new Date());
						
						// The push_agree strings are formatted with the app name first and then
						// the current date.
						Toast.makeText(context, String.format(getString(R.string.push_agree_yes), getString(R.string.app_name),yesDate) , Toast.LENGTH_SHORT).show();
						
						agreeYesIntent.putExtra("kind", 101);
						
						
						// initDevice gets the same token in both branches, with only the push flag
						// differing. Both branches return kind 101, so the result code alone does
						// not show the push choice.
						NetworkUtil.initDevice(tempGcmToken, true, null, context);
						
					} else {
						new SetConfigRequest(context).setConfig("Y", "N", "N", new ApiClient.ApiCallback() {
				            @Override
				            public void onResult(String data, JSONObject json) {
				            }
				        });
						editor.putBoolean("GCMToken", false);
						editor.commit();

						
						String noDate;
						noDate = formatter.format(new Date());
	
						Toast.makeText(context, String.format(getString(R.string.push_agree_no), getString(R.string.app_name),noDate) , Toast.LENGTH_SHORT).show();
						agreeYesIntent.putExtra("kind", 101);
						
						NetworkUtil.initDevice(tempGcmToken, false, null, context);
					}
					PriVacyActivity.this.setResult(RESULT_OK, agreeYesIntent);
					
					PriVacyActivity.this.finish();
				} else {
					// Without policy consent nothing is saved or sent; the alert's only button
					// just closes it and the screen stays open.
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setTitle("")
					.setMessage(R.string.privacy_policy_alert_message)
					.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					})					
					.setCancelable(false)
					.create().show();
				}
				break;
			default:
				break;
			}
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);
		context = this;


		TextView title = (TextView)findViewById(R.id.privacy_popup_title);
		title.setPaintFlags(title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

		Button allText = (Button)findViewById(R.id.privacy_popup_all_text);
		allText.setPaintFlags(allText.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		allText.setOnClickListener(clickListener);


		Button endBtn = (Button)findViewById(R.id.privacy_popup_end_btn);
		endBtn.setPaintFlags(endBtn.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		endBtn.setOnClickListener(clickListener);

		Button agree = (Button)findViewById(R.id.privacy_popup_agree);
		agree.setPaintFlags(agree.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		agree.setOnClickListener(clickListener);
		policyCheck = (CheckBox)findViewById(R.id.privacy_popup_check1);
		pushCheck = (CheckBox)findViewById(R.id.privacy_popup_check2);

		title.setIncludeFontPadding(false);

		View clickText1 = findViewById(R.id.privacy_popup_check_text1);
		clickText1.setOnClickListener(clickListener);		

		View clickText2 = findViewById(R.id.privacy_popup_check_text2);
		clickText2.setOnClickListener(clickListener);	

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For key-down events, back returns false and every other key returns true, and
		// super.onKeyDown runs for neither.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return false;
			default:
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
