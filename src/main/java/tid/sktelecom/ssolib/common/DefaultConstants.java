/*
 * Process-wide settings for the sign-in web view: mutable static defaults, the web view event
 * kinds, fixed result code arrays, and a host URL lookup with a built-in fallback.
 */
package tid.sktelecom.ssolib.common;

import app.security.SsoLog;

public class DefaultConstants {
	/**
	 * Milliseconds; SSOWebView arms its read timeout at twice this value, so 15000 gives a 30000
	 * ms wait.
	 */
	public static int timeout = 15000;
	public static String hostUrl;
	public static String sdkVersion = "1.1.50552";
	public static String tagPrefix = "_SSOPER_";
	public static boolean ignoreSslErrors = false;

	public enum WebViewProcessType {
		WEBVIEW_MAIN_PROCSS,
		WEBVIEW_MAIN_LOGIN_RESULT,
		WEBVIEW_MAIN_CLOSE,
		WEBVIEW_MAIN_CONNECTION_ERROR,
		WEBVIEW_MAIN_GET_GOOGLE_ACCOUNT,
		WEBVIEW_MAIN_SSL_VERIFY_FAIL,
		WEBVIEW_DIALOG_POPUP_OPEN,
		WEBVIEW_POPUP_OPEN,
		WEBVIEW_POPUP_CLOSE,
		WEBVIEW_POPUP_RESULT,
		WEBVIEW_REQUEST_PERSON_INFO,
		WEBVIEW_OPEN_TASK
	}

	public final static String[] resultCodesPrimary = new String[] {
			"5301"
	};

	public final static String[] resultCodesSecondary = new String[] {
			"3301"
	};

	/**
	 * Holds one null element, so its length is 1, not 0.
	 */
	public final static String[] resultCodesEmpty = new String[] {
			null
	};

	/**
	 * Reads hostUrl on each call, so a value set later takes effect; while it is null the built-in
	 * address is returned.
	 */
	public static String getHostUrl() {
		String tempUrl = null;

		if(hostUrl != null) {
			tempUrl = hostUrl;
			SsoLog.debug("current host url : " + tempUrl);
		} else {
			tempUrl = "https://auth.example";
			SsoLog.debug("current host url : " + tempUrl);
		}

		return tempUrl;
	}
}
