/*
 * Turns a push broadcast into a launch of MainActivity that carries a URL both as the pURL extra
 * and as the intent data. The URL comes from field l of the JSON in extra d, else from extra l,
 * else from the base server URL. A PendingIntent then fires the launch at once.
 */
package sk.com.talsavia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tms.sdk.model.PushMessage;
import com.tms.sdk.popup.SdkSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {


		PushMessage ad = new PushMessage(intent.getExtras());

		JSONArray campaignIds = new JSONArray();
		campaignIds.put(SdkSettings.buildMessageJson(ad.msgId));


		Intent i = new Intent(context, MainActivity.class);
		// SINGLE_TOP lets a MainActivity already at the top receive this intent instead of
		// starting a new copy.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		if (intent.getStringExtra("d") != null) {
			try {
				JSONObject jObject = new JSONObject(intent.getStringExtra("d"));
				// getString throws if l is missing, which falls back to the base URL just as an
				// empty link does. The top-level l extra below is used even when it is empty.
				String linkUrl = jObject.getString("l");
				if(linkUrl !=null && linkUrl.length()>0){
					i.putExtra("pURL", linkUrl);
					i.setData(Uri.parse(linkUrl));
				}else{
					i.putExtra("pURL", ServerUrls.getBaseUrl());
					i.setData(Uri.parse(ServerUrls.getBaseUrl()));
				} 
			}catch (JSONException e) {
				i.putExtra("pURL", ServerUrls.getBaseUrl());
				i.setData(Uri.parse(ServerUrls.getBaseUrl()));
			}
		}else if (intent.getStringExtra("l") != null){
			i.putExtra("pURL", intent.getStringExtra("l"));
			i.setData(Uri.parse(intent.getStringExtra("l")));
		}else {
			i.putExtra("pURL", ServerUrls.getBaseUrl());
			i.setData(Uri.parse(ServerUrls.getBaseUrl()));
		}

		// Fixed request code 100 with FLAG_UPDATE_CURRENT means each push rewrites the extras and
		// data of the same pending intent.
		PendingIntent pi = PendingIntent.getActivity(context, 100, i, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		try {
			pi.send();
		} catch (Exception e) {
			String log = "push receiver activity send exception: "+ e.getStackTrace();
		}
	}

}
