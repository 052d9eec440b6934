/*
 * Holds a loosely typed key-value map behind string getters and generic setters, and serializes
 * that map to JSON with Gson. The map is marked transient, so Gson serializing the wrapper object
 * itself would skip it. toJson serializes the map directly instead.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public class BaseResponse {

    @Expose(serialize = false, deserialize = false)
    protected transient Map map;

    @Expose(serialize = false, deserialize = false)
    protected transient Gson gson = new Gson();

    public BaseResponse(Map map) {
        if(map == null) {
            this.map = new HashMap<String, Object>();
        } else {
            // The caller's map is stored as is, not copied, so changes on either side are shared.
            this.map = map;
        }
    }

    public Map getMap() {
        return map;
    }

    public String get(String name) {
        if(map != null && map.containsKey(name)) {
            // Non-string values are stringified, so a Boolean true becomes "true" and a stored
            // null becomes the text "null", not null.
            return String.valueOf(map.get(name));
        } else {
            return null;
        }
    }

    public void set(String name, Object value) {
        if(map != null) {
            map.put(name, value);
        }
    }

    public String toJson() {
        return gson.toJson(map);
    }

    @Override public String toString() {
        return map.toString();
    }
}
