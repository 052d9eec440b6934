package sk.com.talsavia;

import android.content.Context;
import android.util.TypedValue;

/** Helpers for talking to the page and sizing views. */
public class WebViewUtil {
    /** "javascript:fn('arg')": calls a page function with one string argument. */
    public static String buildJsUrl(String function, String argument) {
        return "javascript:" + function + "('" + argument + "')";
    }

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
