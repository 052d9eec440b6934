/*
 * Bridge whose methods page JavaScript calls by name; most turn the call into an onResult on the
 * listener, tagged with a WebViewProcessType for the action. SSOWebView registers it as
 * AndroidAppSSO with a listener that forwards to its own callback. Forwarding methods skip a null
 * listener, so with none set they only log, and getGoogleAccount returns an empty string.
 */
package tid.sktelecom.ssolib.http;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import app.security.SsoLog;

import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.common.DefaultConstants;

public class WebViewInterface {

	private OnResultFromServer resultListener;
	public WebViewInterface(OnResultFromServer resultListener) {
		this.resultListener = resultListener;
	}

	public static interface OnResultFromServer {
		public void onResult(DefaultConstants.WebViewProcessType type, String result);
		public String onResult(DefaultConstants.WebViewProcessType type);
		public void onResult(DefaultConstants.WebViewProcessType type, String result, String result2);
	}

	/**
	 * WebView calls these methods on a background thread, not the main thread, so listeners that
	 * touch views must switch threads.
	 */
	@JavascriptInterface
	public void checkTokenResult(String result) {
		SsoLog.debug(result);
		if(resultListener != null) {
			// Tagged the same as sendResult, so the listener cannot tell the two apart by type.
			resultListener.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_PROCSS, result);
		}
	}

	// 인증팝업을 닫음.
	@JavascriptInterface
	public void closePopup() {
		SsoLog.debug("closePopup");

		if(resultListener != null) {
			resultListener.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_POPUP_CLOSE, null);
		}
	}

	// 인증창을 닫음.
	@JavascriptInterface
	public void closeWebView() {
		SsoLog.debug("closeWebView");

		if(resultListener != null) {
			resultListener.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CLOSE, null);
		}
	}

	// 구글 계정 정보를 반환함.
	@JavascriptInterface
	public String getGoogleAccount() {
		String gNum = "";

		SsoLog.debug("getGoogleAccount");

		if(resultListener != null){
			// The only call that returns a value to the page; whatever the listener returns,
			// including null, goes back unchanged.
			gNum = resultListener.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_GET_GOOGLE_ACCOUNT);
		}

		return gNum;
	}

	// Html을 받아옴
	@JavascriptInterface
	public void getHtml(String html) {
		// Only logs the page's HTML under the logger's tag; nothing is forwarded.
		SsoLog.debugWithTag(SsoLog.getTag(), html);
	}

	@JavascriptInterface
	public void loginResult(String result) {
		SsoLog.debug(result);

		if(resultListener != null) {
			resultListener.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_LOGIN_RESULT, result);
		}
	}

	// Open Browser
	@JavascriptInterface
	public void openBrowser(String url) {
		SsoLog.debug("url=" + url);
		try {
			// Uses the shared context from SSOInterface, not the listener; NEW_TASK is required
			// when starting an activity from a context that is not an Activity. A bad URL or a
			// missing handler app is logged as a warning.
			Context context = SSOInterface.getContext();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			SsoLog.warn(e.getMessage());
		}
	}

	// 파라미터로 받은 값으로 Dialog 팝업을 요청함.
	@JavascriptInterface
	public void openDialogPopup(String result) {
		SsoLog.debug("openDialogPopup::result=" + result);
		if(resultListener != null) {
			resultListener.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_DIALOG_POPUP_OPEN, result);
		}
	}

	// 파라미터로 받은 url로 새로운 팝업창을 생성함.
	@JavascriptInterface
	public void openPopup(String url) {
		SsoLog.debug("url=" + url);

		if(resultListener != null) {
			resultListener.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_POPUP_OPEN, url);
		}
	}

	@JavascriptInterface
	public void openTask(String access_token, String access_token_secret) {
		SsoLog.debug("openTask");

		if(resultListener != null) {
			// The only event that carries two values, sent through the three-argument onResult.
			resultListener.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_OPEN_TASK, access_token, access_token_secret);
		}
	}

	// 팝업 결과를 처리함.
	@JavascriptInterface
	public void popupResult(String result) {
		SsoLog.debug("popup result = " + result);
		if(resultListener != null) {
			resultListener.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_POPUP_RESULT, result);
		}
	}

	// 사용자 정보를 요청함.
	@JavascriptInterface
	public void requestPersonInfo(String result) {
		SsoLog.debug("requestPersonInfo::result=" + result);
		if(resultListener != null) {
			resultListener.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_REQUEST_PERSON_INFO, result);
		}
	}

	// 서버에서 받은 결과값을 반환함.
	@JavascriptInterface
	public void sendResult(String result) {
		SsoLog.debug("result = " + result);
		if(resultListener != null) {
			resultListener.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_PROCSS, result);
		}
	}
}
