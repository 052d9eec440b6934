/*
 * Implements Environment2 on Android. It reads the display size, a token saved in shared
 * preferences and a Google account email address. Every record operation gets the RecordStore
 * singleton again through getInstance(context) and delegates to it, so this class keeps no store
 * state of its own.
 */
package uaf.asm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import storage.AuthRecord;
import storage.RecordStore;
import util2.TokenGenerator;

import java.util.List;

public class DeviceEnvironment implements Environment2 {
	private Context context;

	public DeviceEnvironment(Context context) {
		super();
		this.context = context;
	}

	@Override
	public String getScreenSize() {
		// The result has the form "width,height". For example, a 1080 by 1920 display gives
		// "1080,1920".
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int width = size.x;
		int height = size.y;
		return width + "," + height;
	}

	@Override
	public String getAsmToken() {
		SharedPreferences prefs = context.getSharedPreferences("com.skplanet.fido.uaf.combo.asm", 0);
		// Mode 0 is MODE_PRIVATE. The result is null when no "ASMToken" value has been stored.
		String asmToken = prefs.getString("ASMToken", null);

		return asmToken;
	}

	@Override
	public List<AuthRecord> getRegistrations() {
		RecordStore recordStore = RecordStore.getInstance(context);
		return recordStore.getAllRecords();
	}

	@Override
	public String getAccountEmail() {
		// Returns null when the GET_ACCOUNTS permission is not granted or no Google account name
		// looks like an email address; otherwise it returns the first name that does.
		if (ContextCompat.checkSelfPermission(context, "android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_GRANTED) {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

			for (Account account : accounts) {
				if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
					return account.name;
				}
			}
		}

		return null;
	}

	/**
	 * This method and removeRecordsFor are not part of Environment2, so a caller needs a
	 * DeviceEnvironment reference to use them.
	 */
	public boolean removeRecords(int id) {
		RecordStore recordStore = RecordStore.getInstance(context);
		return recordStore.removeRecords(id);
	}

	@Override
	public void saveRecord(int id, String appId, String aaid, String pubKey, String transports, String token) {
		RecordStore recordStore = RecordStore.getInstance(context);

		// Each saved record gets a fresh session id from TokenGenerator. The caller's token
		// becomes the last AuthRecord argument, after the session id.
		String sessionId = TokenGenerator.generate();
		recordStore.addRecord(new AuthRecord(id, appId, aaid, pubKey, transports, sessionId, token));
	}

	@Override
	public boolean isRegistered(int id, String appId, String aaid, String keyId) {
		RecordStore recordStore = RecordStore.getInstance(context);
		return recordStore.containsRecord(id, appId, aaid, keyId);
	}

	@Override
	public List<AuthRecord> getRecords(int id) {
		RecordStore recordStore = RecordStore.getInstance(context);
		return recordStore.getRecords(id);
	}

	public boolean removeRecordsFor(int id, String appId) {
		RecordStore recordStore = RecordStore.getInstance(context);
		return recordStore.removeRecordsFor(id, appId);
	}
}
