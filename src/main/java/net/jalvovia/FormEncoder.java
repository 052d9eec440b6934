/*
 * Builds an application/x-www-form-urlencoded string from a thread-safe parameter map,
 * percent-encoding each key and value with the charset, which is UTF-8 by default.
 */
package net.jalvovia;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormEncoder {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    private ConcurrentHashMap<String, String> params;
    private Charset charset;

    public FormEncoder() {
        this.params = new ConcurrentHashMap<String, String>();
        this.charset = UTF8;
    }

    public Charset getCharset() { return charset; }

    public int size() { return params.size(); }

    public String encode() {
        try {
            final StringBuilder encodedParams = new StringBuilder();
            // ConcurrentHashMap iteration has no fixed order, so the order of the pairs in the
            // output may differ from the order they were added in. An empty map yields an empty
            // string.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (encodedParams.length() > 0) { encodedParams.append("&"); }

                encodedParams.append(
                        URLEncoder.encode(entry.getKey(), charset.name())).append("=").append(
                        URLEncoder.encode(entry.getValue(), charset.name()));
            }

            return encodedParams.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
