package com.tms.sdk.popup;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Helpers of PopupSettings: colour components as hex and the settings map as JSON. */
public class RsaKeyUtil {

    /** Two hex digits of a 0..255 component. */
    public static String toHex(int value) {
        return String.format("%02X", value & 0xFF);
    }

    public static String mapToJson(HashMap<String, Object> map) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            o.put(e.getKey(), e.getValue());
        }
        return o.toString();
    }

    public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            map.put(k, json.get(k));
        }
        return map;
    }
}
