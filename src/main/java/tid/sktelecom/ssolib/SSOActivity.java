/*
 * Hosts a single sign-on screen in one of two modes picked by the "layout" intent extra: a native
 * picker built from the SSO tokens stored by SSOInterface, or a web login shown in a main WebView
 * with a sub WebView overlaid for secondary pages. Click handlers, WebView callbacks and
 * background tasks record the outcome in resultCode, callResult and errorCode, call
 * markResultReady, then finishActivity. onDestroy delivers that outcome to the ResponseCallback
 * captured at creation. In web mode, SslCheckTask probes the host before loadWebView runs. Page
 * commands go through handleWebviewCommand, and device-account lookups pass a GET_ACCOUNTS
 * permission step before answering the page through javascript: URLs.
 */
package tid.sktelecom.ssolib;

import sk.com.talsavia.R;
import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.skplanet.fido.uaf.tidclient.RpClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import androidx.core.content.ContextCompat;
import app.prefs.PrefsStore;
import app.security.DeviceUtils;
import app.security.LoadingView;
import app.security.PopupDialog;
import app.security.SsoLog;
import app.trust.TrustAllManager;

import org.json.JSONObject;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.http.SSOWebView;
import tid.sktelecom.ssolib.model.SSOToken;
import tid.sktelecom.ssolib.model.WebViewDefault;
import tid.sktelecom.ssolib.model.WebViewSocialLogin;
import tid.sktelecom.ssolib.model.WebViewType;

/**
 * Also acts as the touch listener for the sub WebView, which it uses to build the back-navigation
 * history in urlHistory.
 */
public class SSOActivity extends Activity implements View.OnTouchListener
{
	/**
	 * Gates delivery in onDestroy: every code except CANCEL reaches the callback only after
	 * markResultReady has set this. It is never cleared.
	 */
	private boolean resultReady = false;

	/**
	 * Read once in onCreate from SSOInterface.pendingCallback. When it is null, onDestroy reports
	 * nothing.
	 */
	private SSOInterface.ResponseCallback responseCallback = null;
	/**
	 * One of "CANCEL", "SELECTID", "NEWID", "ID_PW_LOGIN", "CHANNEL_ID_LOGIN", "NO TOKENS", "OK",
	 * "FAIL" or "SSL_VERIFY_FAIL". A null or empty value becomes "CANCEL" in onDestroy.
	 */
	private String resultCode;
	/**
	 * Payload sent with resultCode: the chosen login ID for SELECTID, the parsed login result for
	 * OK, or a short message for some failures. It may stay null.
	 */
	private String callResult;

	/**
	 * Recorded for SSL or network failures. For "FAIL" and "SSL_VERIFY_FAIL" it takes precedence
	 * over onResponse2 in onDestroy.
	 */
	private ErrorCode errorCode;

	private PopupDialog popupDialog;
	private Context context;
	private LoadingView loadingView;
	/**
	 * Number of account rows added by addAccountItems since the last showAccountList reset.
	 */
	private int listedCount = 0;
	/**
	 * Ensures the description text and button listeners are set up only once, even though
	 * showAccountList runs again on every onResume and after each logout.
	 */
	private boolean listInitialized = false;

	/**
	 * Login ID of the row whose logout icon was tapped. confirmListener reads it once the dialog
	 * is confirmed.
	 */
	private String selectedLoginId;
	private Intent intent;

	/**
	 * Running host probe. It is cancelled and cleared by finishActivity and onDestroy so that
	 * onPostExecute cannot act on a finished activity.
	 */
	SslCheckTask sslCheckTask;

	/**
	 * Latest command object built by handleWebviewCommand. AccountInfoTask reuses it to open the
	 * deferred sub page.
	 */
	private WebViewType webViewType;
	private SSOWebView mainWebView = null;
	private SSOWebView subWebView = null;
	RelativeLayout mainLayout;
	RelativeLayout subLayout;
	private TextView subTitleView;

	/**
	 * URL last loaded into the sub WebView by WebViewRunnable. onTouch pushes it onto urlHistory.
	 */
	private String currentSubUrl;
	/**
	 * Stack of sub WebView URLs that onBackPressed walks back through, newest last.
	 */
	private ArrayList<String> urlHistory = new ArrayList<String>();

	ArrayList<SSOToken> tokenList;

	/**
	 * Taken from the intent. A non-null linkChannelId switches showAccountList to the
	 * linked-channel header, and linkIsRealName then replaces the isRealName extra.
	 */
	private String tmapId, linkChannelId, linkChannelName;
	private boolean linkIsRealName;

	/**
	 * Static, so it is shared by every instance. It is set when the loading dialog is cancelled
	 * and cleared in showAccountList. While set, the logout callbacks skip token deletion and
	 * screen updates.
	 */
	private static boolean cancelledByUser;

	/**
	 * Request code the file chooser result must carry. fileCallback receives the chosen URIs in
	 * onActivityResult and is cleared after each delivery.
	 */
	public static int fileChooserRequestCode = 23456;
	public ValueCallback<Uri[]> fileCallback;

	/**
	 * Random code chosen by chooseAccount. onActivityResult uses it to recognise the account
	 * chooser's reply.
	 */
	private int accountRequestCode;
	/**
	 * Account kind being looked up: GOOGLE_ACCOUNT when the main page asks for it, NAVER_ACCOUNT
	 * when handleWebviewCommand sees a popup that wants a callback.
	 */
	private AccountType accountType;
	/**
	 * Timer that runs AccountInfoTask. It is cancelled before a replacement is scheduled and again
	 * in onDestroy.
	 */
	private Timer t;

	/**
	 * 0 until requestAccountPermission picks a random value from 1 to 32767. Permission replies
	 * carrying any other code are ignored.
	 */
	private int permissionRequestCode = 0;
	private LayoutType layoutType;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to RpClient first, whichever request produced it.
		RpClient.onActivityResult(requestCode, resultCode, data);

		if(requestCode == accountRequestCode)
		{
			// data == null이면서 resultCode == 0인 경우에는 Cancel 혹은 Back버튼 클릭인 경우임.
			if(data != null)
			{
				// "authAccount" and "accountType" are the AccountManager keys for the chosen
				// account's name and type.
				Bundle bundle = data.getExtras();
				String account = bundle.getString("authAccount");
				String  type = bundle.getString("accountType");
				SsoLog.debugWithTag(SsoLog.getTag(), "Account Name: " + account + ", Account Type:" + type);

				// An empty account name ends handling without telling the page anything.
				if (TextUtils.isEmpty(account)) return;

				// 로그인 사용자 정보 전달 (Account Name, Account type, rsa kid 값)
				String rsaKidStr = new PrefsStore(context).getDecrypted("PREF_RSA_KID", "");
				// With no stored RSA kid the page is not told about the account.
				if (TextUtils.isEmpty(rsaKidStr)) return;

				// The kid is suffixed with "TID" before DeviceUtils.hashString, and only the hash
				// is passed to the page as the third argument.
				String rsaKidHash = DeviceUtils.hashString(rsaKidStr + "TID");
				// Any type other than the NAVER_ACCOUNT type string is reported as "google".
				String accountType = "com.nhn.android.naveraccount".equals(type) ? "naver" : "google";
				// The three values are concatenated into single-quoted JavaScript string literals
				// and run in the main page.
				mainWebView.loadUrl("javascript:setGoogleAccountInfo('" + account + "', '" + accountType + "', '" + rsaKidHash + "');");
			}
			else if (resultCode == RESULT_CANCELED && accountType == AccountType.NAVER_ACCOUNT)
			{
				// A chooser closed without data while looking up a NAVER_ACCOUNT closes the sub
				// view as if its close icon were tapped. A cancelled GOOGLE_ACCOUNT lookup does
				// nothing further.
				handleWebviewCommand("closeWebview", "closeWebview");
			}

			// Returning here keeps an account reply from also being treated as a file-chooser
			// reply.
			return;
		}
		if(requestCode == fileChooserRequestCode)
		{
			if(resultCode == RESULT_OK)
			{
				if(fileCallback == null) return;

				// parseResult turns the returned intent into the URI array the page's file input
				// expects.
				Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
				fileCallback.onReceiveValue(results);
				// Cleared so that a later result cannot be delivered to the same callback twice.
				fileCallback = null;
			}
			else
			{
				fileCallback.onReceiveValue(null);
				fileCallback = null;
			}

			return;
		}
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			// While the sub view is shown, back walks urlHistory. With history [A, B] and C on
			// screen, back loads B and pops it, and the next back loads A. When history is empty
			// or its top equals the current URL, the sub view is closed instead.
			if(subWebView != null && subLayout.getVisibility() == View.VISIBLE)
			{
				if(urlHistory.size() > 0 && !urlHistory.get(urlHistory.size() - 1).equals(subWebView.getUrl()))
				{
					subWebView.loadUrl(urlHistory.get(urlHistory.size() - 1));
					urlHistory.remove(urlHistory.size() - 1);
				}
				else
				{
					handleWebviewCommand("closeWebview", "closeWebview");
				}
			}
			else if(mainWebView != null)
			{
				// Otherwise the main page's historyBack() script decides what back does, so the
				// activity does not finish here.
				mainWebView.loadUrl("javascript:historyBack()");
			}
			else
			{
				super.onBackPressed();
			}
		}
		catch (Exception e)
		{
			// Any failure while navigating falls back to the default behaviour, which finishes the
			// activity.
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		SsoLog.debug(">>>>>>> Activity onConfigurationChanged <<<<<<<");
		if (newConfig != null)
			SsoLog.debug(newConfig.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SsoLog.debug(">>>>>>> Activity onCreate <<<<<<<");

		setContentView(R.layout.ssolib_activity_sso);

		context = this;
		// The reference is copied here, so later changes to SSOInterface.pendingCallback do not
		// affect this activity.
		responseCallback = SSOInterface.pendingCallback;

		if(loadingView == null)
		{
			loadingView = new LoadingView(context);
			// Cancelling the loading dialog aborts the pending SSOInterface request and raises
			// cancelledByUser. Only the WEBVIEW layout also finishes. In SELECT_ACCOUNT mode the
			// list stays up.
			loadingView.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					try
					{
						if(loadingView != null)
						{
							loadingView.dismiss();
							SSOInterface.cancelPendingRequest();

							cancelledByUser = true;

							if(layoutType == LayoutType.WEBVIEW)
							{
								finishActivity();
							}
						}
					}
					catch(Exception e)
					{
						SsoLog.debug("BadToken ,e=" + e.getMessage());
					}
				}
			});
		}

		this.intent = getIntent();
		if(this.intent != null)
		{
			this.tmapId = this.intent.getStringExtra("tmapID");
			this.linkChannelName = this.intent.getStringExtra("linkChannelName");
			this.linkChannelId = this.intent.getStringExtra("linkChannelID");
			this.linkIsRealName = this.intent.getBooleanExtra("linkIsRealName", false);

			// The extra is matched against LayoutType values: 0 selects SELECT_ACCOUNT and 1
			// selects WEBVIEW. The default is -1.
			int intType = this.intent.getIntExtra("layout", -1);

			if(intType == LayoutType.SELECT_ACCOUNT.getValue()) layoutType = LayoutType.SELECT_ACCOUNT;
			else if(intType == LayoutType.WEBVIEW.getValue()) layoutType = LayoutType.WEBVIEW;

			if(layoutType.getValue() == LayoutType.SELECT_ACCOUNT.getValue())
			{
				ImageView closeButton = (ImageView) findViewById(R.id.ssolib_imageview_navi);
				// The navigation close icon reports CANCEL as a ready result.
				closeButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resultCode = "CANCEL";
						markResultReady();
						finishActivity();
					}
				});
				// Builds the list now. onResume builds it again each time the activity comes
				// forward.
				showAccountList();
			}
			else if(layoutType.getValue() == LayoutType.WEBVIEW.getValue())
			{
				try
				{
					if(loadingView != null)
						loadingView.showWithColor(Color.WHITE);
				}
				catch(Exception e)
				{
					SsoLog.debug("BadToken ,e=" + e.getMessage());
				}

				// The host, path and query are handed to SslCheckTask, and the WebView is only
				// loaded from its onPostExecute once the probe passes.
				String url = DefaultConstants.getHostUrl();
				String path = this.intent.getStringExtra("url");
				String param = this.intent.getStringExtra("parameter");

				sslCheckTask = new SslCheckTask();
				sslCheckTask.execute(url, path, param);

				// From Android O on, the whole window and its descendants are excluded from
				// autofill.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
				}
			}
			else
			{
				finishActivity();
			}
		}
		else
		{
			finishActivity();
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			if(loadingView != null)
			{
				loadingView.dismiss();
				loadingView = null;
			}
		}
		catch(Exception e)
		{
			SsoLog.debug("BadToken ,e=" + e.getMessage());
		}

		try
		{
			if(popupDialog != null)
			{
				popupDialog.dismiss();
				popupDialog = null;
			}
		}
		catch(Exception e)
		{
			SsoLog.debug("BadToken ,e=" + e.getMessage());
		}

		// AsyncTask.cancel makes the framework call onCancelled instead of onPostExecute, so a
		// late probe cannot load a WebView or change the result.
		if(sslCheckTask != null)
		{
			sslCheckTask.cancel(true);
			sslCheckTask = null;
		}

		if (subWebView != null)
			subWebView = null;

		if (mainWebView != null)
			mainWebView = null;

		// CANCEL is reported whether or not the result was marked ready. Any other code is
		// reported only after markResultReady, so a code such as FAIL set by onError alone
		// produces no callback.
		if(resultCode == null || "".equals(resultCode))
			resultCode = "CANCEL";

		SsoLog.debug("mResultCode=" + resultCode + ", callResult=" + callResult);

		if("CANCEL".equals(resultCode))
		{
			if(responseCallback != null)
				responseCallback.onResponse2("CANCEL", callResult);
		}
		else if(resultReady)
		{
			if(responseCallback != null)
			{
				// For failure codes, a recorded errorCode goes to onError. Without one, the plain
				// code and callResult go to onResponse2.
				if("SSL_VERIFY_FAIL".equals(resultCode) || "FAIL".equals(resultCode))
				{
					if(errorCode != null)
						responseCallback.onError(errorCode);
					else
						responseCallback.onResponse2(resultCode, callResult);
				}
				else
				{
					responseCallback.onResponse2(resultCode, callResult);
				}
			}
		}

		// Stops any pending AccountInfoTask from posting to a destroyed activity.
		if(t != null)
			t.cancel();

		super.onDestroy();

		SsoLog.debug(">>>>>>> Activity onDestroy <<<<<<<");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Any key, including back before onBackPressed runs, records CANCEL. A handler that later
		// sets another code overwrites it.
		resultCode = "CANCEL";
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		try
		{
			// Replies to permission requests made elsewhere are ignored.
			if(requestCode != permissionRequestCode)
				return;

			// An empty result, which the platform delivers when a request is interrupted, or
			// arrays of unequal length are logged and ignored.
			if(grantResults.length <= 0 || grantResults.length != permissions.length)
			{
				SsoLog.debugWithTag(SsoLog.getTag(), "onRequestPermissionsResult is not valid.");
				return;
			}

			for(int i = 0; i < grantResults.length; i++)
			{
				if(Manifest.permission.GET_ACCOUNTS.equalsIgnoreCase(permissions[i]))
				{
					SsoLog.debugWithTag(SsoLog.getTag(), "Get permission : " + permissions[i] + " is " + (grantResults[i] == 0 ? "GRANTED" : "DENIED"));
					// 0 is PackageManager.PERMISSION_GRANTED, and a grant goes straight on to the
					// account chooser.
					if(grantResults[i] == 0)
					{
						chooseAccount();
					}
					else
					{
						if (this.accountType == AccountType.NAVER_ACCOUNT)
						{
							// A denial during a NAVER_ACCOUNT lookup closes the sub view. A
							// GOOGLE_ACCOUNT denial leaves the page waiting.
							handleWebviewCommand("closeWebview", "closeWebview");
						}
					}

					// Only the first GET_ACCOUNTS entry in the reply is acted on.
					return;
				}
			}
		}
		catch(Exception e)
		{
			SsoLog.errorWithTag(SsoLog.getTag(), e.toString());
		}
	}

	@Override
	protected void onResume()
	{
		// The list is rebuilt on every resume so tokens added or removed while the activity was in
		// the background are shown. showAccountList clears the old rows first.
		if(layoutType == LayoutType.SELECT_ACCOUNT)
		{
			SsoLog.debug("onResume");
			showAccountList();
		}
		super.onResume();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only the sub WebView is registered with this listener, in loadWebView.
		if(v instanceof WebView)
		{
			WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
			if (hr == null) return false;

			// The URL is recorded on touch, before any link loads, so urlHistory holds the page
			// the user leaves. Null URLs and repeats of the top entry are skipped.
			String url = currentSubUrl;
			if (url == null)
				return false;
			if (!urlHistory.isEmpty() && urlHistory.get(urlHistory.size() - 1).equals(url))
				return false;

			urlHistory.add(url);
		}

		// Always returns false so the WebView still receives and handles the touch itself.
		return false;
	}

	private boolean hasAccountPermission()
	{
		boolean result = true;
		// Before Android M, permissions are granted at install time, so true is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == 0);
		}
		return result;
	}

	/**
	 * Appends one row to the list body for each token whose real-name flag equals realYN, ignoring
	 * case. Other tokens are skipped, which lets callers add the "Y" and "N" groups from one list
	 * in a chosen order. enableLogin false disables the login area, leaving only the logout icon
	 * active.
	 */
	private void addAccountItems(RealNameType realNameType, ArrayList<SSOToken> list, boolean enableLogin, final String realYN)
	{
		ScrollView scrollView = findViewById(R.id.ssolib_scrollview);

		int ssolib_string_realid_y = R.string.ssolib_string_realid_y;
		int ssolib_string_realid_n = R.string.ssolib_string_realid_n;
		int ssolib_string_tmapid = R.string.ssolib_string_tmapid;

		int ssolib_btn_login_realname = R.drawable.ssolib_btn_login_realname;
		int ssolib_btn_logout_realname = R.drawable.ssolib_btn_logout_realname;
		int ssolib_btn_logout_non_realname = R.drawable.ssolib_btn_logout_non_realname;
		int ssolib_btn_login_non_realname = R.drawable.ssolib_btn_login_non_realname;

		int ssolib_color_text_white_gray01 = R.color.ssolib_color_text_white_gray01;
		int ssolib_color_gray_01 = R.color.ssolib_color_gray_01;
		int ssolib_color_text_grayd3_gray60 = R.color.ssolib_color_text_grayd3_gray60;
		int ssolib_color_gray_60 = R.color.ssolib_color_gray_60;

		LinearLayout accountListBody = findViewById(R.id.ssolib_layout_account_list_body);

		// Row height in dp. It is converted per call with dpToPx, so on a density-2.0 screen it
		// becomes 100 px.
		int ssolib_layout_height_m = 50;

		for (SSOToken token : list)
		{
			if (!realYN.equalsIgnoreCase(token.getRealYN()))
				continue;

			listedCount++;

			AccountItem accountItem = new AccountItem();
			accountItem.token = token;

			RelativeLayout accountItemLayout = new RelativeLayout(context);
			accountItemLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			// A 10 dp bottom padding separates consecutive rows.
			int accountItemAdditionalSpace = (int) dpToPx(context, 10.0f);
			accountItemLayout.setPadding(0, 0, 0, accountItemAdditionalSpace);

			LinearLayout innerLoginLayout = new LinearLayout(context);
			LinearLayout.LayoutParams accountItemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)dpToPx(context, ssolib_layout_height_m), 1);
			innerLoginLayout.setOrientation(LinearLayout.VERTICAL);
			accountItemLayoutParams.setMargins(0, 0, (int)dpToPx(context, 1.0f), 0);
			innerLoginLayout.setLayoutParams(accountItemLayoutParams);
			innerLoginLayout.setClickable(true);
			innerLoginLayout.setEnabled(enableLogin);

			LinearLayout nameAndDesc = new LinearLayout(context);
			nameAndDesc.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams nameAndDescLayoutParams = new LinearLayout.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, (int)dpToPx(context, ssolib_layout_height_m));
			// The 44 dp right margin matches the logout icon width, so the name and description do
			// not run under the icon.
			nameAndDescLayoutParams.setMargins((int)dpToPx(context, 13.0f), (int)dpToPx(context, 5.0f), (int)dpToPx(context, 44.0f), (int)dpToPx(context, 5.0f));
			nameAndDesc.setLayoutParams(nameAndDescLayoutParams);

			TextView name = new TextView(context);
			name.setTypeface(Typeface.SANS_SERIF);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
			name.setClickable(false);
			name.setSingleLine();
			name.setEllipsize(TextUtils.TruncateAt.END);
			accountItem.nameView = name;

			TextView description = new TextView(context);
			description.setTypeface(Typeface.SANS_SERIF);
			description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
			description.setClickable(false);
			description.setSingleLine();
			accountItem.descView = description;

			nameAndDesc.addView(name);
			nameAndDesc.addView(description);

			innerLoginLayout.addView(nameAndDesc);

			ImageView logout = new ImageView(context);
			logout.setScaleType(ImageView.ScaleType.CENTER);
			logout.setImageResource(ssolib_btn_logout_realname);
			logout.setClickable(true);
			RelativeLayout.LayoutParams logoutParam = new RelativeLayout.LayoutParams((int)dpToPx(context, 44), (int)dpToPx(context, ssolib_layout_height_m));
			logoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			accountItem.logoutView = logout;

			// Only "Y", ignoring case, counts as a real-name ID. Every other value gets the
			// non-real-name styling.
			boolean isRealID = "Y".equalsIgnoreCase(token.getRealYN());

			name.setText(token.getLoginID());
			if (isRealID)
			{
				innerLoginLayout.setBackgroundResource(ssolib_btn_login_realname);
				name.setTextColor(getResources().getColorStateList(ssolib_color_text_white_gray01));
				description.setTextColor(getResources().getColorStateList(ssolib_color_text_grayd3_gray60));
				description.setText(getString(ssolib_string_realid_y));
				logout.setImageResource(ssolib_btn_logout_realname);
			}
			else
			{
				innerLoginLayout.setBackgroundResource(ssolib_btn_login_non_realname);
				name.setTextColor(getResources().getColorStateList(ssolib_color_gray_01));
				description.setTextColor(getResources().getColorStateList(ssolib_color_gray_60));
				description.setText(getString(ssolib_string_realid_n));
				logout.setImageResource(ssolib_btn_logout_non_realname);

				// Recolours the first occurrence of the highlight phrase inside the non-real-name
				// description with the colour value shown.
				setColoredText(description, getString(ssolib_string_realid_n), getString(R.string.ssolib_string_realid_n_sub_change_color), 0xFFED1F46);
			}

			// The row whose login ID equals the tmapID extra gets the tmapid description instead.
			// Its phrase is highlighted only for non-real-name tokens.
			if (this.tmapId != null && this.tmapId.equals(token.getLoginID()))
			{
				description.setText(getString(ssolib_string_tmapid));
				if ("N".equalsIgnoreCase(token.getRealYN()))
					setColoredText(description, getString(ssolib_string_tmapid), getString(R.string.ssolib_string_tmapid_sub_change_color), 0xFFED1F46);
			}

			// The AccountItem is stored as the tag so each click handler can read the token of the
			// row that was tapped.
			innerLoginLayout.setTag(accountItem);
			innerLoginLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AccountItem accountItem = (AccountItem)v.getTag();

					// Tapping a row returns that login ID with code SELECTID.
					callResult = accountItem.token.getLoginID();
					resultCode = "SELECTID";

					markResultReady();
					finishActivity();
				}
			});

			logout.setTag(accountItem);
			logout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AccountItem accountItem = (AccountItem) v.getTag();
					selectedLoginId = accountItem.token.getLoginID();

					String str = getString(R.string.ssolib_string_logout_message);

					try
					{
						// Shows the logout confirmation with the login ID inserted into the
						// message format. The no button runs cancelListener and the yes button
						// runs confirmListener.
						popupDialog = new PopupDialog(v.getContext(), PopupDialog.TYPE_THREE, null, String.format(str, accountItem.token.getLoginID()), getString(R.string.ssolib_string_button_no), getString(R.string.ssolib_string_button_yes), cancelListener, confirmListener);
						popupDialog.show();
					}
					catch(Exception e)
					{
						SsoLog.debug("BadToken ,e=" + e.getMessage());
					}
				}
			});

			// The accessibility text is built from the name and description shown in the row.
			innerLoginLayout.setContentDescription(accountItem.nameView.getText() + ", " +  accountItem.descView.getText() + "버튼, 더블 탭을 하면 로그인이 됩니다.");
			accountItemLayout.addView(innerLoginLayout);

			logout.setContentDescription("로그아웃 하기 버튼");
			accountItemLayout.addView(logout, logoutParam);

			accountListBody.addView(accountItemLayout);
		}
	}

	private void bindLoginButtons()
	{
		// Despite its ID, this button reports ID_PW_LOGIN.
		findViewById(R.id.ssolib_sso_login_btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultCode = "ID_PW_LOGIN";

				markResultReady();
				finishActivity();
			}
		});

		findViewById(R.id.ssolib_textview_other_id_login).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultCode = "NEWID";

				markResultReady();
				finishActivity();
			}
		});

		findViewById(R.id.ssolib_imageview_login_guide).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Shows the guide popup, whose single button dismisses it through
					// cancelListener.
					popupDialog = new PopupDialog(v.getContext(), PopupDialog.TYPE_TWO, getString(R.string.ssolib_string_popup_title_1), getString(R.string.ssolib_string_popup_description_1), getString(R.string.ssolib_string_button_ok), cancelListener);
					popupDialog.show();
				}
				catch(Exception e)
				{
					SsoLog.debug("BadToken ,e=" + e.getMessage());
				}
			}
		});

		findViewById(R.id.ssolib_btn_channel_id_login).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultCode = "CHANNEL_ID_LOGIN";

				markResultReady();
				finishActivity();
			}
		});
	}

	/**
	 * Handles an "ssoLogin_logout" command from the main page. It reuses the caller's "param" map
	 * from the intent and runs SSOInterface.startSsoLogin for the given login ID. It answers the
	 * page and may end the activity once no tokens remain.
	 */
	private void logout(final String loginId)
	{
		HashMap<String, String> clientParam = (HashMap<String, String>)intent.getSerializableExtra("param");

		SSOInterface.startSsoLogin(context, clientParam, loginId, false, false, new SSOInterface.ResultCallback()
		{
			@Override
			public void onResult(HashMap<String, String> resultParam)
			{
				try
				{
					if(loadingView != null)
						loadingView.dismiss();
				}
				catch(Exception e)
				{
					SsoLog.debug("BadToken ,e=" + e.getMessage());
				}

				if(!cancelledByUser)
				{
					// A missing "error" value or anything other than "0" removes the token locally
					// and passes it to StartSync.
					if(resultParam.get("error") == null || !"0".equals(resultParam.get("error")))
					{
						SSOInterface.getDBHandler(context).deleteToken(loginId, false);
						SSOInterface.getServiceConnectionManager(context).StartSync(new Object[]{2, loginId});
					}

					// The page always receives success true, written as a JavaScript object
					// literal.
					StringBuffer sb = new StringBuffer();
					sb.append("{");
					sb.append("success:").append(true);
					sb.append("}");

					// The script is posted to the UI thread because WebView calls must be made
					// there.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							String script = "javascript:tidSDK.closeTask('ssoLogin_logout', " + sb.toString() + ");";
							SsoLog.debugWithTag(SsoLog.getTag(), "internalSsoLogout callback:" + script);
							mainWebView.loadUrl(script);
						}
					});
				}

				// Checked even after a user cancel: once the token store is empty, the activity
				// ends with NEWID.
				if(SSOInterface.getDBHandler(context).getTokenCount() == 0)
				{
					resultCode = "NEWID";

					markResultReady();
					finishActivity();
				}
			}
		});
	}

	/**
	 * Shared by several popups. It only dismisses the current one.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				if(popupDialog != null)
					popupDialog.dismiss();
			}
			catch(Exception e)
			{
				SsoLog.debug("BadToken ,e=" + e.getMessage());
			}
		}
	};

	/**
	 * Runs after the user confirms a logout. It shows the loading dialog, repeats the
	 * startSsoLogin call for selectedLoginId, then updates the token store and the list.
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				if(popupDialog != null)
					popupDialog.dismiss();
			}
			catch(Exception e)
			{
				SsoLog.debug("BadToken ,e=" + e.getMessage());
			}

			try
			{
				if(loadingView != null)
					loadingView.show();
			}
			catch(Exception e)
			{
				SsoLog.debug("BadToken ,e=" + e.getMessage());
			}

			HashMap<String, String> clientParam = (HashMap<String, String>)intent.getSerializableExtra("param");

			SSOInterface.startSsoLogin(SSOActivity.this.context, clientParam, selectedLoginId, false, false, new SSOInterface.ResultCallback()
			{
				@Override
				public void onResult(HashMap<String, String> resultParam)
				{
					try
					{
						if(loadingView != null)
							loadingView.dismiss();
					}
					catch(Exception e)
					{
						SsoLog.debug("BadToken ,e=" + e.getMessage());
					}

					if(!cancelledByUser)
					{
						if(resultParam.get("error") == null || !"0".equals(resultParam.get("error")))
						{
							// Same rule as in logout: unless the reply has error "0", the token is
							// deleted locally and passed to StartSync.
							SSOInterface.getDBHandler(context).deleteToken(selectedLoginId, false);
							SSOInterface.getServiceConnectionManager(context).StartSync(new Object[]{2, selectedLoginId});
						}

						// Below three stored tokens the next button is enabled and becomes a
						// password-login button. For example, removing one of three tokens leaves
						// two and enables it.
						if(SSOInterface.getDBHandler(context).getTokenCount() < 3)
						{
							Button loginBtn = (Button) findViewById(R.id.ssolib_sso_login_btn_next);
							loginBtn.getBackground().setAlpha(255);
							loginBtn.setEnabled(true);

							// change listener for password login.
							loginBtn.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									resultCode = "ID_PW_LOGIN";

									markResultReady();
									finishActivity();
								}
							});
						}
					}

					// With no tokens left, the activity ends with "NO TOKENS". Otherwise the list
					// is rebuilt without the removed account.
					if(SSOInterface.getDBHandler(context).getTokenCount() < 1)
					{
						resultCode = "NO TOKENS";

						markResultReady();
						finishActivity();
					}
					else
					{
						showAccountList();
					}
				}
			});
		}
	};

	private float dpToPx(Context context, float dp)
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// applyDimension multiplies by the screen density, so 10 dp becomes 20 px on a density-2.0
		// screen.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
		return px;
	}

	private void loadAccountList()
	{
		SsoLog.debugWithTag(SsoLog.getTag(), "loadAccountList");
		// Without GET_ACCOUNTS, the lookup continues from onRequestPermissionsResult once the user
		// answers.
		if(!hasAccountPermission())
		{
			requestAccountPermission();
		}
		else
		{
			chooseAccount();
		}
	}

	private void requestAccountPermission()
	{
		SsoLog.debugWithTag(SsoLog.getTag(), "requestPermission");

		// nextInt(Short.MAX_VALUE) + 1 gives a code from 1 to 32767, which never equals the
		// initial 0.
		this.permissionRequestCode = new Random(System.currentTimeMillis()).nextInt(Short.MAX_VALUE) + 1;
		ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.GET_ACCOUNTS },  this.permissionRequestCode);
	}

	private void chooseAccount()
	{
		SsoLog.debugWithTag(SsoLog.getTag(), "chooseAccountIntent API version : " + Build.VERSION.SDK_INT);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Gives a code from 1 to 32768. The chooser offers only accounts of the current
			// accountType, and its reply arrives in onActivityResult.
			accountRequestCode = new Random(System.currentTimeMillis()).nextInt(Short.MAX_VALUE + 1) + 1;
			String[] accounts = new String[] { accountType.getType() };
			Intent intent = AccountManager.newChooseAccountIntent(null, null, accounts, null, null, null, null);

			startActivityForResult(intent, accountRequestCode);
		}
		else
		{
			// Below Android O, the accounts are read directly instead of through a chooser.
			pickLegacyAccount();
		}
	}

	private void pickLegacyAccount()
	{
		String accountName;
		do
		{
			accountName = null;

			try
			{
				// The first account whose type matches is used. The name stays null when none
				// matches or reading fails.
				Account[] accounts = AccountManager.get(this).getAccounts();
				SsoLog.debugWithTag(SsoLog.getTag(), ">>>>> accounts length:" + accounts.length);
				Account account = null;
				for (int i = 0; i < accounts.length; i++)
				{
					account = accounts[i];
					SsoLog.debugWithTag(SsoLog.getTag(), "name:" + account.name + ", type:" + account.type);
					if(accountType.getType().equals(account.type))
					{
						accountName = account.name;
						break;
					}
				}
			}
			catch(Exception e)
			{
				SsoLog.errorWithTag(SsoLog.getTag(), e.getMessage());
			}

			// The name is reported only when the main WebView exists. NAVER_ACCOUNT lookups wait
			// 300 ms and GOOGLE_ACCOUNT lookups run at once. Any earlier timer is cancelled first.
			if(mainWebView != null)
			{
				long delay = 0;
				if (this.accountType == AccountType.NAVER_ACCOUNT)
				{
					delay = 300;
				}

				if(this.t != null)
					this.t.cancel();
				this.t = new Timer();
				this.t.schedule(new AccountInfoTask(accountName), delay);
				return;
			}
		}
		while(false);
	}

	/**
	 * Runs on the Timer thread. With an account name it posts the same setGoogleAccountInfo call
	 * that onActivityResult makes, using the enum's short name. Without a name, a NAVER_ACCOUNT
	 * lookup opens the sub page that handleWebviewCommand deferred.
	 */
	private class AccountInfoTask extends TimerTask
	{
		private String accountName;

		public AccountInfoTask(String accountName)
		{
			this.accountName = accountName;
		}

		@Override
		public void run()
		{
			if(!TextUtils.isEmpty(this.accountName))
			{
				runOnUiThread(new Runnable()
				{
					private String accountName;

					// Copies the name into the anonymous Runnable and returns it, so it can be
					// built and posted in one expression.
					public Runnable withAccountName(String accountName)
					{
						this.accountName = accountName;
						return this;
					}

					@Override
					public void run()
					{
						// 로그인 사용자 정보 전달 (Account Name, Account type, rsa kid 값)
						String rsaKidStr = new PrefsStore(context).getDecrypted("PREF_RSA_KID", "");
						if (TextUtils.isEmpty(rsaKidStr)) return;

						String rsaKidHash = DeviceUtils.hashString(rsaKidStr + "TID");
						mainWebView.loadUrl("javascript:setGoogleAccountInfo('" + accountName + "', '" + accountType.getName() + "', '" + rsaKidHash + "');");
					}
				}.withAccountName(accountName));
			}
			else if (accountType == AccountType.NAVER_ACCOUNT)
			{
				showWebView(webViewType);
			}
		}
	}

	/**
	 * Applies one sub-view command on the UI thread. Open types load the URL and fade the sub
	 * layout in over the main one. Close types blank the sub page, restore the main layout and
	 * report back to the page through tidSDK.closeTask('popupWebview', ...).
	 */
	private class WebViewRunnable implements Runnable
	{
		private WebViewType viewType;
		public WebViewRunnable(WebViewType viewType)
		{
			this.viewType = viewType;
		}

		/**
		 * Sends {success:true} or {success:false} to the main page. It does nothing once the main
		 * WebView is gone.
		 */
		private void sendCloseTask(boolean isSuccess)
		{
			if (mainWebView != null)
			{
				StringBuffer sb = new StringBuffer();
				sb.append("{");
				sb.append("success:").append(isSuccess);
				sb.append("}");
				mainWebView.loadUrl("javascript:tidSDK.closeTask('popupWebview', " + sb.toString() + ");");
			}
		}

		@Override
		public void run()
		{
			if (viewType.getWebViewType() == WebViewType.SUB_WEBVIEW_TYPE.OPEN_SUB_POPUP ||
					viewType.getWebViewType() == WebViewType.SUB_WEBVIEW_TYPE.OPEN_SUB_WEBVIEW)
			{
				try
				{
					String url = viewType.getAccountUrl();
					String title = viewType.getAccountTitle();
					subWebView.loadUrl(url);
					// Remembered so that onTouch can push it onto the back history.
					currentSubUrl = url;
					mainLayout.setVisibility(View.INVISIBLE);
					subLayout.setVisibility(View.VISIBLE);
					subTitleView.setText(title);

					// Alpha is animated to 1 so the sub layout fades in. The callback close path
					// resets it to 0 so the next open fades in again.
					subLayout.animate().alpha(1.0f).setDuration(300).start();
				}
				catch (Exception e)
				{
					SsoLog.errorWithTag(SsoLog.getTag(), e.getMessage());
				}
			}
			else
			{
				// Loading about:blank clears the old sub page so it does not stay visible or
				// active behind the main view.
				subWebView.loadUrl("about:blank");
				hideKeyboard(context, mainLayout);
				if(this.viewType.getWebViewType() == WebViewType.SUB_WEBVIEW_TYPE.CLOSE_SUB_CALLBACK)
				{
					subLayout.setAlpha(0.0f);
					subLayout.setVisibility(View.INVISIBLE);
					mainLayout.setVisibility(View.VISIBLE);
					if(viewType instanceof WebViewSocialLogin)
					{
						WebViewSocialLogin webViewSocialLogin = (WebViewSocialLogin) viewType;
						// A successful social login passes its own callback result to the page as
						// the closeTask argument instead of the plain success object.
						if(webViewSocialLogin.getIsSuccess())
						{
							mainWebView.loadUrl("javascript:tidSDK.closeTask('popupWebview', " + webViewSocialLogin.getCallbackResult() + ");");
						}
						else
						{
							sendCloseTask(webViewSocialLogin.getIsSuccess());
						}
					}
					else
					{
						sendCloseTask(viewType.getIsSuccess());
					}
				}
				else
				{
					// Other closes hide the sub layout with GONE, so it takes no layout space.
					subLayout.setVisibility(View.GONE);
					mainLayout.setVisibility(View.VISIBLE);
					sendCloseTask(viewType.getIsSuccess());
				}
			}
			SsoLog.debugWithTag(SsoLog.getTag(), "SubWebViewThread done. webViewType:" + viewType.getWebViewType());
		}
	}

	private void showWebView(WebViewType webViewType)
	{
		// Posted to the UI thread because callers include AccountInfoTask on the Timer thread.
		runOnUiThread(new WebViewRunnable(webViewType));
	}

	private void hideKeyboard(Context context, View targetView)
	{
		InputMethodManager imm = (InputMethodManager)context.getSystemService(INPUT_METHOD_SERVICE);
		// The window token of the given view identifies which window's keyboard to hide.
		imm.hideSoftInputFromWindow(targetView.getWindowToken(), 0);
	}

	/**
	 * Only tears down and finishes. The result set beforehand is delivered later, in onDestroy.
	 */
	private void finishActivity()
	{
		try
		{
			if(popupDialog != null)
			{
				popupDialog.dismiss();
				popupDialog = null;
			}
		}
		catch(Exception e)
		{
			SsoLog.debug("BadToken ,e=" + e.getMessage());
		}

		if(sslCheckTask != null)
		{
			sslCheckTask.cancel(true);
			sslCheckTask = null;
		}

		this.finish();
	}

	private void setColoredText(TextView tv, String textToSet, String coloredText, int rgb)
	{
		int colored;

		// SPANNABLE makes getText return a Spannable that can be coloured in place.
		tv.setText(textToSet, TextView.BufferType.SPANNABLE);
		Spannable str = (Spannable)tv.getText();
		if(coloredText != null)
		{
			// Only the first occurrence is coloured. With "abc def" and "def", the span covers
			// characters 4 to 7. A null or absent phrase leaves the text plain.
			colored = textToSet.indexOf(coloredText);
			if(colored >= 0)
				str.setSpan(new ForegroundColorSpan(rgb), colored, colored + coloredText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Fills the layout's format strings with appName and highlights fixed phrases. Each view's
	 * current text is read as the format, so this runs only once per activity, behind
	 * listInitialized.
	 */
	private void setDescriptions(final String appName, final String loginId)
	{
		int coloredTextColor = 0xFFED1F46;

		TextView description3 = (TextView) findViewById(R.id.ssolib_textview_login_description_3);
		String currentDescription3 = description3.getText().toString();
		String coloredTextMobileId3 = "T아이디 3개";
		setColoredText(description3, currentDescription3, coloredTextMobileId3, coloredTextColor);

		TextView description2 = (TextView) findViewById(R.id.ssolib_textview_login_description_2);
		description2.setText(String.format(description2.getText().toString(), appName));
		String coloredTextSelfConfirm2 = "본인 확인으로";
		setColoredText(description2, description2.getText().toString(), coloredTextSelfConfirm2, coloredTextColor);

		TextView channelIdLoginButton = findViewById(R.id.ssolib_btn_channel_id_login);
		channelIdLoginButton.setText(String.format(channelIdLoginButton.getText().toString(), appName));

		// The description that mentions a merge login is formatted only when a merge login ID was
		// passed.
		if(loginId != null)
		{
			TextView description4 = (TextView) findViewById(R.id.ssolib_textview_login_description_4);
			description4.setText(String.format(description4.getText().toString(), appName));
		}
	}

	private void handleWebviewCommand(String command, String data)
	{
		// Commands missing either part are ignored.
		if (data == null || command == null) return;

		if ("popupWebview".equals(command))
		{
			this.webViewType = new WebViewSocialLogin(command, data);
			// For a popup that wants a callback, the lookup switches to NAVER_ACCOUNT. If any of
			// the popup's account apps is installed, the device account lookup runs instead of the
			// popup, and AccountInfoTask opens it only if no account is found.
			if (this.webViewType.shouldWebViewCallback())
			{
				this.accountType = AccountType.NAVER_ACCOUNT;
				if (DeviceUtils.isAnyPackageInstalled(context, this.webViewType.getAccountApp()))
				{
					loadAccountList();
					return;
				}
			}
		}
		else if ("callbackWebview".equals(command))
		{
			this.webViewType = new WebViewSocialLogin(command, data);
		}
		else
		{
			// Every other command, including the "closeWebview" issued by back and the close icon,
			// becomes a WebViewDefault.
			this.webViewType = new WebViewDefault(command, data);
		}
		this.showWebView(this.webViewType);
	}

	private void markResultReady()
	{
		// One-way: once set, onDestroy reports whatever resultCode holds at that time.
		this.resultReady = true;
	}

	/**
	 * Rebuilds the account picker from the token store. It hides every optional section, then
	 * shows the ones the intent extras call for. It lists the merge account first and then the
	 * remaining accounts in real-name groups.
	 */
	private void showAccountList()
	{
		String psn = this.intent.getStringExtra("mergeLoginID");
		boolean isRealName = this.intent.getBooleanExtra("isRealName", false);
		boolean isIdPwLogin = this.intent.getBooleanExtra("isIdPwLogin", false);
		boolean isChannelLogin = this.intent.getBooleanExtra("isChannelLogin", false);
		String visiableType = this.intent.getStringExtra("visibleType");
		String appName = this.intent.getStringExtra("app_name");

		tokenList = SSOInterface.getDBHandler(context).getTokens();
		SsoLog.debug("SELECT ACCOUNT from DB token count=" + tokenList.size());

		this.listedCount = 0;
		// Resets the static flag, so a cancel from an earlier screen no longer blocks logout
		// updates.
		this.cancelledByUser = false;

		int realIdCount = 0;
		int nonRealIdCount = 0;

		// An empty token store ends the activity at once with "NO TOKENS" and builds no views.
		if (tokenList.size() == 0)
		{
			resultCode = "NO TOKENS";

			markResultReady();
			finishActivity();

			return;
		}

		LinearLayout accountListBody = (LinearLayout) findViewById(R.id.ssolib_layout_account_list_body);
		// Old rows are removed because this method runs again on resume and after logout.
		if (accountListBody.getChildCount() > 0) accountListBody.removeAllViews();

		findViewById(R.id.ssolib_layout_login).setVisibility(View.VISIBLE);

		findViewById(R.id.ssolib_layout_channel_info_login).setVisibility(View.GONE);

		findViewById(R.id.ssolib_layout_bottom_desc_1).setVisibility(View.GONE);
		findViewById(R.id.ssolib_layout_top_desc_account_manage).setVisibility(View.GONE);
		findViewById(R.id.ssolib_layout_cancel_next).setVisibility(View.GONE);
		findViewById(R.id.ssolib_layout_top_desc_merge).setVisibility(View.GONE);
		findViewById(R.id.ssolib_layout_other_id_login).setVisibility(View.GONE);

		findViewById(R.id.ssolib_layout_top_desc_real_name_service).setVisibility(View.GONE);
		findViewById(R.id.ssolib_layout_bottom_desc_2).setVisibility(View.GONE);

		findViewById(R.id.ssolib_layout_channel_id_login).setVisibility(View.GONE);

		findViewById(R.id.ssolib_layout_top_desc_non_real_name_service).setVisibility(View.GONE);

		RelativeLayout ssoLoginLayout = (RelativeLayout) findViewById(R.id.ssolib_layout_sso_login);

		String visibleType = visiableType;
		if(visibleType == null || "".equalsIgnoreCase(visibleType))
			visibleType = "S1";

		ArrayList<SSOToken> tempList = new ArrayList<SSOToken>();
		ArrayList<SSOToken> remainedList = new ArrayList<SSOToken>();

		// Counts real and non-real IDs across all tokens, including the merge account. Only the
		// token matching mergeLoginID goes to tempList, and the rest go to remainedList.
		for (int i = 0; i < tokenList.size(); i++)
		{
			if("Y".equalsIgnoreCase(tokenList.get(i).getRealYN()))
			{
				realIdCount++;
			}
			else
			{
				nonRealIdCount++;
			}

			if (psn != null && psn.equals(tokenList.get(i).getLoginID()))
			{
				tempList.add(tokenList.get(i));
			}
			else
			{
				remainedList.add(tokenList.get(i));
			}
		}

		RealNameType realNameType;
		if (this.linkChannelId != null) isRealName = this.linkIsRealName;

		if (isRealName)
		{
			realNameType = RealNameType.REAL_NAME_SERVICE;
		}
		else
		{
			realNameType = RealNameType.NON_REAL_NAME_SERVICE;
		}

		// Only one header is shown, checked in this order: account management (isIdPwLogin), merge
		// login, linked channel, then the real or non-real service header.
		if (isIdPwLogin)
		{
			findViewById(R.id.ssolib_layout_top_desc_account_manage).setVisibility(View.VISIBLE);
			findViewById(R.id.ssolib_layout_cancel_next).setVisibility(View.VISIBLE);
		}
		else if (psn != null)
		{
			findViewById(R.id.ssolib_layout_top_desc_merge).setVisibility(View.VISIBLE);
		}
		else if (this.linkChannelId != null)
		{
			findViewById(R.id.ssolib_layout_login).setVisibility(View.GONE);
			findViewById(R.id.ssolib_layout_channel_info_login).setVisibility(View.VISIBLE);

			TextView tvLinkChannelName = findViewById(R.id.ssolib_textview_link_channel_name);
			TextView tvLinkChannelDesc = findViewById(R.id.ssolib_textview_login_description_8);

			String linkChannelNameFormat = tvLinkChannelName.getText().toString();
			String linkChannelDescFormat = tvLinkChannelDesc.getText().toString();

			if (!TextUtils.isEmpty(linkChannelName))
			{
				// Long names are cut with "..." at 17 characters in the description and 13 in the
				// title. A 20-character name shows its first 13 characters in the title and its
				// first 17 in the description.
				String linkChannelDescText = (linkChannelName.length() > 17 ? (linkChannelName.substring(0, 17) + "...") : linkChannelName);
				String linkChannelNameText = (linkChannelName.length() > 13 ? (linkChannelName.substring(0, 13) + "...") : linkChannelName);

				tvLinkChannelName.setText(String.format(linkChannelNameFormat, linkChannelNameText));
				tvLinkChannelDesc.setText(String.format(linkChannelDescFormat, linkChannelDescText));
			}
			else
			{
				// With no channel name, the alternative channel name string fills both formats.
				tvLinkChannelName.setText(String.format(linkChannelNameFormat, getString(R.string.ssolib_alternative_channel_name)));
				tvLinkChannelDesc.setText(String.format(linkChannelDescFormat, getString(R.string.ssolib_alternative_channel_name)));
			}
		}
		else
		{
			if (isRealName)
			{
				findViewById(R.id.ssolib_layout_top_desc_real_name_service).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.ssolib_layout_top_desc_non_real_name_service).setVisibility(View.VISIBLE);
			}
		}

		// Footers and extra login options appear only outside account-management mode.
		if (!isIdPwLogin)
		{
			if (realNameType == RealNameType.REAL_NAME_SERVICE)
			{
				// 실명 ID가 없는경우 실명인증 안내를 보여줌
				if (realIdCount == 0)
				{
					findViewById(R.id.ssolib_layout_bottom_desc_1).setVisibility(View.VISIBLE);
				}

				if (null == psn)
				{
					findViewById(R.id.ssolib_layout_bottom_desc_2).setVisibility(View.VISIBLE);
				}

				// 다른ID로 로그인하기는 항상 보이게 한다
				findViewById(R.id.ssolib_layout_other_id_login).setVisibility(View.VISIBLE);
			}
			else
			{
				// For non-real-name services, the other-ID area is laid out horizontally, 29 dp
				// below the list.
				LinearLayout otherIdLoginLayout = (LinearLayout) findViewById(R.id.ssolib_layout_other_id_login);
				otherIdLoginLayout.setOrientation(LinearLayout.HORIZONTAL);
				otherIdLoginLayout.setVisibility(View.VISIBLE);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, (int)dpToPx(this, 29.0f), 0, 0);
				otherIdLoginLayout.setLayoutParams(params);
			}

			// Channel-ID login is offered only when requested and neither a merge login nor a
			// linked channel is in play.
			if (isChannelLogin && null == psn && this.linkChannelId == null)
			{
				findViewById(R.id.ssolib_layout_channel_id_login).setVisibility(View.VISIBLE);
			}
		}

		if (tempList.size() > 0)
		{
			// For a real-name service the merge account row appears only if its token is
			// real-name. Otherwise the token's own flag is passed, so its row always appears.
			if (realNameType == RealNameType.REAL_NAME_SERVICE)
			{
				addAccountItems(realNameType, tempList, true,"Y");
			}
			else
			{
				addAccountItems(realNameType, tempList, true, tempList.get(0).getRealYN());
			}
		}

		SsoLog.debug("SELECT ACCOUNT isRealName=" + isRealName + ", visiableType=" + visibleType);
		// In account-management mode both groups are listed with login disabled, so only logout
		// works.
		if(isIdPwLogin)
		{
			// 계정관리 일때
			if(realIdCount > 0)
				addAccountItems(realNameType, remainedList, false, "Y");
			if(nonRealIdCount > 0)
				addAccountItems(realNameType, remainedList,false,"N");
		}
		else if(realIdCount == 0 || nonRealIdCount == 0)
		{
			if (realIdCount > 0)
				addAccountItems(realNameType, remainedList, true,"Y");
			if (nonRealIdCount > 0)
				addAccountItems(realNameType, remainedList, true, "N");
		}
		else if (isRealName && visibleType.equalsIgnoreCase("S2"))
		{
			if (realIdCount > 0)
				addAccountItems(realNameType, remainedList, true,"Y");
			if (nonRealIdCount > 0)
				addAccountItems(realNameType, remainedList,true,"N");
		}
		else if(isRealName && visibleType.equalsIgnoreCase("S1"))
		{
			if(realIdCount > 0)
				addAccountItems(realNameType, remainedList, true,"Y");
		}
		else if (!isRealName)
		{
			if(realIdCount > 0)
				addAccountItems(realNameType, remainedList, true,"Y");
			if(nonRealIdCount > 0)
				addAccountItems(realNameType, remainedList,true,"N");
		}

		if (!listInitialized)
		{
			prepareList();
			setDescriptions(appName, psn);
			bindLoginButtons();

			ssoLoginLayout.setVisibility(View.VISIBLE);
			listInitialized = true;
		}
	}


	/**
	 * Checks, off the UI thread, that the host in the first parameter answers over TLS with a
	 * certificate matching its name before the WebView is loaded. The parameters are host URL,
	 * path and query, in that order.
	 */
	private class SslCheckTask extends AsyncTask<String, Void, Boolean>
	{
		private String baseUrl;
		private String path;
		private String parameter;

		private HttpsURLConnection con;
		private InputStream is;

		private Throwable error;

		@Override
		protected Boolean doInBackground(String... params)
		{
			baseUrl = params[0];
			path = params[1];
			parameter = params[2];
			// Non-https hosts skip the probe and count as passed.
			if (!baseUrl.startsWith("https://"))
				return true;

			try {
				URL url = new URL(baseUrl);

				SocketFactory fac = SSLSocketFactory.getDefault();
				// URL.getPort returns -1 when no port is given, so 443 is used.
				int port = (url.getPort() <= 0 ? 443 : url.getPort());
				SSLSocket sock = (SSLSocket)fac.createSocket(url.getHost(), port);
				HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
				SSLSession ss = sock.getSession();
				// A raw socket handshake is checked against the host name with the platform's
				// default verifier, then the socket is closed.
				boolean verified = hv.verify(url.getHost(), ss);
				try {
					sock.close();
				} catch (Exception e) {
					SsoLog.warn("exception=" + e.toString());
				}

				if (verified || DefaultConstants.ignoreSslErrors)
				{
					con = (HttpsURLConnection) url.openConnection();

					if (DefaultConstants.ignoreSslErrors)
					{
						TrustManager[] trustAllCerts = new TrustManager[] {new TrustAllManager()};

						SSLContext sc = SSLContext.getInstance("TLS");
						sc.init(null, trustAllCerts, null);

						con.setSSLSocketFactory(sc.getSocketFactory());
					}
					con.setHostnameVerifier(new HostnameVerifier()
					{
						public boolean verify(String hostname, SSLSession session)
						{
							if (DefaultConstants.ignoreSslErrors)
								return true;

							return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
						}
					});
					is = con.getInputStream();
					con.disconnect();
					is.close();

					return true;
				}
			}
			catch(SSLHandshakeException e)
			{
				SsoLog.error(e.getMessage());
				// Whatever is caught is kept in error and passed to ErrorCode.setFailure in
				// onPostExecute.
				error = e;
			}
			catch(FileNotFoundException fnfe)
			{
				SsoLog.error(fnfe.getMessage());
				error = fnfe;
			}
			catch(Exception e)
			{
				SsoLog.error(e.getMessage());
				error = e;
			}
			finally {
				// The connection and stream are released on every path, including after a
				// successful return.
				if (con != null) {
					con.disconnect();
					con = null;
				}
				if (is != null) {
					try {
						is.close();
						is = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			// Reached after any exception, or when the name check fails without one. In that case
			// error stays null.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if(result)
			{
				// On success, the host URL and path are joined and the query is passed separately.
				loadWebView(baseUrl + path, parameter);
			}
			else
			{
				try
				{
					if(loadingView != null)
						loadingView.dismiss();
				}
				catch(Exception e)
				{
					SsoLog.debug("BadToken ,e=" + e.getMessage());
				}
				// On failure, the activity ends with SSL_VERIFY_FAIL, and errorCode carries the
				// caught error and the path for onError.
				SSOActivity.this.resultCode = "SSL_VERIFY_FAIL";
				SSOActivity.this.errorCode = ErrorCode.COMMON_ERROR_SSL_VERIFY_ERROR;
				SSOActivity.this.errorCode.setFailure(error, path);

				SSOActivity.this.markResultReady();
				SSOActivity.this.sslCheckTask = null;
				SSOActivity.this.finishActivity();
			}
		}
	}

	/**
	 * Binds both WebViews, installs their callbacks and the sub view's close icon, then loads the
	 * main page. Main-page callbacks set the result and usually finish the activity. Sub-page
	 * callbacks only record errors and forward commands.
	 */
	private void loadWebView(final String url, final String param)
	{
		mainLayout = (RelativeLayout) findViewById(R.id.ssolib_layout_webview_main);
		subLayout = (RelativeLayout) findViewById(R.id.ssolib_layout_webview_sub);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.ssolib_webview_main_progressbar);

		mainWebView = (SSOWebView) findViewById(R.id.ssolib_webview_main);
		subWebView = (SSOWebView) findViewById(R.id.ssolib_webview_sub);

		mainWebView.setProgressBar(progressBar);

		subTitleView = (TextView) findViewById(R.id.ssolib_sub_webview_title);

		mainWebView.setFIDOJavascript(this);
		subWebView.setFIDOJavascript(this);
		// Lets onTouch record the sub view's URLs for back navigation.
		subWebView.setOnTouchListener(this);

		mainWebView.setCallback(new SSOWebView.OnResultCallback()
		{
			@Override
			public void onError(DefaultConstants.WebViewProcessType type, Throwable error, String url)
			{
				// Errors only record the code and error. The activity stays open until a result
				// callback or the user ends it.
				if(type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_SSL_VERIFY_FAIL)
				{
					resultCode = "SSL_VERIFY_FAIL";
					errorCode = ErrorCode.COMMON_ERROR_SSL_VERIFY_ERROR;
				}
				else
				{
					resultCode = "FAIL";
					errorCode = ErrorCode.COMMON_ERROR_NETWORK_ERROR;
				}
				errorCode.setFailure(error, url);
			}

			@Override
			public void onResult(DefaultConstants.WebViewProcessType type, String data)
			{
				if(data != null)
					SsoLog.debug(data);

				// A login result counts as OK only when a callback exists, data is present and the
				// parsed text, after trimming, starts with "{" and ends with "}". Anything else is
				// FAIL.
				if(type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_LOGIN_RESULT)
				{
					if(responseCallback == null || data == null)
					{
						resultCode = "FAIL";
					}
					else
					{
						callResult = DeviceUtils.parseQueryToJson(data);

						if(!callResult.trim().startsWith("{") || !callResult.trim().endsWith("}"))
						{
							resultCode = "FAIL";
						}
						else
						{
							resultCode = "OK";
						}
					}
				}
				else if(type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CLOSE)
				{
					resultCode = "CANCEL";
				}
				else if(type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_SSL_VERIFY_FAIL)
				{
					resultCode = "SSL_VERIFY_FAIL";
					callResult = "SSL Verify failed";
				}
				else if(type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CONNECTION_ERROR)
				{
					resultCode = "FAIL";
					callResult = "Connection fail";
				}
				else
				{
					resultCode = "FAIL";
				}

				// Every outcome of this callback ends the activity.
				markResultReady();
				finishActivity();
			}

			@Override
			public String onResult(DefaultConstants.WebViewProcessType type)
			{
				// The page's request for a GOOGLE_ACCOUNT starts the lookup and returns an empty
				// string at once. The account reaches the page later through setGoogleAccountInfo.
				// Other types return null.
				if (type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_GET_GOOGLE_ACCOUNT)
				{
					accountType = AccountType.GOOGLE_ACCOUNT;
					loadAccountList();
					return "";
				}

				return null;
			}

			@Override
			public void onResult(DefaultConstants.WebViewProcessType type, String command, String data)
			{
				// isSuccess means the command ends the activity. Commands that keep the page
				// running clear it.
				boolean isSuccess = true;
				if(type == DefaultConstants.WebViewProcessType.WEBVIEW_OPEN_TASK)
				{
					if(data != null)
					{
						try
						{
							if ("ssoLogin_login".equals(command) || "ssoLogin_logout".equals(command) || "ssoLogin_otherTidLogin".equals(command))
							{
								// The data arrives URL-encoded and is decoded before JSON parsing.
								// A parse failure still yields SELECTID, with callResult left
								// unchanged.
								final String currentData = Uri.decode(data);
								try
								{
									JSONObject obj = new JSONObject(currentData);
									if (obj.has("userId"))
									{
										callResult = obj.getString("userId");
									}
								}
								catch(Exception e)
								{
									SsoLog.errorWithTag(SsoLog.getTag(), e.getMessage());
								}

								resultCode = "SELECTID";

								if ("ssoLogin_logout".equals(command))
								{
									isSuccess = false;
									// Logout keeps the activity open. logout answers the page
									// itself and may finish later.
									logout(callResult);
								}
								else if ("ssoLogin_otherTidLogin".equals(command))
								{
									resultCode = "NEWID";
								}
							}
							else if ("initFido".equals(command))
							{
								// Sets up RpClient from the page's hostUrl and rpClientID. It
								// answers through tidSDK.closeTask('initFido', ...) with either an
								// error text or success, and the activity stays open.
								isSuccess = false;
								final StringBuffer sb = new StringBuffer();
								final String currentData = Uri.decode(data);
								try
								{
									String hostUrl = null, rpClientId = null;

									JSONObject obj = new JSONObject(currentData);
									if (obj.has("hostUrl")) hostUrl = obj.getString("hostUrl");
									if (obj.has("rpClientID")) rpClientId = obj.getString("rpClientID");

									boolean isCompleted = false;
									if(TextUtils.isEmpty(hostUrl))
									{
										sb.append("{");
										sb.append("error:").append("undefined hostUrl");
										sb.append("}");
									}
									else if(TextUtils.isEmpty(rpClientId))
									{
										sb.append("{");
										sb.append("error:").append("undefined rpClientID");
										sb.append("}");
									}
									else
									{
										RpClient.setHost(hostUrl);
										RpClient.initialize(getBaseContext(), rpClientId);

										isCompleted = true;
										sb.append("{");
										sb.append("success:").append(isCompleted);
										sb.append("}");
									}

									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											String command = "javascript:tidSDK.closeTask('initFido', " + sb.toString() + ");";
											SsoLog.debugWithTag(SsoLog.getTag(), "initFido callback:" + command);
											mainWebView.loadUrl(command);
										}
									});
								}
								catch(Exception e)
								{
									SsoLog.errorWithTag(SsoLog.getTag(), e.getMessage());
								}
							}
							else
							{
								// Any other command goes to the sub-view logic, and the activity
								// stays open.
								isSuccess = false;
								handleWebviewCommand(command, data);
							}
						}
						catch(Exception e)
						{
							SsoLog.errorWithTag(SsoLog.getTag(), e.getMessage());
						}
					}
					else
					{
						// An open-task call with no data ends the activity as CANCEL.
						resultCode = "CANCEL";
					}
				}
				else
				{
					resultCode = "FAIL";
				}

				if(isSuccess)
				{
					markResultReady();
					finishActivity();
				}
			}
		});

		subWebView.registerCallback(new SSOWebView.OnResultCallback()
		{
			@Override
			public void onError(DefaultConstants.WebViewProcessType type, Throwable error, String url)
			{
				if(type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_SSL_VERIFY_FAIL)
				{
					resultCode = "SSL_VERIFY_FAIL";
					errorCode = ErrorCode.COMMON_ERROR_SSL_VERIFY_ERROR;
				}
				else
				{
					resultCode = "FAIL";
					errorCode = ErrorCode.COMMON_ERROR_NETWORK_ERROR;
				}
				errorCode.setFailure(error, url);
			}

			@Override
			public void onResult(DefaultConstants.WebViewProcessType type, String data)
			{
			}

			@Override
			public String onResult(DefaultConstants.WebViewProcessType type)
			{
				return null;
			}

			@Override
			public void onResult(DefaultConstants.WebViewProcessType webViewProcessType, String command, String data)
			{
				// The sub page can only drive sub-view commands. Its other results are ignored.
				if (webViewProcessType == DefaultConstants.WebViewProcessType.WEBVIEW_OPEN_TASK)
				{
					try
					{
						handleWebviewCommand(command, data);
					}
					catch(Exception e)
					{
						SsoLog.errorWithTag(SsoLog.getTag(), e.getMessage());
					}
				}
			}
		}, false);

		ImageView webViewClose = (ImageView) findViewById(R.id.ssolib_webview_close);
		webViewClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleWebviewCommand("closeWebview", "closeWebview");
			}
		});

		String newUrl = null;
		if(param != null && !"".equals(param))
			newUrl = url + "?" + param;
		SsoLog.debug("url = " + newUrl);

		if(newUrl == null)
		{
			finishActivity();
			return;
		}

		mainLayout.setVisibility(View.VISIBLE);
		mainWebView.loadUrl(newUrl);

		// The loading dialog is dismissed once loading starts, not when the page has finished.
		try
		{
			if(loadingView != null)
				loadingView.dismiss();
		}
		catch(Exception e)
		{
			SsoLog.debug("BadToken ,e=" + e.getMessage());
		}
	}

	private void prepareList()
	{
	}

	/**
	 * Per-row holder kept as the view tag so the click handlers can reach the token.
	 */
	private class AccountItem
	{
		protected SSOToken token;
		protected TextView nameView;
		protected TextView descView;
		protected ImageView logoutView;
	}

	/**
	 * Values matched against the "layout" int extra in onCreate.
	 */
	public enum LayoutType
	{
		// Select Account Layout
		SELECT_ACCOUNT(0),
		// WebView Layout
		WEBVIEW(1);

		private int value;
		LayoutType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return this.value;
		}
	}

	/**
	 * Service mode chosen in showAccountList from isRealName. It decides which filter the merge
	 * account row uses.
	 */
	private enum RealNameType
	{
		REAL_NAME_SERVICE,
		NON_REAL_NAME_SERVICE,
		MERGE_LOGIN,
		ACCOUNT_MANAGE,
		NONE
	}

	/**
	 * Maps each lookup kind to the short name sent to the page and the account type string used to
	 * filter AccountManager accounts.
	 */
	private enum AccountType
	{
		GOOGLE_ACCOUNT("google", "com.google"),
		NAVER_ACCOUNT("naver", "com.nhn.android.naveraccount");

		private String name;
		private String type;
		AccountType(String name, String type)
		{
			this.name = name;
			this.type = type;
		}

		public String getName() { return this.name; }
		public String getType() { return this.type; }
	}
}
