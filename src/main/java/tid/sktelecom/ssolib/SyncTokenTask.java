/*
 * Two ways of pulling SSO tokens into the local token database. startSync launches a
 * TokenSyncThread that clears the database and asks a ServiceConnectionManager for sync type 4,
 * with a JSON request built from the client_id, client_secret and nonce params. The outcome is
 * left to SyncStatusListener, which continues the login from the stored tokens. verifyCallerApp
 * instead calls the clientvalidate endpoint synchronously. It sends an AES session key wrapped
 * with the stored RSA public key, plus an HMAC over client id, package signature hash and
 * timestamp, and saves the decrypted tokens when the server answers validate_yn Y.
 */
package tid.sktelecom.ssolib;

import android.content.Context;

import java.security.PublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.callback2.SyncHttpClient;
import app.prefs.PrefsStore;
import app.security.AesCrypto;
import app.security.DeviceUtils;
import app.security.HmacSigner;
import app.security.JsonUtil;
import app.security.RsaUtil;
import app.security.SsoLog;
import app.security.SsoRequestValidator;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.manager.ServiceConnectionManager;
import tid.sktelecom.ssolib.model.HttpSyncResponse;
import tid.sktelecom.ssolib.model.SSOExtendedResponse;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOThirdPartyRequest;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * Holds the arguments only until startSync hands them to a new thread; each startSync call starts
 * a separate thread with the same values.
 */
public class SyncTokenTask {
	private Context context;
	private HashMap<String, String> params;
	private SSOInterface.ResultCallback callback;

	public SyncTokenTask(Context context, HashMap<String, String> params, SSOInterface.ResultCallback callback) {
		this.context = context;
		this.params = params;
		this.callback = callback;
	}

	/**
	 * Returns at once; the thread's run does the work, and results reach the callback through
	 * SyncStatusListener and the runnables it posts.
	 */
	public void startSync() {
		TokenSyncThread tokenSyncThread = new TokenSyncThread(context, params, callback);
		tokenSyncThread.start();
	}

	/**
	 * 클라이언트가 동적으로 생성될때 해당 클라이언트가 sp에 등록된 클라이언트인지 확인하고, 만약 등록되어있다면 해당 토큰들을 sp로부터
	 * 받아온다.
	 */
	public static boolean verifyCallerApp(Context context, String packageName, SSOThirdPartyRequest request) {
		// Captured once and used both as the timestamp sent in the body and as the start point for
		// the elapsed milliseconds appended to the log lines.
		long currentTime = System.currentTimeMillis();
		// RSA keys are requested first, and the RSA modulus, exponent and kid are then read from
		// PrefsStore; any result other than COMMON_SUCCESS skips everything and returns false.
		ErrorCode errorCode = SSOInterface.requestRsaKeysSync(new SSORequest());
		if (ErrorCode.COMMON_SUCCESS == errorCode) {
			// 앱정보를 받아온다.
			SSORequest ssoRequest = new SSORequest();
			// The host app's own package name goes into device info, while packageName, the app
			// being checked, goes into the body and the signature hash.
			String clientPackageName = context.getApplicationInfo().packageName;

			// req data
			HashMap<String, String> reqMap = new HashMap<String, String>();
			reqMap.put("client_id", request.getClientId());
			reqMap.put("client_secret", request.getClientSecret());
			reqMap.put("nonce", request.getNonce());

			ssoRequest.setClientType("ANDROID");
			ssoRequest.setOidc(reqMap);

			ssoRequest.getDeviceInfo().setImei(DeviceUtils.getPlaceholder(context));
			ssoRequest.getDeviceInfo().setDeviceId(DeviceUtils.getDeviceId(context, false));
			ssoRequest.getDeviceInfo().setAppName(clientPackageName);

			// 대칭키 발행
			String key = "";
			String sessionKey = "";
			String clientToken = "";
			String packageHash = "";
			String timestamp = "";
			String payloadDataForHmac = "";
			String clientTokenHmac = "";

			AesCrypto aes = null;
			PublicKey pubKey;

			PrefsStore prefsStore = new PrefsStore(context);
			try {
				// AesCrypto is built with no key; its key string is both RSA-encrypted into
				// sessionKey and kept in key, so the same key can decrypt the returned tokens
				// later. Any exception in this block returns false.
				aes = new AesCrypto(null);
				String modulus = prefsStore.getDecrypted("PREF_RSA_MODULUS", "");
				String exponent = prefsStore.getDecrypted("PREF_RSA_EXPONENT", "");
				pubKey = RsaUtil.buildPublicKey(modulus, exponent);
				sessionKey = RsaUtil.encryptRsa(aes.getKeyString(), pubKey);
				// clientToken is the device id encrypted with that AES key and is sent as the
				// unified device id.
				clientToken = aes.encryptString(DeviceUtils.getOrCreateDeviceId(context));
				key = aes.getKeyString();
			} catch (Exception e) {
				SsoLog.warn(e.toString());
				return false;
			}

			// body data
			ssoRequest.getBodyData().setClientAppName(packageName);
			byte[] sigHash = DeviceUtils.getPackageSignatureHash(context, packageName);
			packageHash = RsaUtil.toHex(sigHash);
			timestamp = Long.toString(currentTime);

			// Example: client id abc, hash 0a1b and timestamp 12345 give abc#T0a1b#I12345#D, which
			// is then HMAC-signed.
			payloadDataForHmac = request.getClientId() + "#T" + packageHash + "#I" + timestamp + "#D";
			HmacSigner hmacSigner = new HmacSigner();
			try {
				clientTokenHmac = hmacSigner.sign(payloadDataForHmac, "YOUR_CLIENT_APP_HASH_KEY");
			} catch (Exception e) {
				SsoLog.warn(e.toString());
				// A signing failure does not stop the call; the request goes out with an empty
				// client app hash.
				clientTokenHmac = "";
			}

			String kid = prefsStore.getDecrypted("PREF_RSA_KID", null);
			ssoRequest.getBodyData().setKID(kid);
			ssoRequest.getBodyData().setUnifiedDeviceId(clientToken);
			ssoRequest.getBodyData().setSessionKey(sessionKey);
			ssoRequest.getBodyData().setClientAppHash(clientTokenHmac);
			ssoRequest.getBodyData().setTimestamp(timestamp);

			SsoLog.debugWithFields(DefaultConstants.tagPrefix, "verifyCallerApp", "start", clientPackageName,
					"/sso/api/v1/clientvalidate.do," + (System.currentTimeMillis() - currentTime));

			// The request object is validated, but the JSON sent comes from this clone, taken just
			// before validation.
			SSORequest reqData = (SSORequest) ssoRequest.clone();
			if (!SsoRequestValidator.validateRequest(ssoRequest, "/sso/api/v1/clientvalidate.do")) {
				return false;
			}

			SyncHttpClient syncHttpClient = new SyncHttpClient(context);
			syncHttpClient.setUrl("/sso/api/v1/clientvalidate.do");
			syncHttpClient.setParams(reqData.getJsonString());
			HttpSyncResponse res2 = syncHttpClient.send();

			// A missing response, a missing body, an unparsable body or a non-empty error code
			// each return false before any token is touched.
			if (res2 == null || res2.getResult() == null) {
				SsoLog.debugWithFields(DefaultConstants.tagPrefix, "verifyCallerApp", "fail:res=null or result=null",
						clientPackageName, "/sso/api/v1/clientvalidate.do,"
								+ (System.currentTimeMillis() - currentTime));
				return false;
			}

			SSOExtendedResponse response = JsonUtil.fromJson2(res2.getResult(), SSOExtendedResponse.class);
			if (response == null) {
				SsoLog.debugWithFields(DefaultConstants.tagPrefix, "verifyCallerApp", "fail:response=null",
						clientPackageName, "/sso/api/v1/clientvalidate.do,"
								+ (System.currentTimeMillis() - currentTime));
				return false;
			}

			if (response.getErrorCode() != null && !"".equals(response.getErrorCode())) {
				SsoLog.debugWithFields(DefaultConstants.tagPrefix, "verifyCallerApp", "response.getErrorCode()="
						+ response.getErrorCode(), clientPackageName, "/sso/api/v1/applist.do"
						+ "," + (System.currentTimeMillis() - currentTime));
				return false;
			}

			// ClientValidate Response에 받은 validate_yn='Y'이면 클라이언트 정보가 일치함을 의미하므로 받은 토큰들을 저장한다
			String validate_yn = response.getValidateYn();
			List<SSOExtendedResponse.SSOTokenSet> ssoTokenSetList = null;
			// The token set list is serialised back to JSON and parsed as a typed array, so each
			// entry becomes an SSOTokenSet.
			ssoTokenSetList = JsonUtil.fromJsonArray(
					JsonUtil.toJson2(response.getSsoTokenSetList()), SSOExtendedResponse.SSOTokenSet[].class);
			// Tokens are saved only when the list parsed and validate_yn is exactly Y; otherwise
			// the response is logged and false is returned.
			if (ssoTokenSetList != null && "Y".equals(validate_yn)) {
				try {
					// A new AesCrypto built from the kept key string decrypts each token with the
					// same key that was sent as sessionKey.
					aes = new AesCrypto(key);
					for (int i = 0; i < ssoTokenSetList.size(); i++) {
						SSOExtendedResponse.SSOTokenSet ssoTokenSet = ssoTokenSetList.get(i);
						String decryptedToken = aes.decrypt(ssoTokenSet.getSSOToken());
						String logInID = ssoTokenSet.getSSOLoginID();
						String sessionID = ssoTokenSet.getSSOSessionID();
						String realYN = ssoTokenSet.getSSORealYN();
						String date = ssoTokenSet.getSSOCreateDate();
						String ssoMdnID = DeviceUtils.trimOrEmpty(ssoTokenSet.getSsoMdnId());
						String emailVerifiedYN = DeviceUtils.trimOrEmpty(ssoTokenSet.getEmailVerifiedYn());
						String mdnVerifiedYN = DeviceUtils.trimOrEmpty(ssoTokenSet.getMdnVerifiedYn());

						// SSOCreateDate falls back to CreateDate when absent.
						if (date == null) {
							date = ssoTokenSet.getCreateDate();
						}

						if (decryptedToken != null) {
							// Entries with a null decrypted token, login id, session id, real flag
							// or date are logged and skipped, not saved.
							if (logInID != null && sessionID != null && realYN != null && date != null) {
								long timestamp2 = 0l;
								try {
									timestamp2 = DeviceUtils.parseDate("yyyyMMddHHmmss", date);
								} catch (ParseException e) {
									SsoLog.error(e.getMessage());
									// An unparsable yyyyMMddHHmmss date does not drop the token;
									// it is stored with the current time instead.
									timestamp2 = System.currentTimeMillis();
								}

								// 동적으로 받은 토큰들을 저장한다
								SSOInterface.getDBHandler(context).saveToken(logInID, sessionID, decryptedToken, realYN, timestamp2,
										false, ssoMdnID, emailVerifiedYN, mdnVerifiedYN);
							} else {
							    SsoLog.debugWithFields(DefaultConstants.tagPrefix, "verifyCallerApp", "validate_yn=" + response.getValidateYn(), clientPackageName, "/sso/api/v1/clientvalidate.do," + (System.currentTimeMillis() - currentTime));
							}
                        } else {
                            SsoLog.debugWithFields(DefaultConstants.tagPrefix, "verifyCallerApp", "validate_yn=" + response.getValidateYn(), clientPackageName, "/sso/api/v1/clientvalidate.do," + (System.currentTimeMillis() - currentTime));
                        }
                    }
                    // True is returned once the loop ends, even if every entry was skipped.
                    return true;
				} catch (Exception e) {
                    // An exception partway through leaves the tokens already saved in the database
                    // and falls through to return false.
                    SsoLog.debugWithFields(DefaultConstants.tagPrefix, "verifyCallerApp", "validate_yn=" + response.getValidateYn(), clientPackageName, "/sso/api/v1/clientvalidate.do," + (System.currentTimeMillis() - currentTime));
				}
			} else {
                SsoLog.debugWithFields(DefaultConstants.tagPrefix, "verifyCallerApp", "validate_yn=" + response.getValidateYn(), clientPackageName, "/sso/api/v1/clientvalidate.do," + (System.currentTimeMillis() - currentTime));
            }
		}

		return false;
	}

	/**
	 * Background thread whose fields SyncStatusListener and the runnables it posts read directly,
	 * so those values must stay set for the whole flow.
	 */
	public class TokenSyncThread extends Thread {

		Context context;
		SSOInterface.ResultCallback callback;
		HashMap<String, String> params;

		public TokenSyncThread(Context context, HashMap<String, String> params, SSOInterface.ResultCallback callback) {
			this.context = context;
			this.params = params;
			this.callback = callback;
		}

		@Override
		public void run() {

			// A fresh SSOInterface and listener are made on each run; the listener is handed to
			// ServiceConnectionManager, which reports back through syncStatus.
			final SSOInterface ssoInterface = new SSOInterface();
			SyncStatusListener statusListener = new SyncStatusListener(this, ssoInterface);
			ServiceConnectionManager mServiceConnectionManager = new ServiceConnectionManager(context, statusListener);

			// Tokens are cleared from the manager and the database before syncing, so the token
			// check that SyncStatusListener runs afterwards does not count older entries; the
			// check below only logs whether the clear left anything.
			mServiceConnectionManager.setMyTokens(null);

			// DB 초기화
			SSOInterface.getDBHandler(context).clearTokens(false);

			// DB 값 모두 지워졌는지 확인
			ArrayList<SSOToken> tokens = SSOInterface.getDBHandler(context).getTokens();
			if (tokens != null && tokens.size() > 0) {

				SsoLog.warn("_GET_3RD_, token database is not empty! count=" + tokens.size());
			} else {

				SsoLog.warn("_GET_3RD_, token database is empty!");
			}

			// Built from the caller's params map; a missing key becomes a null value.
			SSOThirdPartyRequest ssoThirdPartyRequest = new SSOThirdPartyRequest();
			ssoThirdPartyRequest.setClientId(params.get("client_id"));
			ssoThirdPartyRequest.setClientSecret(params.get("client_secret"));
			ssoThirdPartyRequest.setNonce(params.get("nonce"));
			ssoThirdPartyRequest.setServerUrl(DefaultConstants.getHostUrl());
			ssoThirdPartyRequest.setTimestamp(Long.toString(System.currentTimeMillis()));

			String reqData = ssoThirdPartyRequest.getJsonString();
			// Type 4 is the only sync type SyncStatusListener acts on; the request JSON travels
			// with it in the Object array.
			int syncType = 4;
			mServiceConnectionManager.StartSync(new Object[]{syncType, reqData});
		}
	};
}
