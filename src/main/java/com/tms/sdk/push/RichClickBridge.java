/*
 * Exposes methods to JavaScript in a WebView to record link clicks in rich messages. Clicks are
 * queued as JSON objects in the "click_list" preference. Each click reports its message as read
 * and sends the queue. removeSentClicks then rewrites the stored list without the sent entries,
 * leaving clicks appended in the meantime in place. isReplaceLink answers true to the page on
 * every call.
 */
package com.tms.sdk.push;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tms.sdk.api.request.ClickListRequest;
import com.tms.sdk.api.request.ReadMsgRequest;
import com.tms.sdk.popup.JsonPrefs;
import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.popup.TimeUtils;
import com.tms.sdk.core.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class RichClickBridge {

    private final Context context;

    public RichClickBridge(Context context) {
        this.context = context;
    }

    /**
     * Appends the click to the stored "click_list", reports msgId, then sends the whole stored
     * list. The sent clicks are removed only on code "000", so clicks from failed sends are kept
     * for the next call.
     */
    @JavascriptInterface
    public void addRichClick(String msgId, String linkSeq, String linkUrl, String pushMsgId) {
        Logger.info("call onRichClick");

        JSONObject datas = new JSONObject();
        // A failing put is only printed; the object is still queued with whatever fields were set
        // before the failure.
        try {
            datas.put("msgId", msgId);
            datas.put("linkSeq", linkSeq);
            datas.put("linkUrl", linkUrl);
            datas.put("msgPushType", pushMsgId);
            datas.put("workday", TimeUtils.getWorkday());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.debug(String.format("msgId:%s,linkSeq:%s,linkUrl:%s,pushMsgId:%s", msgId, linkSeq, linkUrl, pushMsgId));
        SdkSettings.appendJsonArrayItem(context, "click_list", datas);
        Logger.debug("clickList:" + SdkSettings.getJsonArrayPref(context, "click_list"));
        JSONArray pushIds = new JSONArray();
        // The read report covers only this msgId, and its callback ignores the result.
        pushIds.put(SdkSettings.buildMessageJson(msgId));

        ReadMsgRequest readMsgRequest = new ReadMsgRequest(context);
        readMsgRequest.readMsgs(pushIds, new ApiClient.ApiCallback() {
            @Override
            public void onResult(String code, JSONObject result) {
            }
        });

        ClickListRequest clickListRequest = new ClickListRequest(context);
        // The queue is read once here and captured, so the later removal matches exactly these
        // entries even if more clicks are appended before the response arrives.
        final JSONArray sentClicks = SdkSettings.getJsonArrayPref(context, "click_list");
        clickListRequest.sendClickList(sentClicks, new ApiClient.ApiCallback() {
            @Override
            public void onResult(String code, JSONObject result) {
                if ("000".equals(code)) {
                    removeSentClicks(context, sentClicks);
                }
            }
        });
    }

    /**
     * Removes each sent entry once from the stored list by comparing JSON text, then rewrites the
     * list in its original order. Duplicates are matched one for one: if the store holds A, A, B
     * and the sent list holds A, only the first A is dropped, leaving A, B.
     */
    public static void removeSentClicks(Context context, JSONArray sent) {
        JSONArray current = SdkSettings.getJsonArrayPref(context, "click_list");
        boolean[] removed = new boolean[current.length()];
        for (int j = 0; j < sent.length(); j++) {
            String item = sent.optString(j);
            for (int i = 0; i < current.length(); i++) {
                // removed[] keeps one stored entry from being matched by two sent entries, so
                // equal clicks are cancelled pairwise.
                if (!removed[i] && item.equals(current.optString(i))) {
                    removed[i] = true;
                    break;
                }
            }
        }
        JsonPrefs prefs = new JsonPrefs(context);
        // Clearing the key and re-appending the survivors rebuilds the list; stored items that are
        // not JSON objects come back null from optJSONObject and are not written back.
        prefs.putString("click_list", "");
        for (int i = 0; i < current.length(); i++) {
            JSONObject kept = current.optJSONObject(i);
            if (!removed[i] && kept != null) {
                SdkSettings.appendJsonArrayItem(context, "click_list", kept);
            }
        }
    }

    @JavascriptInterface
    public boolean isReplaceLink() {
        Logger.info("call isReplaceLink");
        return true;
    }
}
