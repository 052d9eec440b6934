package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.core.ApiClient;
import com.tms.sdk.data.ContextValidator;
import com.tms.sdk.popup.JsonPrefs;

import org.json.JSONObject;

/** What every request builder shares: context, local database, API client and prefs. */
public class FacetUtils {
    protected Context context;
    protected ContextValidator manager;
    protected ApiClient apiClient;
    protected JsonPrefs prefs;

    public FacetUtils(Context context) {
        this.context = context;
        this.manager = ContextValidator.getInstance(context);
        this.apiClient = ApiClient.getInstance(context);
        this.prefs = new JsonPrefs(context);
    }

    /** The reply's "msg", or "" when there is none. */
    public String parseResult(JSONObject body) {
        return body == null ? "" : body.optString("msg", "");
    }
}
