/*
 * Turns a push's Bundle extras into a message, reading msgId, msgType, data and contents from the
 * short keys "i", "t", "d" and "c". isValid accepts the message only when msgId, notiTitle,
 * notiMsg and msgType are all non-empty.
 */
package com.tms.sdk.model;

import android.os.Bundle;

import com.tms.sdk.popup.StringUtils;

public class PushMessage {

    public String msgId = "";
    public String notiTitle = "";
    public String notiMsg = "";
    public String notiImg = "";
    public String message = "";
    public String sound = "";
    public String msgType = "";
    public String data = "";
    public String category = "";

    public String contents = "";
    public String ft = "";
    public int notificationId;

    public String style = "";
    public String thumbnail = "";
    public String colorize = "";

    /**
     * Bundle.getString returns null for absent keys, so most fields can become null despite their
     * "" defaults; only style, thumbnail and colorize are reset to "". An absent notificationId
     * reads as 0, and a null bundle keeps every default.
     */
    public PushMessage(Bundle bundle) {

        if (bundle != null) {
            msgId = bundle.getString("i");
            notiTitle = bundle.getString("notiTitle");
            notiMsg = bundle.getString("notiMsg");
            notiImg = bundle.getString("notiImg");
            message = bundle.getString("message");
            sound = bundle.getString("sound");
            msgType = bundle.getString("t");
            data = bundle.getString("d");
            category = bundle.getString("category");
            contents = bundle.getString("c");
            ft = bundle.getString("ft");
            notificationId = bundle.getInt("notificationId");

            style = bundle.getString("style");
            thumbnail = bundle.getString("thumbnail");
            colorize = bundle.getString("colorize");

            if (style == null) {
                style = "";
            }
            if (thumbnail == null) {
                thumbnail = "";
            }
            if (colorize == null) {
                colorize = "";
            }
        }
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getStyle() {
        return style;
    }

    /**
     * Fields are checked in order and the first empty one fails the message; data, contents, sound
     * and the image fields are not required.
     */
    public boolean isValid() {
        // Check empty: msgId
        if (StringUtils.isEmpty(msgId)) {
            return false;
        }

        // Check empty: notiTitle
        if (StringUtils.isEmpty(notiTitle)) {
            return false;
        }

        // Check empty: notiMsg
        if (StringUtils.isEmpty(notiMsg)) {
            return false;
        }

        // Check empty: msgType
        return !StringUtils.isEmpty(msgType);
    }

    @Override
    public String toString() {
        // notificationId is an int but prints fine through %s; a field left null by the
        // constructor prints as "null".
        return String.format("[PushMsg] msgId=%s, notiTitle=%s, notiMsg=%s, notiImg=%s, message=%s, sound=%s, msgType=%s, data=%s category=%s style=%s contents=%s ft=%s thumbnail=%s colorize=%s notificationId=%s",
                msgId, notiTitle, notiMsg, notiImg, message, sound, msgType, data, category, style, contents, ft, thumbnail, colorize, notificationId);
    }
}
