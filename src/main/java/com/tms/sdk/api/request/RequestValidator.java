/*
 * Reads all log rows dated up to the given day, maps each to a JSON object by its type, and posts
 * them as {"logs": [...]}. The same date range is deleted only when the reply code is "000", and
 * the caller's callback gets every reply either way.
 */
package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.core.ApiClient;
import com.tms.sdk.model.LogEntry;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/** Uploads the stored API and private log rows up to a day (collectLog.m); sent rows are dropped. */
public class RequestValidator extends FacetUtils {

    public RequestValidator(Context context) {
        super(context);
    }

    public void sendDailyLog(final String date, final ApiClient.ApiCallback callback) {
        try {
            List<LogEntry> rows = manager.getLogs(date);
            JSONArray logs = new JSONArray();
            for (LogEntry e : rows) {
                JSONObject o = new JSONObject();
                o.put("logType", e.logType);
                o.put("date", e.date);
                o.put("time", e.time);
                // Private rows ("P") carry only privateLog, while any other type sends api, param
                // and result. Putting a null field on a JSONObject removes the key, so absent
                // values are left out.
                if ("P".equals(e.logType)) {
                    o.put("privateLog", e.privateLog);
                } else {
                    o.put("api", e.api);
                    o.put("param", e.param);
                    o.put("result", e.result);
                }
                logs.put(o);
            }
            JSONObject body = new JSONObject();
            body.put("logs", logs);
            apiClient.requestApi("collectLog.m", body, new ApiClient.ApiCallback() {
                @Override
                public void onResult(String code, JSONObject json) {
                    if ("000".equals(code)) {
                        manager.deleteLogs(date);
                    }
                    if (callback != null) callback.onResult(code, json);
                }
            });
        } catch (Exception e) {
            // Any exception is printed, and the callback is not called.
            e.printStackTrace();
        }
    }
}
