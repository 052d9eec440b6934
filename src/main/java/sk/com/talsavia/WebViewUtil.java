package sk.com.talsavia;

import android.content.Context;
import android.util.TypedValue;

import org.json.JSONObject;

/** Helpers for talking to the page and sizing views. */
public class WebViewUtil {
    /** "javascript:fn("arg")": calls a page function with one string argument, quoted as a JS string ('%' kept from URL decoding). */
    public static String buildJsUrl(String function, String argument) {
        return "javascript:" + function + "(" + JSONObject.quote(argument).replace("%", "%25") + ")";
    }

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
