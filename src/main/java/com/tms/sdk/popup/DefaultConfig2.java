package com.tms.sdk.popup;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The SDK's built-in defaults, read once from the app's asset tms_config.json (a JSON object of
 * strings). A missing asset or key reads as "".
 */
public class DefaultConfig2 {
    static final String ASSET = "tms_config.json";
    private static JSONObject values;

    public static synchronized String getValue(Context context, String key) {
        if (values == null) {
            values = new JSONObject();
            try (InputStream in = context.getAssets().open(ASSET)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                values = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) {
                Logger.debug(ASSET + " not read: " + e);
            }
        }
        return values.optString(key, "");
    }
}
