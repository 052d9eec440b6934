/*
 * Wraps the given click array as {"clicks": [...]} and posts it through the shared ApiClient.
 */
package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.core.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/** Uploads the stored rich-push link clicks (clickMsg.m). */
public class ClickListRequest extends FacetUtils {

    public ClickListRequest(Context context) {
        super(context);
    }

    public void sendClickList(JSONArray clicks, ApiClient.ApiCallback callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("clicks", clicks);
            apiClient.requestApi("clickMsg.m", body, callback);
        } catch (Exception e) {
            // A failure while building or sending is only printed, and the callback is not called
            // from here.
            e.printStackTrace();
        }
    }
}
