/*
 * Holds one HTTP result: the status code, header map, body text and the caller's tag. Its lookups
 * return the first value of a header, or an empty string when the header is absent.
 */
package com.skplanet.fido.uaf.tidclient.network.data;

import com.skplanet.fido.uaf.tidclient.util.TraceUtils;

import java.util.List;
import java.util.Map;

public class RpNetworkResponse {
    public int code;
    public Map<String, List<String>> headers;
    public String response;
    public Object tag;

    public RpNetworkResponse() {

    }

    public String getCookies() {
        // Looks up the lowercase key set-cookie and returns only the first entry, so any later
        // Set-Cookie values are not returned. headers must be non-null.
        List<String> list = headers.get("set-cookie");
        if (list == null || list.size() == 0) return "";
        return list.get(0);
    }

    public String getHeader(String key) {
        List<String> list = headers.get(key);
        if (list == null || list.size() == 0) return "";
        return list.get(0);
    }

    public String toString() {
        return TraceUtils.dumpFields(this);
    }

    public RpNetworkResponse(int code, Map<String, List<String>> headers, String response, Object tag) {
        this.code = code;
        this.headers = headers;
        this.response = response;
        this.tag = tag;
    }
}
