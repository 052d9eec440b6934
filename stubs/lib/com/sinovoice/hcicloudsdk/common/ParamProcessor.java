/*
 * Stand-in for the OCR engine vendor's parameter builder (the real SDK can't be had): collects
 * key/value pairs and writes them as the "key=value,key=value" config string the engine calls take.
 */
package com.sinovoice.hcicloudsdk.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParamProcessor {
    private final Map<String, String> params = new LinkedHashMap<>();

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public String getStringConfig() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** Reads a config string written by getStringConfig back into a map. */
    public static Map<String, String> parse(String config) {
        Map<String, String> map = new LinkedHashMap<>();
        if (config == null) return map;
        for (String part : config.split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return map;
    }
}
