/*
 * Wraps a key-value map of authenticator data and reads its "authenticators" and "device_amrs"
 * entries as lists of typed wrappers. AuthenticatorInfo and AMRInfo are also BaseResponse
 * subclasses. Each wrapper keeps a reference to its own element map, so reads and writes go
 * straight to the underlying data. The setters turn wrapper lists back into lists of maps, so a
 * result can be rebuilt and serialized with toJson.
 */
package com.skplanet.fido.uaf.tidclient.data;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AuthenticatorResult extends BaseResponse{

    public List<AuthenticatorInfo> getAuthenticators() {
        List<AuthenticatorInfo> list = new ArrayList<AuthenticatorInfo>();
        // The text check alone is not enough, because get returns "null" for a key that is present
        // with a null value. The instanceof test is what rejects null and non-list values, and an
        // empty list is returned in those cases.
        if(!TextUtils.isEmpty(get("authenticators")) && map.get("authenticators") instanceof List<?>) {
            List<Map> authenticators = (List<Map>) map.get("authenticators");
            for(int i=0;i<authenticators.size(); i++) {
                // Each element must be a Map, or the cast fails here. The wrapper uses that same
                // map object, so setting a field on the returned info changes this result's data
                // too.
                list.add(new AuthenticatorInfo(authenticators.get(i)));
            }
        }
        return list;
    }

    public List<AMRInfo> getDeviceAMRS() {
        List<AMRInfo> list = new ArrayList<AMRInfo>();
        // Follows the same rules as getAuthenticators: a missing, null or non-list entry gives an
        // empty list, never null.
        if(!TextUtils.isEmpty(get("device_amrs")) && map.get("device_amrs") instanceof List<?>) {
            List<Map> authenticators = (List<Map>) map.get("device_amrs");
            for(int i=0;i<authenticators.size(); i++) {
                list.add(new AMRInfo(authenticators.get(i)));
            }
        }
        return list;
    }

    /**
     * The comparison ignores case, so "TRUE" counts. A missing key gives false, since get returns
     * null for it.
     */
    public boolean isEnableFidoDuplication() {
        return "true".equalsIgnoreCase(get("enable_fido_duplication"));
    }

    public void setAuthenticators(List<AuthenticatorInfo> list) {
        if(map != null && list != null) {
            List<Map> authenticators = new ArrayList<Map>();
            for(int i = 0; i < list.size(); i++) {
                // Each entry's backing map is stored, not a copy. A null element in the list
                // throws here.
                authenticators.add(list.get(i).getMap());
            }
            // Replaces any earlier list under this key. A null list leaves the map unchanged.
            map.put("authenticators", authenticators);
        }
    }

    public void setDeviceAMRS(List<AMRInfo> list) {
        if(map != null && list != null) {
            List<Map> deviceAMRS = new ArrayList<Map>();
            for(int i = 0; i < list.size(); i++) {
                deviceAMRS.add(list.get(i).getMap());
            }
            map.put("device_amrs", deviceAMRS);
        }
    }

    public static class AuthenticatorInfo extends BaseResponse {
        public String getAppId() {
            return get("app_id");
        }

        public String getContentProvider() {
            return get("content_provider");
        }

        public String getIcon() {
            return get("icon");
        }

        public String getSDKVersion() {
            return get("sdk_version");
        }

        public void setSDKVersion(String sdkVersion) {
            set("sdk_version", sdkVersion);
        }

        public String getServiceName() {
            return get("service_name");
        }

        public String getUri() {
            return get("uri");
        }

        public String getUriType() {
            return get("uri_type");
        }

        public String getVersion() {
            return get("version");
        }

        public String getApplicationType() {
            return get("application_type");
        }

        public boolean isAppInstalled() {
            // setAppInstalled stores a Boolean, and get turns it into "true" or "false" through
            // String.valueOf. Only an exact lowercase "true" counts here.
            return TextUtils.equals(get("isAppInstalled"), "true");
        }

        public void setAppInstalled(boolean isInstalled) {
            set("isAppInstalled", isInstalled);
        }

        public AuthenticatorInfo(Map map) {
            super(map);
        }

        public AuthenticatorInfo() {
            // With a null map, BaseResponse creates a fresh empty HashMap, so the setters work on
            // a new, empty record.
            super(null);
        }
    }

    public static class AMRInfo extends BaseResponse {
        public List<String> getAmrs() {
            Type listType = new TypeToken<List<String>>() {}.getType();
            String Json = get("amrs");
            // The stored value is turned into text with String.valueOf and parsed as a JSON string
            // array. A missing key gives null text, and Gson returns null for it, not an empty
            // list.
            return gson.fromJson(Json, listType);
        }

        public void setAmrs(List<String> list) {
            set("amrs", list);
        }

        public List<String> getServerAMRS() {
            Type listType = new TypeToken<List<String>>() {}.getType();
            String Json = get("serverAMRS");
            // Uses the same parsing as getAmrs, on the "serverAMRS" key.
            return gson.fromJson(Json, listType);
        }

        public void setServerAMRS(List<String> list) {
            set("serverAMRS", list);
        }

        public String getDeviceId() {
            return get("device_id");
        }

        public String getProviderAppId() {
            return get("provider_app_id");
        }

        public String getOs() {
            return get("os");
        }

        public String getSub() {
            return get("sub");
        }

        public void setSub(String sub) {
            set("sub", sub);
        }

        public AMRInfo(Map map) {
            super(map);
        }

        public AMRInfo() {
            super(null);
        }
    }

    public AuthenticatorResult(Map map) {
        super(map);
    }

    public AuthenticatorResult() {
        super(null);
    }

}
