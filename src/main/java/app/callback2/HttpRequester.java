/*
 * Sends one HTTP request on a background thread that runs its own Looper, and reports the outcome
 * as Message codes. Callers add parameters with addParams, may turn on a loading view, then call
 * sendAsync, which starts a RequestRunnable. That runnable's handler calls sendRequest, which
 * posts 2001 with the response text, 2002 with an ErrorInfo on failure or on a JSON-mode reply
 * that is not an object, and 2003 when the failure's cause is exactly CertificateException. After
 * the result is forwarded, release closes the connection, clears params and quits the looper, so
 * an instance serves one request; calling sendAsync while thread is set only logs.
 */
package app.callback2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.security.JsonUtil;
import app.security.LoadingView;
import app.security.SsoLog;

import tid.sktelecom.ssolib.common.DefaultConstants;

public class HttpRequester {
	/**
	 * Shared by every instance. nextSequence pre-increments it under the class lock, so the first
	 * number handed out is 10001.
	 */
	private static int sequence=10000;

	/**
	 * GET and DELETE append the query to the URL. POST and PUT send it as a form body. JSON posts
	 * params serialized by JsonUtil.
	 */
	public enum SendType{
		SEND_TYPE_GET,
		SEND_TYPE_POST,
		SEND_TYPE_PUT,
		SEND_TYPE_DELETE,
		SEND_TYPE_JSON
	}

	private Context context;
	/**
	 * Set by sendRequest on the worker thread and cleared by disconnect. It is kept as a field so
	 * disconnect can close it from the finally block.
	 */
	private URLConnection connection = null;
	
	/**
	 * Both are assigned by RequestRunnable.run on the worker thread. sendRequest posts its result
	 * through handler, and release quits looper so that thread's loop ends.
	 */
	Looper looper=null;
	Handler handler=null;
	private Thread thread = null;

	/**
	 * Filled by addParams and read by buildQuery or buildJsonBody. disconnect clears it and sets
	 * it to null.
	 */
	private HashMap<String, Object> params = new HashMap<String, Object>();

	/**
	 * Set by requestStop. RequestRunnable's handler checks it before each message and releases
	 * instead of acting.
	 */
	boolean stopRequested = false;

    private LoadingView loadingPopup;

	private boolean showLoading = false;


	/**
	 * Taken from nextSequence when the worker thread starts, and used only to tag log lines.
	 */
	int connectionSeq = 0;

	public HttpRequester(Context context) {
		this.context = context;
        this.loadingPopup = null;
	}

	/**
	 * Joins each entry as key=value with & and URL-encodes each value. A value that is itself a
	 * Map is flattened, so its entries appear at top level: {a:1, b:{c:"x y"}} gives a=1 and c=x+y
	 * in HashMap iteration order. The trailing & is trimmed, and empty params yield "". sendType
	 * is not read.
	 */
	private String buildQuery(SendType sendType) {
		Set<String> keys = params.keySet();
		StringBuilder queryBuilder = new StringBuilder();
		for (String key : keys) {
			if (!(params.get(key) instanceof Map))
				queryBuilder.append(key + "=" + encodeValue(params.get(key)) + "&");
			else {
				Map<String, Object> row = (Map<String, Object>) params.get(key);
				for (String rkey : row.keySet()) {
					queryBuilder.append(rkey + "=" + encodeValue(row.get(rkey)) + "&");
				}
			}
		}

		if (queryBuilder.length()>0)
			queryBuilder.setLength(queryBuilder.length()-1);

		return queryBuilder.toString();
	}

	/**
	 * String.valueOf turns a null value into the text "null" before it is encoded. If UTF-8 is
	 * unavailable, the unencoded text is returned.
	 */
	private static String encodeValue(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
	/**
	 * Runs on the worker thread for message 1001. It picks the method and the place for the query
	 * from sendType, opens the connection, writes a body if there is one, reads the whole reply as
	 * UTF-8 and posts the outcome to handler. Every path, including exceptions, ends in
	 * disconnect.
	 */
	final void sendRequest(String strUrl, SendType sendType) {
		try {

			String query = null;
			String method = "GET";

			switch (sendType) {
				case SEND_TYPE_GET:
					// The "?" is appended even when the query is empty, so a URL ending in "/path"
					// becomes "/path?".
					strUrl = strUrl + "?" + buildQuery(sendType);
					break;
				case SEND_TYPE_POST:
					method = "POST";
					query = buildQuery(sendType);
					break;
				case SEND_TYPE_PUT:
					method = "PUT";
					query = buildQuery(sendType);
					break;
				case SEND_TYPE_DELETE:
					method = "DELETE";
					strUrl = strUrl + "?" + buildQuery(sendType);
					break;
				case SEND_TYPE_JSON:
					query = buildJsonBody();
					method = "POST";
					break;
				default:
					strUrl = strUrl + "?" + buildQuery(sendType);
					break;
			}

			URL url = new URL(strUrl);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setConnectTimeout(DefaultConstants.timeout);
			urlConnection.setReadTimeout(DefaultConstants.timeout);
			urlConnection.setRequestProperty("Accept","application/json");
			urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			urlConnection.setRequestProperty("User-Agent", getUserAgent());
			urlConnection.setUseCaches(false);


			if(url.getProtocol()!=null && url.getProtocol().equalsIgnoreCase("https")){

				HttpsURLConnection httpsURLConnection= (HttpsURLConnection)urlConnection;

				httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						if (DefaultConstants.ignoreSslErrors) {
							return true;
						}
						else {
							return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
						}
					}
				} );
				httpsURLConnection.setRequestMethod(method);
				connection = httpsURLConnection;

			}
			else{
				HttpURLConnection httpURLConnection =(HttpURLConnection)urlConnection;
				httpURLConnection.setRequestMethod(method);
				connection = httpURLConnection;
			}

			if(connection != null){
				connection.setRequestProperty("Connection", "Close");
				connection.setConnectTimeout(DefaultConstants.timeout);
				connection.setReadTimeout(DefaultConstants.timeout);



				// A non-null query means a body is sent (POST, PUT, JSON). setDoOutput must come
				// before getOutputStream, and the stream is closed before the response is read.
				if(query !=null){

					SsoLog.debug(query);
					connection.setRequestProperty("Content-Length", String.valueOf(query.getBytes().length));
					connection.setDoOutput(true);
					OutputStream os = new BufferedOutputStream(connection.getOutputStream(),8*1024);
					os.write(query.getBytes("UTF-8"));
					os.close();
				}
				else{
					SsoLog.debug("read prepare...setDoInput");
					connection.setDoInput(true);
				}


				// readLine drops line terminators, so a multi-line reply is joined without
				// separators.
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"),8*1024);
				String line;
				String serverResponse = "";

				while ((line = in.readLine()) != null) {
					serverResponse = serverResponse + line;
				}

				in.close();

				SsoLog.info("requestChatMessage strUrl=" + strUrl + ", result=" + serverResponse);

				Message msg=null;

				// Only JSON mode checks the shape of the reply. The trimmed text must start with {
				// and end with }; otherwise the request is reported as 2002. Other modes post the
				// raw text as 2001, even when it is empty.
				if(SendType.SEND_TYPE_JSON == sendType){
					serverResponse = serverResponse.trim();
					SsoLog.debug("API Result = " + serverResponse);

					if(serverResponse.startsWith("{") && serverResponse.endsWith("}")) {
						msg = handler.obtainMessage(2001,serverResponse);
					}else {
						SsoCallback.ErrorInfo errorInfo = new SsoCallback.ErrorInfo(new Exception("Result is not JSON Format"), strUrl);
						msg = handler.obtainMessage(2002,errorInfo);
					}
				}else{
					msg = handler.obtainMessage(2001,serverResponse);
				}
				handler.sendMessage(msg);

			}else{

				SsoCallback.ErrorInfo errorInfo = new SsoCallback.ErrorInfo(new Exception("Connection is null. 비정상 접속."), strUrl);
				Message msg = handler.obtainMessage(2002,errorInfo);
				handler.sendMessage(msg);
			}

		} catch (Exception ex) {

			SsoLog.warn("conn_seq["+connectionSeq+"] execute exception="+ex.toString());

			SsoCallback.ErrorInfo errorInfo = new SsoCallback.ErrorInfo(ex, strUrl);

			// The comparison is by exact class, so only a cause of type CertificateException maps
			// to 2003. Subclasses of it, and every other failure, go to 2002.
			if (ex.getCause() != null && ex.getCause().getClass().equals(java.security.cert.CertificateException.class)) {
				handler.sendMessage(handler.obtainMessage(2003, errorInfo));
			}else{
				handler.sendMessage(handler.obtainMessage(2002,errorInfo));
			}

		} finally {
			disconnect();
		}
	}

	/**
	 * Closes whichever connection type is held, nulls it, clears params and dismisses the loading
	 * view. The two try blocks keep a failure while closing from skipping the dismiss, and both
	 * log errors instead of throwing them.
	 */
	private synchronized void disconnect() {
		try {
			if (this.connection != null) {
				if (this.connection instanceof HttpsURLConnection) {
					((HttpsURLConnection) connection).disconnect();
				} else {
					((HttpURLConnection) connection).disconnect();
				}
				this.connection = null;
			}
			if (this.params != null) {
				this.params.clear();
				this.params = null;
			}
		} catch (Exception e) {
			SsoLog.debug("disconnect exception=" + e.toString());
		}

        try {
            if (loadingPopup!=null) {
                SsoLog.debug("disconnect stop loadingPopup...");
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }catch(Exception e){
            SsoLog.debug("disconnect stop loadingPopup exception="+e.toString());
        }

	}

	/**
	 * The instance lock alone would not guard the static counter across instances; the inner lock
	 * on the class does.
	 */
	final synchronized int nextSequence(){
		synchronized (HttpRequester.class) {
			return ++sequence;
		}
	}


	private String buildJsonBody() {
		return JsonUtil.toJson2(params);
	}


	/**
	 * The empty string returned here is sent as the User-Agent header.
	 */
	private String getUserAgent(){
		
		String userAgent="";
		
		SsoLog.debug("user-agent="+userAgent);
		
		return userAgent;
	}


	/**
	 * Called from the handler after a result or a stop. Quitting looper makes Looper.loop in
	 * RequestRunnable return, which ends the worker thread; thread is then cleared.
	 */
	final void release() {
		disconnect();
		

		if(this.looper!=null){
			this.looper.quit();
			this.looper=null;
			this.thread=null;
		}


	}

	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * Parses JSON object text into a Map and merges its entries into params, overwriting existing
	 * keys. It must run before sendAsync; params is null once disconnect has run.
	 */
	public void addParams(String params) {
		Map<String, Object> paramMap = (Map<String, Object>) JsonUtil.fromJson2(params, Map.class);
		Iterator<String> keys = paramMap.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			this.params.put(key, paramMap.get(key));
		}
	}

	/**
	 * A url not starting with "http" is prefixed with DefaultConstants.getHostUrl(), so "/api"
	 * becomes the host URL followed by "/api". The loading view is created on the caller's thread,
	 * and only when showLoading is set and context is an Activity. res receives 2001, 2002 or 2003
	 * through its handler.
	 */
	public void sendAsync(String url, HttpRequester.SendType sendtype, ResultHandler res) {

		if(!url.startsWith("http")){
			url = DefaultConstants.getHostUrl()+url;
		}
		if(this.thread==null){

			if(showLoading) {
				// http 호출 시작.
				try {
					if (this.context != null && this.context instanceof Activity) {
						loadingPopup = new LoadingView(this.context);
						loadingPopup.show();
					}
				}catch(Exception e){
					SsoLog.error(e.getMessage());
				}
			}

			this.thread=new Thread(new RequestRunnable(this, url, sendtype, res));
			this.thread.setName("SSOTick");
			this.thread.start();
		}
		else{
			SsoLog.debug("SSO does not support REUSE.");
		}

	}

	public void setShowLoading(boolean showLoading) {
		this.showLoading = showLoading;
	}
}
