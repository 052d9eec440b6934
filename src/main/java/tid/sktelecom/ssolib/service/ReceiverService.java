/*
 * Serves binder calls from another app against this app's token store. Most methods follow one
 * path. They resolve the calling package from the binder's calling uid, open the store and run
 * upgradeIfNeeded, and call checkAuth. They then read, write or delete tokens and log success or
 * failure with the elapsed milliseconds. Passing checkAuth also records the caller's package with
 * today's date. listUsers takes a different route: it decrypts a request with a cipher built from
 * the calling uid, checks the request's timestamp and caller, and returns the device id and every
 * token, each encrypted.
 */
package tid.sktelecom.ssolib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.text.ParseException;

import app.prefs.SsoTokenStore;
import app.security.AesCrypto;
import app.security.DeviceUtils;
import app.security.JsonUtil;
import app.security.SsoLog;

import tid.sktelecom.ssolib.BindService;
import tid.sktelecom.ssolib.JNIModule;
import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.SyncTokenTask;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.model.SSOThirdPartyRequest;

/**
 * Bound service that exposes this app's token store to other apps over BindService. Every call
 * except getVersion and listUsers (the third-party export) first passes checkAuth for the calling
 * uid.
 */
public class ReceiverService extends Service {

	/**
	 * One stub instance serves every bind, and its methods use Binder.getCallingUid, which names
	 * the caller only while an incoming binder call is being handled.
	 */
	BindService.Stub binder = new BindService.Stub() {

		@Override
		public String getAppKey(int intUser, final String sdkVersion) {
			// Returns null for every input, without checking the caller or touching the store.
			SsoLog.debug("ssoSyncToken");
			return null;
		}

		/**
		 * <b>ssoGetTokenInfo</b>
		 */
		@Override
		public String getToken(final String account, final String sdkVersion) {
			SsoLog.debugWithTag("ssoGetTokenInfo", "account=" + account + ", sdkVersion=" + sdkVersion);

			long startTimeStamp = System.currentTimeMillis();

			Context context = getApplicationContext();

			// DB 접근 설정
			SsoTokenStore dbHandler = SSOInterface.getDBHandler(context);
			// Runs before checkAuth, so the store is opened and upgraded even for callers that are
			// then refused.
			dbHandler.upgradeIfNeeded();

			String resultMsg = "";
			String callerPackageName = DeviceUtils.resolvePackageName(context, Binder.getCallingUid());
			// A null package becomes an empty string so log lines show nothing instead of "null".
			// checkAuth resolves the package again on its own.
			if (callerPackageName == null)
				callerPackageName = "";
			int result = checkAuth(sdkVersion);
			// Only a negative result refuses the call. A 0 from checkAuth, meaning the package
			// record was not saved, still lets the caller read the token.
			if (result < 0) {

				// log를 위한 report
				SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "fail", getApplicationContext().getApplicationInfo().packageName,
					callerPackageName + "_getTokenInfo" + "," + (System.currentTimeMillis() - startTimeStamp));

				return null;
			}
			else {

				// log를 위한 report
				SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "success", getApplicationContext().getApplicationInfo().packageName,
					callerPackageName + "_getTokenInfo" + "," + (System.currentTimeMillis() - startTimeStamp));
			}

			// Whatever getSsoToken returns for the account, including null, goes back to the
			// caller unchanged.
			resultMsg = dbHandler.getSsoToken(account);

			return resultMsg;
		}

		@Override
		public boolean isPermitted(final String tokenInfo, final String sdkVersion) {

			SsoLog.debugWithTag("ssoDeleteAccount", "sdkVersion=" + sdkVersion);

			long startTimeStamp = System.currentTimeMillis();
			Context context = getApplicationContext();

			// DB 접근 설정
			SsoTokenStore dbHandler = SSOInterface.getDBHandler(context);
			dbHandler.upgradeIfNeeded();

			boolean resultMsg = false;
			String callerPackageName = DeviceUtils.resolvePackageName(context, Binder.getCallingUid());
			if (callerPackageName == null)
				callerPackageName = "";
			int result = checkAuth(sdkVersion);
			if (result < 0) {

				// log를 위한 report
				SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "fail", getApplicationContext().getApplicationInfo().packageName,
					callerPackageName + "_deleteToken" + "," + (System.currentTimeMillis() - startTimeStamp));

				return false;
			}
			else {
				// The delete result is both the logged outcome and the return value. A refused
				// caller gets false without the store being asked.
				resultMsg = dbHandler.deleteToken(tokenInfo, false);

				// log를 위한 report
				if (resultMsg) {
					SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "success", "receiver:" + getApplicationContext().getApplicationInfo().packageName, "caller:"
						+ callerPackageName + "_deleteToken" + "," + (System.currentTimeMillis() - startTimeStamp) + "ms");
				}
				else {
					SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "fail", "receiver:" + getApplicationContext().getApplicationInfo().packageName, "caller:"
						+ callerPackageName + "_deleteToken" + "," + (System.currentTimeMillis() - startTimeStamp) + "ms");
				}
			}

			return resultMsg;
		}

		/**
		 * <b>ssoGetTokenInfoAll</b>
		 */
		@Override
		public String[] listTokens(final String sdkVersion) {
			SsoLog.debugWithTag("ssoGetTokenInfoAll", "sdkVersion=" + sdkVersion);

			long startTimeStamp = System.currentTimeMillis();

			Context context = getApplicationContext();

			// DB 접근 설정
			SsoTokenStore dbHandler = SSOInterface.getDBHandler(context);
			dbHandler.upgradeIfNeeded();

			String callerPackageName = DeviceUtils.resolvePackageName(context, Binder.getCallingUid());
			if (callerPackageName == null)
				callerPackageName = "";
			String[] resultMsg = null;
			String tempResult = null;

			int result = checkAuth(sdkVersion);

			if (result < 0) {

				// log를 위한 report
				SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "fail", getApplicationContext().getApplicationInfo().packageName,
					callerPackageName + "_getTokenInfoAll" + "," + (System.currentTimeMillis() - startTimeStamp));

				return null;
			}
			else {
				tempResult = dbHandler.getTokenDump();

				// getTokenDump yields one pipe-separated string, so "a|b" becomes {"a", "b"}. A
				// null or empty dump leaves the result null rather than an empty array.
				if (null != tempResult && tempResult.length() > 0) {
					resultMsg = tempResult.split("\\|");
				}

				// log를 위한 report
				SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "success", "receiver:" + getApplicationContext().getApplicationInfo().packageName, "caller:"
					+ callerPackageName + "_getTokenInfoAll" + "," + (System.currentTimeMillis() - startTimeStamp) + "ms");
			}

			return resultMsg;
		}

		/**
		 * <b>ssoPutTokenInfoAll</b>
		 */
		@Override
		public String[] filterPackages(final String[] tokenInfo, final String sdkVersion) {
			SsoLog.debugWithTag("ssoPutTokenInfoAll", "sdkVersion=" + sdkVersion);
			long startTimeStamp = System.currentTimeMillis();

			Context context = getApplicationContext();

			// DB 접근 설정
			SsoTokenStore dbHandler = SSOInterface.getDBHandler(context);
			dbHandler.upgradeIfNeeded();

			String callerPackageName = DeviceUtils.resolvePackageName(context, Binder.getCallingUid());
			if (callerPackageName == null)
				callerPackageName = "";

			String[] resultMsg = null;
			int result = checkAuth(sdkVersion);

			// resultMsg is never reassigned, so this method returns null on every path, refused or
			// not.
			if (result < 0) {

				// log를 위한 report
				SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "fail", getApplicationContext().getApplicationInfo().packageName,
					callerPackageName + "_putTokenInfoAll" + "," + (System.currentTimeMillis() - startTimeStamp));
			}
			else {

				// token 저장
				if (dbHandler.insertTokens(tokenInfo) > 0) {

					// log를 위한 report
					SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "success", "receiver:" + getApplicationContext().getApplicationInfo().packageName, "caller:"
						+ callerPackageName + "_putTokenInfoAll" + "," + (System.currentTimeMillis() - startTimeStamp) + "ms");
				}
				else {

					// log를 위한 report
					SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "success", "receiver:" + getApplicationContext().getApplicationInfo().packageName, "caller:"
						+ callerPackageName + "_putTokenInfoAll" + "," + (System.currentTimeMillis() - startTimeStamp) + "ms");
				}

			}

			return resultMsg;
		}

		/**
		 * <b>ssoPutTokenInfo</b>
		 */
		@Override
		public boolean revokeAccess(final String tokenInfo, final String sdkVersion) {
			SsoLog.debugWithTag("ssoPutTokenInfo", "sdkVersion=" + sdkVersion);

			long startTimeStamp = System.currentTimeMillis();

			Context context = getApplicationContext();

			// DB 접근 설정
			SsoTokenStore dbHandler = SSOInterface.getDBHandler(context);
			dbHandler.upgradeIfNeeded();

			String callerPackageName = DeviceUtils.resolvePackageName(context, Binder.getCallingUid());
			if (callerPackageName == null)
				callerPackageName = "";

			boolean resultMsg = false;
			String[] arrTemp = null;

			int result = checkAuth(sdkVersion);

			// A refused caller gets false, the same as a failed save.
			if (result < 0) {

				// log를 위한 report
				SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "fail", getApplicationContext().getApplicationInfo().packageName,
					callerPackageName + "_putTokenInfo" + "," + (System.currentTimeMillis() - startTimeStamp));

			}
			else {

				try {
					// The -1 limit keeps trailing empty fields, so "a:b:c:d:5::" gives 7 fields
					// rather than 5.
					arrTemp = tokenInfo.split(":", -1);

					// 필드가 5개가 아니면 추가 필드 3개(5~7번)를 함께 저장한다
					if (arrTemp.length != 5) {
						// Any count other than 5 reads indices 5 to 7. So 6 or 7 fields, or fewer
						// than 5, throw ArrayIndexOutOfBoundsException. A non-numeric or
						// space-padded fifth field throws NumberFormatException, and a null
						// tokenInfo throws too. Every such case lands in the catch and returns
						// false. Fields 0 to 3 are trimmed; field 4 is parsed as given.
						resultMsg = dbHandler.saveToken(arrTemp[0].trim(), arrTemp[1].trim(), arrTemp[2].trim(), arrTemp[3].trim(),
							Long.valueOf(arrTemp[4]), false,
							DeviceUtils.trimOrEmpty(arrTemp[5]), DeviceUtils.trimOrEmpty(arrTemp[6]), DeviceUtils.trimOrEmpty(arrTemp[7]));

					}
					else {
						resultMsg = dbHandler.saveToken(arrTemp[0].trim(), arrTemp[1].trim(), arrTemp[2].trim(), arrTemp[3].trim(),
							Long.valueOf(arrTemp[4]), false, "", "", "");
					}

					if (resultMsg) {

						// log를 위한 report
						SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "success", "receiver:" + getApplicationContext().getApplicationInfo().packageName, "caller:"
							+ callerPackageName + "_putTokenInfo" + "," + (System.currentTimeMillis() - startTimeStamp) + "ms");
					}
					else {

						// log를 위한 report
						SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "fail", "receiver:" + getApplicationContext().getApplicationInfo().packageName, "caller:"
							+ callerPackageName + "_putTokenInfo" + "," + (System.currentTimeMillis() - startTimeStamp) + "ms");
					}
				}
				catch (Exception e) {
					// Only the message is logged. resultMsg stays false, and no success or failure
					// report line is written for this case.
					SsoLog.warn(e.getMessage());
				}
			}

			return resultMsg;
		}

		@Override
		public boolean isInstalled(final String sdkVersion) {
			SsoLog.debug("ssoRegPackage : sdkVersion=" + sdkVersion);

			long startTimeStamp = System.currentTimeMillis();

			Context context = getApplicationContext();

			// DB 접근 설정
			SsoTokenStore dbHandler = SSOInterface.getDBHandler(context);
			dbHandler.upgradeIfNeeded();

			String callerPackageName = DeviceUtils.resolvePackageName(context, Binder.getCallingUid());
			if (callerPackageName == null)
				callerPackageName = "";

			boolean resultMsg = false;

			int result = checkAuth(sdkVersion);
			// Stricter than the other methods: only 1 counts, so a caller whose package record
			// failed to save (0) gets false here.
			if (result == 1)
				resultMsg = true;
			else
				resultMsg = false;

			if (resultMsg) {

				// log를 위한 report
				SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "success", "receiver:" + getApplicationContext().getApplicationInfo().packageName, "caller:"
					+ callerPackageName + "_registPackageName" + "," + (System.currentTimeMillis() - startTimeStamp) + "ms");

			}
			else {

				// log를 위한 report
				SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "fail", "receiver:" + getApplicationContext().getApplicationInfo().packageName, "caller:"
					+ callerPackageName + "_registPackageName" + "," + (System.currentTimeMillis() - startTimeStamp) + "ms");

			}

			return resultMsg;
		}

		@Override
		public String getVersion() {
			// Answers without any auth check, returning this library's constant.
			return DefaultConstants.sdkVersion;
		}

		@Override
		public String getKeyForPackage(final String sdkVersion) {
			// An empty string is returned when the caller is refused or any step throws.
			String resultMsg = "";

			try {

				long startTimeStamp = System.currentTimeMillis();

				Context context = getApplicationContext();

				String callerPackageName = DeviceUtils.resolvePackageName(context, Binder.getCallingUid());
				if (callerPackageName == null)
					callerPackageName = "";
				int result = checkAuth(sdkVersion);
				if (result < 0) {

					// log를 위한 report
					SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "fail", getApplicationContext().getApplicationInfo().packageName,
						callerPackageName + "_getDeviceId" + "," + (System.currentTimeMillis() - startTimeStamp));

				}
				else {

					// The cipher is built from the context and the calling uid, and the device id
					// is read with getDeviceId's false flag.
					AesCrypto crypto = new AesCrypto(context, Binder.getCallingUid());
					resultMsg = crypto.encryptString(DeviceUtils.getDeviceId(context, false));
				}
			}
			catch (Exception e) {
				SsoLog.warn(e.toString());
			}

			return resultMsg;
		}

		@Override
		public String[] listUsers(String sdkVersion, String encData) {
			SsoLog.debugWithTag("ssoGetTokenInfoAllFor3rdPartyApp", "sdkVersion=" + sdkVersion);

			long startTimeStamp = System.currentTimeMillis();

			Context context = getApplicationContext();

			String callerPackageName = null;
			String resultTemp = null;
			String[] resultMsg = null;
			new SSOInterface();

			AesCrypto crypto = new AesCrypto(context, Binder.getCallingUid());
			String decData = null;

			try {
				// If decryption throws, decData stays null and is handed to the JSON parser as it
				// is.
				decData = crypto.decrypt(encData);
			}
			catch (Exception e) {
				SsoLog.warn(e.toString());
			}

			SSOThirdPartyRequest request = JsonUtil.fromJson2(decData, SSOThirdPartyRequest.class);

			// The request must be stamped within 3000 ms of receipt, before or after. A
			// non-numeric timestamp throws out of this method.
			if (request != null && Math.abs(startTimeStamp - Long.parseLong(request.getTimestamp())) <= 3000L) {

				callerPackageName = DeviceUtils.resolvePackageName(context, Binder.getCallingUid());
				if (callerPackageName == null)
					callerPackageName = "";

				// The decrypted request and the resolved package go to verifyCallerApp. A false
				// result returns null without reading the store.
				boolean authResult = SyncTokenTask.verifyCallerApp(context, callerPackageName, request);

				if (authResult) {

					SsoTokenStore dbHandler = SSOInterface.getDBHandler(context);
					dbHandler.upgradeIfNeeded();

					resultTemp = dbHandler.getTokenDump();

					if (null != resultTemp && resultTemp.length() > 0) {
						resultMsg = resultTemp.split("\\|");
					}
					// Slot 0 holds the encrypted device id, and the tokens shift up by one. A dump
					// of "a|b" gives three slots {enc(deviceId), enc(a), enc(b)}, and no tokens
					// gives a single slot. Any value whose encryption throws is left null in its
					// slot.
					String[] encResultMsg = new String[resultMsg == null ? 1 : resultMsg.length + 1];
					String deviceId = DeviceUtils.getDeviceId(context, false);
					try {
						encResultMsg[0] = crypto.encryptString(deviceId);
					}
					catch (Exception e) {
						SsoLog.warn(e.toString());
					}

					// log를 위한 report
					SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "success", "receiver:" + getApplicationContext().getApplicationInfo().packageName, "caller:"
						+ callerPackageName + "_getTokenInfoAllFor3rdPartyApp" + "," + (System.currentTimeMillis() - startTimeStamp) + "ms");

					if (resultMsg != null && resultMsg.length > 0) {
						for (int i = 0; i < resultMsg.length; i++) {
							try {
								encResultMsg[i + 1] = crypto.encryptString(resultMsg[i]);
								SsoLog.debug("_GET_3RD_, encrypted token=" + encResultMsg[i + 1]);
							}
							catch (Exception e) {
								SsoLog.warn("_GET_3RD_, " + e.toString());
							}
						}
					}

					resultMsg = encResultMsg;

				}
				else {
					resultMsg = null;
				}
			}
			else {

				SsoLog.debug("timestamp expired !!!");
				resultMsg = null;
			}

			return resultMsg;
		}

		@Override
		public boolean isAuthorized(final String encDeviceId, final String sdkVersion) {
			// True only when the caller passes checkAuth and the device id decrypts and saves
			// without throwing.
			boolean resultMsg = false;

			try {
				long startTimeStamp = System.currentTimeMillis();

				Context context = getApplicationContext();

				String callerPackageName = DeviceUtils.resolvePackageName(context, Binder.getCallingUid());
				if (callerPackageName == null)
					callerPackageName = "";
				int result = checkAuth(sdkVersion);

				if (result < 0) {

					// log를 위한 report
					SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Sync", "fail", getApplicationContext().getApplicationInfo().packageName,
						callerPackageName + "_putDeviceId" + "," + (System.currentTimeMillis() - startTimeStamp));

				}
				else {

					AesCrypto crypto = new AesCrypto(context, Binder.getCallingUid());
					// Decrypted with the cipher built from the calling uid, then stored as this
					// device's id.
					String deviceId = crypto.decrypt(encDeviceId);
					DeviceUtils.saveDeviceId(context, deviceId);
					resultMsg = true;
				}
			}
			catch (Exception e) {
				SsoLog.warn(e.toString());
			}

			return resultMsg;
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind, whatever its intent, gets the same stub.
		return binder;
	}

	@Override
	public void onCreate() {
		SsoLog.debugWithTag("_ssolib_token_", "");

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		SsoLog.debug("end");

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SsoLog.debugWithTag("_ssolib_token_", "intent=" + intent + ", flag=" + flags + ", startId=" + startId);

		// Flushes queued binder commands from this thread and resets its calling identity to this
		// process. The token that clearCallingIdentity returns is not kept for restoring.
		if (null != binder) {
			Binder.flushPendingCommands();
			Binder.clearCallingIdentity();
		}

		// With START_NOT_STICKY, the system does not recreate the service after its process is
		// killed unless new start intents are pending.
		return START_NOT_STICKY;
	}

	/**
	 * Returns -1 when the native AuthCheck gives anything but 1 or throws. Otherwise it returns 1
	 * or 0, depending on whether savePackage records the caller with today's yyyyMMdd date. If
	 * date formatting throws, the package is saved with an empty date. The package is resolved
	 * here from the calling uid, so this must run inside the binder call being checked.
	 */
	private int checkAuth(final String sdkVersion) {

		Context context = getApplicationContext();

		String callerPackageName = DeviceUtils.resolvePackageName(context, Binder.getCallingUid());

		int iAuthResult = -1;
		try {
			iAuthResult = JNIModule.AuthCheck(context, callerPackageName);
		}
		catch (Exception e) {
			SsoLog.warn(e.toString());
		}

		if (iAuthResult != 1) {
			SsoLog.debug("Auth fail:" + callerPackageName);
			return -1;
		}

		String nowDate = "";

		try {
			nowDate = DeviceUtils.formatDate("yyyyMMdd", System.currentTimeMillis());
		}
		catch (Exception e) {
			SsoLog.error(e.getMessage());
		}

		// DB 접근 설정
		SsoTokenStore dbHandler = SSOInterface.getDBHandler(this);

		SsoLog.debug("do update");
		if (dbHandler.savePackage(callerPackageName, nowDate)) {
			return 1;
		}
		return 0;
	}
}
