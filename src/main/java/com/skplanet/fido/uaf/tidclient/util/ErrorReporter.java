/*
 * Collects error-report fields in one shared, lazily created instance and sends them as query
 * parameters of a single GET to the SDK error-trace endpoint. The setters store values in a map
 * that lives as long as the instance. A value set once is therefore resent with every later report
 * until it is overwritten or the instance is reset. sendReport adds a fresh timestamp, joins the
 * map into the URL and fires the request without acting on its outcome.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.data.RpUrl;
import com.skplanet.fido.uaf.tidclient.network.ResultCallback;
import com.skplanet.fido.uaf.tidclient.network.ServerConnection;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ErrorReporter {
    private HashMap<String, String> params;
    private ServerConnection connection;
    private static ErrorReporter instance;



    /**
     * Each new instance starts with only the package name, read from RpClient at construction
     * time.
     */
    private ErrorReporter() {
        params = new HashMap<>();
        connection =  new ServerConnection();
        setPackageName(RpClient.getPackageName());
    }

    /**
     * Dropping the instance also drops every stored field, so the next getInstance or reportTid
     * starts from a map holding only the package name.
     */
    public static void resetInstance() {
        instance = null;
    }

    public static ErrorReporter getInstance() {
        if( instance == null ) {
            instance = new ErrorReporter();
        }

        return instance;
    }

    /**
     * Creates the shared instance if needed and stores the tid there, so the tid goes out with
     * every later report.
     */
    public static void reportTid( String tid ){
        if( instance == null ) {
            instance = new ErrorReporter();
        }

        instance.setTid( tid );
    }

    public void sendReport( boolean isDebug ){
        if(!isDebug && TextUtils.equals("release", "debug")){
            RpLog.logDebug("release is No Send Error Log");
            return;
        }
        Date date = new Date();
        // The timestamp is local time as 14 digits, from year down to second, and it replaces any
        // earlier date on each send.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        String strDate = dateFormat.format(date);

        params.put("date", strDate);

        StringBuilder sb = new StringBuilder(RpUrl.HOST_NAME + "/trace/v10/sdk/error");
        sb.append("?");

        // HashMap keeps no fixed key order, so parameter order in the URL can vary. Values are
        // appended as stored, and only message and segment were URL-encoded by their setters.
        for(String key : params.keySet() ){
            sb.append(key);
            sb.append("=");
            sb.append(params.get(key));
            sb.append("&");
        }

        // Removes the trailing '&'. The map always holds at least date here, so the last character
        // is always an '&'.
        sb.setLength(sb.length()-1);

        connection.get(sb.toString(), null, null, new ResultCallback() {
            @Override
            public void onFailure(RpNetworkError error) {

            }

            @Override
            public void onResponse(RpNetworkResponse responseInfo) {

            }
        });
    }

    /**
     * On UnsupportedEncodingException the raw string is returned unchanged.
     */
    private String encode(String str){
        String encodedStr = str;
        try {
            encodedStr = URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        return encodedStr;
    }

    public ErrorReporter setCode(String code) {
        params.put("code", code);
        return this;
    }

    public ErrorReporter setMessage(String message) {
        params.put("message", encode(message));
        return this;
    }

    public ErrorReporter setPackageName(String packageName) {
        params.put("packageName", packageName);
        return this;
    }

    public ErrorReporter setSegment(String segment){
        params.put("segment", encode(segment));
        return this;
    }

    public ErrorReporter setTid( String tid){
        params.put("tid", tid);
        return this;
    }

    /**
     * Equivalent to sendReport(false).
     */
    public void send(){
        sendReport(false);
    }

}
