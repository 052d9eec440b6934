package com.tms.sdk.popup;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isAnyEmpty(String[] values) {
        for (String v : values) {
            if (isEmpty(v)) return true;
        }
        return false;
    }

    /** True when the text is already a plain JSON body (not an encrypted one). */
    public static boolean isPlainText(String s) {
        if (s == null) return false;
        String t = s.trim();
        return t.startsWith("{") || t.startsWith("[");
    }
}
