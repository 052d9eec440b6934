/*
 * Exposes native Android actions to the page shown in the WebView: the page's JavaScript calls the
 * public methods here, and answers go back either as return values or as JavaScript run through
 * webView.loadUrl. Calls arrive on the WebView's JavaScript bridge thread, so most methods post
 * their work to the supplied handler or to the WebView before touching views, dialogs or SDKs.
 * State is shared through the static MainActivity.instance, AppSession.loginStatus, the
 * "B-Shopping_Prefs" preferences and PreferenceStore. Push consent, login and logout, fingerprint
 * pay, offer walls, live video players and SSO login are each driven from here.
 */
package sk.com.talsavia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import cloud.ixmerio.sdk.IxmeRio;
import cloud.ixmerio.sdk.IxmeRioPlayerData;
import cloud.ixmerio.sdk.IxmeRioPreviewData;

import com.belrarel.netplay.PlayerLayout;
import com.tms.sdk.api.request.LoginRequest;
import com.tms.sdk.api.request.LogoutRequest;
import com.tms.sdk.api.request.SetConfigRequest;
import com.tms.sdk.core.ApiClient;
import com.tms.sdk.model.ApiResult;
import com.tms.sdk.popup.SdkSettings;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import sk.com.talsavia.Api.ApiResponseLoginStatus;
import sk.com.talsavia.Api.ApiResponsePushInfoDevice;
import sk.com.talsavia.Api.ApiResponseTIDClientsecret;
import sk.com.talsavia.Api.Callback;
import sk.com.talsavia.Api.BelrarelUtil;
import sk.com.talsavia.Api.NetworkUtil;
import sk.com.talsavia.Api.VersionCheckUtil;

import storage.prefs.core.lib.PreferenceStore;
import tid.sktelecom.ssolib.SSOInterface;
import vellezo.sdk.Gender;
import vellezo.sdk.VellezoSdk;

public class WebAppBridge {

	/**
	 * The host activity, used for permission checks, preferences, dialogs, intents and SDK calls;
	 * several methods reach the activity through MainActivity.instance instead.
	 */
	private Activity activity;
	private WebView webView;

	/**
	 * Work posted here leaves the JavaScript bridge thread; which looper runs it is decided by
	 * whoever builds the handler.
	 */
	private Handler handler;

	/**
	 * Only stores the three references; this object must be added to the WebView as a JavaScript
	 * interface elsewhere.
	 */
	public WebAppBridge(Activity activity, WebView webView, Handler handler) {
		this.webView = webView;
		this.activity = activity;
		this.handler = handler;

	}

	@JavascriptInterface
	public void appActionBarHide() {
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void appActionBarShow() {
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void appClose() {
		// Runs straight on the bridge thread and finishes the static MainActivity.instance, not
		// the activity field.
		MainActivity.instance.finish();
	}

	@JavascriptInterface
	public void appCookieSync() {
		// CookieManager.flush needs API level 21; on older devices nothing is done here.
		if (Build.VERSION.SDK_INT >= 21) {
			CookieManager.getInstance().flush();
		}
	}

	@JavascriptInterface
	public String appDeviceInfo() {
		// Returns the Build.DEVICE name of the hardware, not a per-install identifier.
		return android.os.Build.DEVICE;
	}

	@JavascriptInterface
	public void appPushCountRefresh() {
		MainActivity.instance.setPushEnabled(Boolean.TRUE);
	}

	@JavascriptInterface
	public void callBiometicsLogin(String custid) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The custid from the page is passed unchanged to the activity's fingerprint
				// login.
				MainActivity.instance.startFingerprintLogin(custid);
			}
		});
	}

	// 0: permission requested, 1: rationale should be shown, 2: already granted
	@JavascriptInterface
	public int checkReadPermission() {
		SharedPreferences prefs = MainActivity.instance.getSharedPreferences("B-Shopping_Prefs", 0);
		SharedPreferences.Editor prefsEdit = prefs.edit();

		// From API 33 the media-specific READ_MEDIA_IMAGES permission is checked; older releases
		// check READ_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT >= 33) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
				// When a rationale should be shown, no request is made and 1 is returned, so the
				// page can explain before asking again.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES)) {
					return 1;
				} else {
					// The request is asynchronous and its outcome goes to the activity with
					// request code 204, so 0 only means the system dialog was started.
					ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_MEDIA_IMAGES }, 204);
					return 0;
				}
			}
		} else {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					return 1;
				} else {
					ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 204);
					return 0;
				}
			}
		}
		// Reached only when the permission for this API level is already granted.
		return 2;
	}

	@JavascriptInterface
	public void closeMlive() {
		handler.post(new Runnable() {
			public void run() {
				// Counterpart of playMlivePip, which calls showPip on the same activity.
				MainActivity.instance.stopPip();
			}
		});
	}

	@JavascriptInterface
	public void closeVideo() {
		handler.post(new Runnable() {
            @Override
            public void run() {
                // With no connection the error layer is shown and the floating player is left as
                // it is.
                if (!NetworkUtil.isNetworkConnected(activity)) {
                    MainActivity.instance.showNetworkErrorLayer();
                } else {
                    PlayerLayout floatingPlayer = MainActivity.instance.floatingPlayer;
                    // floatingPlayer is null when no player exists, and then restorePortrait is
                    // skipped.
                    if (floatingPlayer != null) {
                        floatingPlayer.restorePortrait();
                    }
                }
            }
        });
	}

	@JavascriptInterface
	public void getAdid(String viewName) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only these two exact names call back into the page: "recopick_view" reaches
				// appRecopickView and "recopick" reaches appRecopickCommon; any other value does
				// nothing.
				if (viewName.equals("recopick_view")) {
					MainActivity.instance.callJsWithAdId(webView, "appRecopickView");
				} else if (viewName.equals("recopick")) {
					MainActivity.instance.callJsWithAdId(webView, "appRecopickCommon");
				}
			}
		});
	}

	@JavascriptInterface
	public void getAppIsFirstLoad() {
		try {
			// webView.post runs the body on the UI thread, where loadUrl must be called.
			webView.post(new Runnable() {
				public void run() {
					// Defaults to "Y" when nothing is stored, so the first call on an install
					// reports Y and then writes N; each later call reports N.
					String firstLoad = PreferenceStore.getString("appIsFirstLoad", "Y");
					// The value reaches the page as a call to its appIsFirstLoad function through
					// a URL built by WebViewUtil.
					webView.loadUrl(WebViewUtil.buildJsUrl("appIsFirstLoad", firstLoad));
					PreferenceStore.putString("appIsFirstLoad", "N");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public String getAppPayStatus() {
		return MainActivity.instance.getFingerprintStatus();
	}

	@JavascriptInterface
	public void getAppPushStatus() {
		SharedPreferences prefs = activity.getSharedPreferences("B-Shopping_Prefs", 0);
		// System-level notification permission for the app, separate from the two stored push
		// flags.
		boolean notiPush = BelrarelUtil.isNotificationEnabled(activity);
		boolean p01 = false;
		boolean p02 = false;
		// Logged-in customers (loginYn == 1) keep their flags under the Cust keys and guests under
		// the plain keys; setPush writes the same split, so the two must stay in step.
		if (AppSession.loginStatus != null && AppSession.loginStatus.loginYn == 1) {
			p01 = prefs.getBoolean("GCMTokenCust", false);
			p02 = prefs.getBoolean("GCMTokenNightCust", false);
		} else {
			p01 = prefs.getBoolean("GCMToken", false);
			p02 = prefs.getBoolean("GCMTokenNight", false);
		}
		// Each flag becomes "1" or "0"; for example, notifications on, main push off and night
		// push on gives setAppPushStatus('1','0','1').
		String notiPushStr = notiPush ? "1" : "0";
		String p01Str = p01 ? "1" : "0";
		String p02Str = p02 ? "1" : "0";

		// The method returns void, so the answer is delivered by calling the page's
		// setAppPushStatus on the UI thread.
		webView.post(new Runnable() {
			public void run() {
				webView.loadUrl("javascript:setAppPushStatus('" + notiPushStr + "','" + p01Str + "','" + p02Str + "');");
			}
		});
	}

	@JavascriptInterface
	public String getAppVersion() {
		return VersionCheckUtil.getCurrentVersion(activity);
	}

	@JavascriptInterface
	public void getImageData() {
		int p = android.os.Build.VERSION.SDK_INT;
		// The file chooser opens only on API levels 19 and 20; on any other level this call does
		// nothing.
		if (p == 19 || p == 20) {
			FileUploadHelper.getInstance(activity, webView).openFileChooser();
		}
	}

	@JavascriptInterface
	public void getPlayVideoPermission() {
		try {
			// The stored videoState becomes "Y" or "N"; it is only sent when the connection is not
			// Wi-Fi.
			String videoState = PreferenceStore.getBoolean("videoState", false)
					? "Y"
					: "N";
			webView.post(new Runnable() {
				public void run() {
					// A connection reported as "WIFI" always allows playback; otherwise the page
					// gets the saved choice.
					if (BelrarelUtil.isWIFIConnectedType(activity).equals("WIFI")) {
						webView.loadUrl(WebViewUtil.buildJsUrl("playVideoPermission", "Y"));
					} else {
						webView.loadUrl(WebViewUtil.buildJsUrl("playVideoPermission", videoState));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public String getUUID() {
		return NetworkUtil.getDeviceUUID(activity);
	}

	@JavascriptInterface
	public void getinitDevice() {
		// The push registration id from SdkSettings goes to NetworkUtil.initDevice2 with a null
		// second argument; nothing is reported to the page.
		String regid = SdkSettings.getRegistrationId(MainActivity.instance);
		NetworkUtil.initDevice2(regid, null, activity);
	}

	@JavascriptInterface
	public void goBackGoodsView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Uses the activity's general back handling, while goBackView uses
				// handleMainWebBack.
				MainActivity.instance.handleBackPress();
			}
		});
	}

	@JavascriptInterface
	public void goBackView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				MainActivity.instance.handleMainWebBack();
			}
		});
	}

	@JavascriptInterface
	public void hideLoding() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Same end call as webReady; showLoding is its opposite.
				MainActivity.instance.hideProgressBar();
			}
		});
	}

	@JavascriptInterface
	public void keyboardShow() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				MainActivity.instance.showKeyboard();
			}
		});
	}

	@JavascriptInterface
	public void loginApp() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The callback reads AppSession.loginStatus rather than its result argument, so
				// clearing it first keeps a status left from an earlier session from being picked
				// up.
				AppSession.loginStatus = null;

				NetworkUtil.getLoginStatus(new Callback() {
					@Override
					public void callback(Object result) {
						String memID = null;
						if (AppSession.loginStatus != null) {
							memID = AppSession.loginStatus.memId;
						}
						// For a guest nothing further happens: no SDK login, push-device lookup or
						// consent dialog.
						if (memID != null) {
							SharedPreferences prefs = MainActivity.instance.getSharedPreferences("B-Shopping_Prefs",
									0);
							SharedPreferences.Editor prefsEdit = prefs.edit();
							// Auto-login customers have their name saved for the splash screen;
							// logoutAndroidApp blanks it again.
							if (AppSession.loginStatus.autoLoginYn == 1) {
								prefsEdit.putString("splashCustomerName", AppSession.loginStatus.custName);
								prefsEdit.commit();
							}
							// Accounts logged in through SNS get the fingerprint preference
							// switched off.
							if (AppSession.loginStatus.snsLoginYn.equals("1")) {
								prefsEdit.putBoolean(activity.getString(R.string.use_fingerprint), false);
								prefsEdit.commit();
							}

							String email = memID;
							String pmsErrMsg = "LOGIN PMS: " + email;
							// The member id is the identifier given to the SDK's LoginRequest,
							// with null as its second argument.
							LoginRequest loginRequest = new LoginRequest(MainActivity.instance);
							loginRequest.login(email, null, new ApiClient.ApiCallback() {
								@Override
								public void onResult(String errMsg, JSONObject data) {
									String errorMsg = "Login:" + errMsg;
								}
							});

							// Started right after the login request and not chained to its result.
							NetworkUtil.getInfoPushDevice(new Callback() {
								@Override
								public void callback(Object result) {
									if (result != null) {
										ApiResponsePushInfoDevice response = (ApiResponsePushInfoDevice) result;
										if (response.code == 200) {
											// The consent dialog appears only for code 200 with
											// newCustomerYn "1"; any other response, including
											// null, is ignored.
											if (response.newCustomerYn.equals("1")) {
												final String regid = SdkSettings.getRegistrationId(activity);
												// The positive button carries the disagree label and
												// the negative button the agree label; each handler
												// does what its label says, not what its button role
												// suggests. The dialog cannot be dismissed without a
												// choice.
												new AlertDialog.Builder(activity)
														.setTitle(R.string.bshopping_benefit_alarm)
														.setMessage(R.string.privacy_policy_message3)
														.setPositiveButton(activity.getString(R.string.disagree),
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog,
																			int which) {
																		// Disagree: the device is registered with push off,
																		// GCMTokenCust is set false and the config is sent
																		// as ("Y","N","N"), then a notice dated today is
																		// shown.
																		NetworkUtil.initDevice(regid, false, null,
																				activity);

																		SharedPreferences prefs = activity
																				.getSharedPreferences(
																						"B-Shopping_Prefs", 0);
																		SharedPreferences.Editor prefsEdit = prefs
																				.edit();
																		prefsEdit.putBoolean("GCMTokenCust", false);
																		prefsEdit.commit();

																		SetConfigRequest pmsRequest = new SetConfigRequest(
																				activity);
																		pmsRequest.setConfig("Y", "N", "N",
																				new ApiClient.ApiCallback() {
																					@Override
																					public void onResult(String errMsg,
																							JSONObject data) {
																					}
																				});

																		// The pattern writes year, month and day with Korean
																		// unit characters, and the result fills the
																		// placeholder in the notice string.
																		SimpleDateFormat sdf = new SimpleDateFormat(
																				"yyyy년 MM월 dd일");
																		Date date = new Date();
																		String curDate = sdf.format(date);
																		new AlertDialog.Builder(activity)
																				.setTitle(R.string.push_agree_no_title)
																				.setMessage(String.format(
																						activity.getString(
																								R.string.push_agree_no_2022),
																						curDate))
																				.setPositiveButton(
																						activity.getString(
																								R.string.confirm),
																						new DialogInterface.OnClickListener() {
																							@Override
																							public void onClick(
																									DialogInterface dialog,
																									int which) {
																							}
																						})
																				.setCancelable(false).create().show();
																	}
																})
														.setNegativeButton(activity.getString(R.string.agree),
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog,
																			int which) {
																		// Agree mirrors the disagree branch with push on:
																		// GCMTokenCust true and config ("Y","Y","N"); the
																		// night flag stays "N" in both branches.
																		NetworkUtil.initDevice(regid, true, null,
																				activity);

																		SharedPreferences prefs = activity
																				.getSharedPreferences(
																						"B-Shopping_Prefs", 0);
																		SharedPreferences.Editor prefsEdit = prefs
																				.edit();
																		prefsEdit.putBoolean("GCMTokenCust", true);
																		prefsEdit.commit();

																		SetConfigRequest pmsRequest = new SetConfigRequest(
																				activity);
																		pmsRequest.setConfig("Y", "Y", "N",
																				new ApiClient.ApiCallback() {
																					@Override
																					public void onResult(String errMsg,
																							JSONObject data) {
																					}
																				});

																		SimpleDateFormat sdf = new SimpleDateFormat(
																				"yyyy년 MM월 dd일");
																		Date date = new Date();
																		String curDate = sdf.format(date);
																		new AlertDialog.Builder(activity)
																				.setTitle(R.string.push_agree_yes_title)
																				.setMessage(String.format(
																						activity.getString(
																								R.string.push_agree_yes_2022),
																						curDate))
																				.setPositiveButton(
																						activity.getString(
																								R.string.confirm),
																						new DialogInterface.OnClickListener() {
																							@Override
																							public void onClick(
																									DialogInterface dialog,
																									int which) {
																							}
																						})
																				.setCancelable(false).create().show();
																	}
																})
														.setCancelable(false).create().show();

											}

										}
									}
								}
							}, activity);
						}
					}
				});
			}
		});
	}

	@JavascriptInterface
	public void loginStatusApp(String loginId, String deviceName) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				MainActivity.instance.checkFingerprintLogin(loginId, deviceName);
			}
		});
	}

	@JavascriptInterface
	public void logoutAndroidApp() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Logs out through the SDK and blanks splashCustomerName; unlike logoutApp it
				// leaves cookies and web data in place.
				LogoutRequest logoutRequest = new LogoutRequest(MainActivity.instance);
				logoutRequest.logoutAndNotify(new LogoutRequest.LogoutCallback() {
					@Override
					public void onResult(ApiResult result, String custNo, String custName, String provider) {
						if (result.isSuccess()) {
							String logMsg = custNo + custName + provider;
						}
					}
				});

				SharedPreferences prefs = MainActivity.instance.getSharedPreferences("B-Shopping_Prefs", 0);
				SharedPreferences.Editor prefsEdit = prefs.edit();
				// Written at once, without waiting for the logout result.
				prefsEdit.putString("splashCustomerName", "");
				prefsEdit.commit();
			}
		});
	}

	@JavascriptInterface
	public void logoutApp() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Cookies and web data are cleared before the SDK logout is requested;
				// splashCustomerName is kept here.
				MainActivity.instance.clearCookiesAndWebData();

				LogoutRequest logoutRequest = new LogoutRequest(MainActivity.instance);
				logoutRequest.logoutAndNotify(new LogoutRequest.LogoutCallback() {
					@Override
					public void onResult(ApiResult result, String custNo, String custName, String provider) {
						if (result.isSuccess()) {
							String logMsg = custNo + custName + provider;
						}
					}
				});
			}
		});
	}


	@JavascriptInterface
	public void openOfferwall(final String userId, final String userAge, final String userGender) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Each value is applied only when supplied, so null keeps whatever VellezoSdk
				// holds from an earlier call.
				if (userId != null) {
					VellezoSdk.setUserId(userId);
				}
				if (userAge != null) {
					try {
						// userAge is read as a birth year; a non-numeric value such as "abc" is
						// caught, no birth year is set and the offer wall still opens.
						VellezoSdk.setBirthYear(Integer.parseInt(userAge));
					} catch (NumberFormatException e) {
						String errorMsg = e.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (userGender != null) {
					// Only "M", "F" and "U" map to a gender; any other string leaves the gender as
					// it was.
					switch (userGender) {
						case "M":
							VellezoSdk.setGender(Gender.MALE);
							break;
						case "F":
							VellezoSdk.setGender(Gender.FEMALE);
							break;
						case "U":
							VellezoSdk.setGender(Gender.UNKNOWN);
							break;
					}
				}
				VellezoSdk.openOfferWall();
			}
		});
	}

	@JavascriptInterface
	public void openOfferwallDetail(final String userId, final String campaignId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (userId != null) {
					VellezoSdk.setUserId(userId);
				}
				try {
					// A null or non-integer campaignId makes parseInt throw; the exception is
					// swallowed and no offer wall opens.
					VellezoSdk.openOfferWall(Integer.parseInt(campaignId), true, null, null, null);
				} catch (Exception e) {
				}
			}
		});
	}

	@JavascriptInterface
	public void openSettingBundle() {
		// Opens the system notification settings for this app; the package is sent under both the
		// "app_package"/"app_uid" keys and the android.provider.extra.APP_PACKAGE key.
		Intent intent = new Intent();
		intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
		intent.putExtra("app_package", activity.getPackageName());
		intent.putExtra("app_uid", activity.getApplicationInfo().uid);
		intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
		// Request code 131 marks the return from the settings screen in the activity's result
		// handling.
		activity.startActivityForResult(intent, 131);
	}

	@JavascriptInterface
	public void playMlivePip(String playUrl, String title, String apiKey) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The three page arguments go unchanged to showPip; closeMlive reverses it through
				// stopPip.
				MainActivity.instance.showPip(playUrl, title, apiKey);
			}
		});
	}

	@JavascriptInterface
	public void playIxmerio(String roomId, String shareScheme, String authToken) {
		String log = "key=" + roomId + ", sharedUrl=" + shareScheme + ", userId=" + authToken;

		{
			// The access key is picked by AppConstants.isDebug and set before any other IxmeRio
			// call, on each play.
			if (AppConstants.isDebug) {
				IxmeRio.setAccessKey("YOUR_IXMERIO_DEBUG_ACCESS_KEY");
			} else {
				IxmeRio.setAccessKey("YOUR_IXMERIO_RELEASE_ACCESS_KEY");
			}
			IxmeRioPlayerData ixmeRioPlayerData = new IxmeRioPlayerData(roomId);
			ixmeRioPlayerData.setKeepWindowStateOnPlayExecuted(false);

			// shareScheme must be non-null, since isEmpty is called on it; an empty string keeps
			// the share scheme set earlier.
			if (!shareScheme.isEmpty()) {
				AppSession.shareScheme = shareScheme;
				IxmeRio.setShareScheme(shareScheme);
			}

			ixmeRioPlayerData.setReferrer("referrer");

			IxmeRio.setKeepPlayVideoOnHeadphoneUnplugged(true, true);
			IxmeRio.setAutoResumeVideoOnCallEnded(false);
			IxmeRio.setKeepAspectOnTabletPortrait(true);

			// A non-empty token logs the viewer in; null or empty resets IxmeRio to no user.
			if(!TextUtils.isEmpty(authToken)) {
				IxmeRio.setAuthToken(authToken);
			}else {
				IxmeRio.resetUser();
			}

			IxmeRio.setMuteWhenPlayStart(true);
			// Runs on the bridge thread, as this method posts nothing to the handler.
			IxmeRio.play(MainActivity.instance, ixmeRioPlayerData);

		}
	}

	@JavascriptInterface
	public void playIxmerioPreview(String roomId, String authKey) {
		if(AppConstants.isDebug){
			IxmeRio.setAccessKey("YOUR_IXMERIO_DEBUG_ACCESS_KEY");
		}else{

			IxmeRio.setAccessKey("YOUR_IXMERIO_RELEASE_ACCESS_KEY");
		}
		// The preview is a 216 dp square popup raised 70 dp from the bottom; tapping it starts
		// full playback of the same room.
		IxmeRioPreviewData ixmeRioPreviewData = new IxmeRioPreviewData(roomId);
		ixmeRioPreviewData.setUseCloseButton(true);
		// 왼쪽이나 오른쪽으로 swipe해서 닫기
		ixmeRioPreviewData.setEnabledSwipeOut(true);
		ixmeRioPreviewData.setUseCustomAction(true);
		// 프리뷰 사이즈, 마진 추가
		ixmeRioPreviewData.setHeight(WebViewUtil.dpToPx(activity, 216.0F));
		ixmeRioPreviewData.setWidth(WebViewUtil.dpToPx(activity, 216.0F));
		ixmeRioPreviewData.setMarginBottom(WebViewUtil.dpToPx(activity, 70.0F));

		// The player setup from playIxmerio is repeated at tap time, using the authKey captured
		// when the preview was built.
		ixmeRioPreviewData.setOnClickListener(view -> {
			// 썸네일을 클릭 시 플레이어 실행
			IxmeRio.setPreviewTransitionAnimation(MainActivity.instance, view);
			IxmeRioPlayerData ixmeRioPlayerData2 = new IxmeRioPlayerData(roomId);
			ixmeRioPlayerData2.setKeepWindowStateOnPlayExecuted(false);
			ixmeRioPlayerData2.setReferrer("referrer");
			IxmeRio.setKeepPlayVideoOnHeadphoneUnplugged(true, true);
			IxmeRio.setAutoResumeVideoOnCallEnded(false);
			IxmeRio.setKeepAspectOnTabletPortrait(true);
			IxmeRio.setMuteWhenPlayStart(true);

			if(!TextUtils.isEmpty(authKey)) {
				IxmeRio.setAuthToken(authKey);
			}else {
				IxmeRio.resetUser();
			}
			IxmeRio.play(MainActivity.instance, ixmeRioPlayerData2);
		});
		// Shown after a 200 ms delay on the handler, once the preview data is fully configured.
		handler.postDelayed(() -> {
			IxmeRio.showPreviewPopup(MainActivity.instance, ixmeRioPreviewData);
		},200);

	}

	@JavascriptInterface
	public void playIxmerioPreview(String roomId, String authKey, String shareScheme) {
		if(AppConstants.isDebug){
			IxmeRio.setAccessKey("YOUR_IXMERIO_DEBUG_ACCESS_KEY");
		}else{
			IxmeRio.setAccessKey("YOUR_IXMERIO_RELEASE_ACCESS_KEY");
		}
		IxmeRioPreviewData ixmeRioPreviewData = new IxmeRioPreviewData(roomId);
		ixmeRioPreviewData.setUseCloseButton(true);
		// 왼쪽이나 오른쪽으로 swipe해서 닫기
		ixmeRioPreviewData.setEnabledSwipeOut(true);
		ixmeRioPreviewData.setUseCustomAction(true);
		// 프리뷰 사이즈, 마진 추가
		ixmeRioPreviewData.setHeight(WebViewUtil.dpToPx(activity, 216.0F));
		ixmeRioPreviewData.setWidth(WebViewUtil.dpToPx(activity, 216.0F));
		ixmeRioPreviewData.setMarginBottom(WebViewUtil.dpToPx(activity, 70.0F));

		ixmeRioPreviewData.setOnClickListener(view -> {
			// 썸네일을 클릭 시 플레이어 실행
			IxmeRio.setPreviewTransitionAnimation(MainActivity.instance, view);
			IxmeRioPlayerData ixmeRioPlayerData2 = new IxmeRioPlayerData(roomId);
			ixmeRioPlayerData2.setKeepWindowStateOnPlayExecuted(false);
			ixmeRioPlayerData2.setReferrer("referrer");
			IxmeRio.setKeepPlayVideoOnHeadphoneUnplugged(true, true);
			IxmeRio.setAutoResumeVideoOnCallEnded(false);
			IxmeRio.setKeepAspectOnTabletPortrait(true);
			IxmeRio.setMuteWhenPlayStart(true);

			if(!TextUtils.isEmpty(authKey)) {
				IxmeRio.setAuthToken(authKey);
			}else {
				IxmeRio.resetUser();
			}

			if(!TextUtils.isEmpty(shareScheme)) {
				AppSession.shareScheme = shareScheme;
				IxmeRio.setShareScheme(shareScheme);
			}
			IxmeRio.play(MainActivity.instance, ixmeRioPlayerData2);
		});
		handler.postDelayed(() -> {
			IxmeRio.showPreviewPopup(MainActivity.instance, ixmeRioPreviewData);
		},200);

	}

	@JavascriptInterface
	public void playIxmerioSetauthToken(String authToken){
		try {
			// Null or empty tokens are ignored, so this can set a token but never clear it; an
			// empty token passed to playIxmerio is what resets the user.
			if(!TextUtils.isEmpty(authToken)) {
				IxmeRio.setAuthToken(authToken);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void requestPayAuth() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				MainActivity.instance.startFingerprintPay();
			}
		});
	}

	@JavascriptInterface
	public void runWebBrowser(String url) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The page's URL is handed to ACTION_VIEW; if nothing can open it, the
					// exception is caught and printed.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void setPayInfo(String jsonData) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				MainActivity.instance.registerFingerprintPay(jsonData);
			}
		});
	}

	@JavascriptInterface
	public void setPush(String push01, String push02) {
		// The two-argument form passes "0", so no consent dialog is shown.
		setPush(push01, push02, "0");
	}

	@JavascriptInterface
	public void setPush(String push01, String push02, String push03) {
		// Only the exact string "1" counts as on; null, "0" or "Y" all mean off.
		boolean p01 = "1".equals(push01) ? true : false;
		boolean p02 = "1".equals(push02) ? true : false;
		boolean pConfirm = "1".equals(push03) ? true : false;

		final String regid = SdkSettings.getRegistrationId(MainActivity.instance);

		SharedPreferences prefs = activity.getSharedPreferences("B-Shopping_Prefs", 0);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		// The night value is "Y" only when main push is also on: "1","1" sends ("Y","Y","Y"),
		// while "0","1" sends ("Y","N","N"); the stored night flag still keeps p02 as given.
		new SetConfigRequest(activity).setConfig("Y", p01 ? "Y" : "N", p01 && p02 ? "Y" : "N", new ApiClient.ApiCallback() {
			@Override
			public void onResult(String errMsg, JSONObject data) {
			}
		});

		// Same key split that getAppPushStatus reads back.
		if (AppSession.loginStatus != null && AppSession.loginStatus.loginYn == 1) {
			prefsEdit.putBoolean("GCMTokenCust", p01);
			prefsEdit.putBoolean("GCMTokenNightCust", p02);
		} else {
			prefsEdit.putBoolean("GCMToken", p01);
			prefsEdit.putBoolean("GCMTokenNight", p02);
		}
		prefsEdit.commit();

		// With confirmation, registration happens inside showPushConsentDialog on the handler
		// thread, followed by a notice; otherwise initDevice is called here and no dialog appears.
		if (pConfirm) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showPushConsentDialog(regid, p01);
				}
			});
		} else {
			NetworkUtil.initDevice(regid, p01, null, activity);
		}
	}

	/**
	 * Registers the device with the chosen push state, then shows a non-cancellable notice filled
	 * with today's date in year.month.day form; its confirm button only closes it.
	 */
	private void showPushConsentDialog(String regid, boolean enabled) {
		final String device_id = regid;
		Date dt = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		String curDateStr = sdf.format(dt);

		NetworkUtil.initDevice(device_id, enabled, null, activity);

		if(enabled) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.push_agree_yes_title)
					.setMessage(String.format(activity.getString(R.string.push_agree_yes_settting_2023), curDateStr))
					.setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setCancelable(false)
					.create()
					.show();
		}
		else{
			new AlertDialog.Builder(activity)
					.setTitle(R.string.push_agree_no_title)
					.setMessage(String.format(activity.getString(R.string.push_agree_no_settting_2023), curDateStr))
					.setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setCancelable(false)
					.create()
					.show();
		}
	}

	@JavascriptInterface
	public void showLoding() {
		handler.post(new Runnable() {
			@Override
			public void run() {

				// Shows the bar directly rather than through the activity, and resets it to 0 so
				// progress starts empty each time.
				ProgressBar progressBar = MainActivity.instance.findViewById(R.id.progressBar);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);

			}
		});
	}

	@JavascriptInterface
	public void stopIxmerio() {
		// Closes the IxmeRio player straight from the bridge thread, without posting.
		IxmeRio.close();
	}

	@JavascriptInterface
	public void tIdLogin(String regid) {
		// With the status cleared, the sso_login_id below is only kept if another call has filled
		// AppSession.loginStatus again before the SSO result arrives.
		AppSession.loginStatus = null;

		NetworkUtil.getTIDClientsecret(regid, new Callback() {
			@Override
			public void callback(Object result) {
				// The callback assumes result is an ApiResponseTIDClientsecret and reads its
				// fields straight away.
				ApiResponseTIDClientsecret tidData = (ApiResponseTIDClientsecret)result;
				HashMap<String, String> request_info = new HashMap<String, String>();
				request_info.put("client_id", tidData.clientId);
				request_info.put("client_secret", tidData.clientSecret);
				request_info.put("redirect_uri", tidData.returnUri);
				request_info.put("scope", "openid");
				// Holds a percent-encoded space, asking for both an ID token and an access token.
				request_info.put("response_type", "id_token%20token");
				request_info.put("state", tidData.state);
				request_info.put("nonce", tidData.nonce);

				SSOInterface sso_interface = new SSOInterface();
				// Login is forced in the app through SSOInterface, using the Custom Tabs service
				// action.
				sso_interface.loginForceInApp(activity, request_info, "android.support.customtabs.action.CustomTabsService",
						new SSOInterface.ResultCallback() {
							@Override
							public void onResult(HashMap<String, String> result) {
								String redirect_uri;
								// Error "0" means success: the page goes to
								// returnUri#id_token=…&token_type=…&chnl_q=…&sso_session_id=…&sso_login_id=….
								if("0".equals(result.get("error"))) {
									if(AppSession.loginStatus != null) {
										AppSession.loginStatus.tidLoginId = result.get("sso_login_id");
									}

									redirect_uri = tidData.returnUri+"#id_token=" + result.get("id_token") + "&token_type=" + result.get("token_type") +
											"&chnl_q=" + tidData.chnl_q +"&sso_session_id=" + result.get("sso_session_id") +"&sso_login_id=" + result.get("sso_login_id");
									webView.loadUrl(redirect_uri);
								}else {
									// Codes "3114" and "1500" end the flow with no navigation; any
									// other code is sent as returnUri?error=<code>&chnl_q=….
									if("3114".equals(result.get("error")) || "1500".equals(result.get("error"))) {
										return;
									}
									redirect_uri = tidData.returnUri+"?error="+ result.get("error") +"&chnl_q=" + tidData.chnl_q;
									webView.loadUrl(redirect_uri);

								}
							}
						});
			}
		});
	}

	@JavascriptInterface
	public void tIdPassword(String regid) {
		// Password check: unlike tIdLogin it sends login_id, asks only for an id_token, passes
		// AppSession.authMode and never touches AppSession.loginStatus.
		NetworkUtil.getTIDClientsecret(regid, new Callback() {
			@Override
			public void callback(Object result) {
				ApiResponseTIDClientsecret tidData = (ApiResponseTIDClientsecret)result;
				HashMap<String, String> request_info = new HashMap<String, String>();
				request_info.put("login_id", tidData.loginId);
				request_info.put("client_id", tidData.clientId);
				request_info.put("client_secret", tidData.clientSecret);
				request_info.put("redirect_uri", tidData.returnUri);
				request_info.put("scope", "openid");
				request_info.put("response_type", "id_token");
				request_info.put("state", tidData.state);
				request_info.put("nonce", tidData.nonce);

				SSOInterface sso_interface = new SSOInterface();
				sso_interface.authPassword(activity, request_info, AppSession.authMode, new SSOInterface.ResultCallback() {
					@Override
					public void onResult(HashMap<String,String> result) {

						String redirect_uri;


						if("0".equals(result.get("error"))) {
							// Same success fragment as tIdLogin, without sso_login_id.
							redirect_uri = tidData.returnUri+"#id_token=" + result.get("id_token") + "&token_type=" + result.get("token_type") +
									"&chnl_q=" + tidData.chnl_q +"&sso_session_id=" + result.get("sso_session_id");
							webView.loadUrl(redirect_uri);
						}else {

							if("3114".equals(result.get("error")) || "1500".equals(result.get("error"))) {
								return;
							}
							redirect_uri = tidData.returnUri+"?error="+ result.get("error") +"&chnl_q=" + tidData.chnl_q;
							webView.loadUrl(redirect_uri);

						}
					}
				});
			}
		});
	}

	@JavascriptInterface
	public String unsetAppPayInfo() {
		return MainActivity.instance.disableFingerprintPay();
	}

	@JavascriptInterface
	public void webReady() {
		handler.post(new Runnable() {
			@Override
			public void run() {

				// Same end call as hideLoding.
				MainActivity.instance.hideProgressBar();

			}
		});
	}

	@JavascriptInterface
	public void withdrawApp() {
		handler.post(new Runnable() {
			@Override
			public void run() {

				// Push is switched off on the server first, and the SDK logout is requested only
				// in that request's callback.
				SetConfigRequest pmsRequest = new SetConfigRequest(activity);
				pmsRequest.setConfig("Y", "N", "N", new ApiClient.ApiCallback() {
					@Override
					public void onResult(String errMsg, JSONObject data) {
						LogoutRequest logoutRequest = new LogoutRequest(activity);
						logoutRequest.logoutAndNotify(new LogoutRequest.LogoutCallback() {
							@Override
							public void onResult(ApiResult result, String custNo, String custName, String provider) {
								result.isSuccess();
							}
						});
					}
				});


				// Cleared as soon as the config request is sent, without waiting for either
				// callback.
				AppSession.loginStatus = null;

				String regid = SdkSettings.getRegistrationId(MainActivity.instance);
				// Unlike the other initDevice calls here, this one passes an extra "0"; the device
				// is registered with push off.
				NetworkUtil.initDevice(regid, false, "0", null, activity);
			}
		});
	}

	@JavascriptInterface
	public void setActionBarCount(String count, String color, String bg_color) {
	}

}
