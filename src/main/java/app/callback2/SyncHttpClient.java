/*
 * Sends one blocking POST of params as JSON and returns an HttpSyncResponse. send starts a
 * RequestTask on the main thread, posting to the main looper when called from another thread. It
 * then waits on lock until the task sets done in its finally block. The task sets response to "OK"
 * with the body for a {...} reply, "SSL_VERIFY_FAIL" when the cause is exactly
 * CertificateException, and "FAIL" otherwise. Afterwards connection, params and url are cleared,
 * so setUrl and setParams are needed before each send.
 */
package app.callback2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import app.security.JsonUtil;
import app.security.SsoLog;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.model.HttpSyncResponse;

public  class SyncHttpClient {

	private URLConnection connection = null;
	private String url;
	/**
	 * Null until setParams runs, and set back to null after each request.
	 */
	private HashMap<String, Object> params = null;
	private HttpSyncResponse response;
	/**
	 * lock and done carry the hand-off between the task and the caller blocked in send; send
	 * resets done to false before starting the task.
	 */
	private Object lock = new Object();
	private boolean done = false;

	public SyncHttpClient(Context context) {
		
	}

	private String buildJsonBody() {
		return JsonUtil.toJson2(params);
	}

	private String getUserAgent(){

		String userAgent="";

		SsoLog.debug("user-agent="+userAgent);

		return userAgent;
	}

	/**
	 * Returns at once with resultCode "FAIL" when url is null. Otherwise it returns the same
	 * response object the task filled. An interrupt while waiting is logged, and whatever the task
	 * had set so far is returned.
	 */
	public HttpSyncResponse send() {

		this.response = new HttpSyncResponse();
		this.done = false;
		this.response.setResultCode("FAIL");

		if(this.url==null)
			return this.response;
		
		// AsyncTask.execute is called on the main thread. The body is built by buildJsonBody when
		// the task starts, so it reads params at that moment.
		if(Looper.myLooper()==Looper.getMainLooper()){
			new RequestTask().execute(this.url, buildJsonBody());
		}
		else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					new RequestTask().execute(url, buildJsonBody());
				}
			});

		}

		try{
			synchronized(this.lock) {
				// The loop guards against spurious wakeups. done is set under the same lock before
				// notifyAll, so a notify that comes before wait is not lost.
				while(!done) {
					lock.wait();
				}
			}
		} catch (InterruptedException e) {
			SsoLog.warn(e.toString());
		}
		
		return this.response;
	}

	
	/**
	 * Uses the same host prefixing as the async client: "/x" becomes getHostUrl() followed by
	 * "/x". A null url throws on startsWith.
	 */
	public void setUrl(String url){

		if(url.startsWith("http")) {
			this.url = url;
		}
		else{
			this.url=DefaultConstants.getHostUrl()+url;
		}
		
	}

	@SuppressWarnings("unchecked")
	public void setParams(String data) {
		Map<String, Object> paramMap = (Map<String, Object>) JsonUtil.fromJson2(data, Map.class);
		Set<String> keys = paramMap.keySet();
		if(this.params==null){
			this.params = new HashMap<String, Object>();
		}
		for(String key : keys) {
			this.params.put(key, paramMap.get(key));
		}
		
	}
	
	private class RequestTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			
			if(params.length!=2){
				return null;
			}
			
			String strUrl = params[0];
			String query = params[1];
			String serverResponse = "";

			URL url = null;

			try {
				url = new URL(strUrl);
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(DefaultConstants.timeout);
				urlConnection.setRequestProperty("Accept","application/json");
				urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
				urlConnection.setRequestProperty("User-Agent", getUserAgent());
				urlConnection.setUseCaches(false);

				if(strUrl.startsWith("https://")) {

					HttpsURLConnection httpsURLConnection= (HttpsURLConnection)urlConnection;

					httpsURLConnection.setRequestMethod("POST");
					connection = httpsURLConnection;
				}
				else{
					HttpURLConnection httpURLConnection =(HttpURLConnection)urlConnection;
					httpURLConnection.setRequestMethod("POST");
					connection = httpURLConnection;
				}


				if(connection != null){
					connection.setRequestProperty("Connection", "Close");
					connection.setConnectTimeout(DefaultConstants.timeout);

					if(query !=null){
						SsoLog.debug(query);
						connection.setRequestProperty("Content-Length", String.valueOf(query.getBytes().length));
						connection.setDoOutput(true);
						OutputStream os = new BufferedOutputStream(connection.getOutputStream());
						os.write(query.getBytes("UTF-8"));
						os.close();
					}
					else{
						SsoLog.debug("read prepare...setDoInput");
						connection.setDoInput(true);
					}

					BufferedReader in;
					in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));

					String line;


					while ((line = in.readLine()) != null) {
						serverResponse = serverResponse + line;
					}
					in.close();

					SsoLog.info("requestChatMessage strUrl=" + strUrl + ", serverResponse=" + serverResponse);

					serverResponse = serverResponse.trim();
					SsoLog.debug("API Result = " + serverResponse);

					// The trimmed text must start with { and end with }, so an empty or non-object
					// reply leaves resultCode "FAIL" with no result.
					if(serverResponse.startsWith("{") && serverResponse.endsWith("}")) {
						SyncHttpClient.this.response.setResultCode("OK");
						SyncHttpClient.this.response.setResult(serverResponse);
					}else{
						SyncHttpClient.this.response.setResultCode("FAIL");
					}
				}
				else{
					SyncHttpClient.this.response.setResultCode("FAIL");
				}

			} catch (Exception ex) {
				SsoLog.warn(ex.toString());

				if (ex.getCause() != null && ex.getCause().getClass().equals(java.security.cert.CertificateException.class)) {
					SsoLog.error("server ssl check fail");
					response.setResultCode("SSL_VERIFY_FAIL");
				}else{
					SyncHttpClient.this.response.setResultCode("FAIL");
				}

			} finally {

				// wake up the caller blocked in send()
				synchronized(SyncHttpClient.this.lock){
					SyncHttpClient.this.done = true;
					SyncHttpClient.this.lock.notifyAll();
				}

				// disconnect runs after the caller has been woken, so send may return while the
				// connection is still being closed.
				disconnect();
			}
			return serverResponse;
		}
		/**
		 * Resets per-request state: connection, params and url are all nulled. Exceptions are
		 * logged, not thrown.
		 */
		private synchronized void disconnect() {
			try {
				if (SyncHttpClient.this.connection != null) {
					if (SyncHttpClient.this.connection instanceof HttpsURLConnection) {
						((HttpsURLConnection) SyncHttpClient.this.connection).disconnect();
					} else {
						((HttpURLConnection) SyncHttpClient.this.connection).disconnect();
					}
					SyncHttpClient.this.connection = null;
				}
				if (SyncHttpClient.this.params != null) {
					SyncHttpClient.this.params.clear();
					SyncHttpClient.this.params = null;
				}
				
				if(url !=null){
					SyncHttpClient.this.url=null;
				}
				
				// lock is kept so the client can send again

			} catch (Exception e) {
				SsoLog.debug("disconnect exception=" + e.toString());
			}

		}
	};
}
