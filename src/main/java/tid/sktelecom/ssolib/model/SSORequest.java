/*
 * Models one request to the sign-in server as nested parts: a fixed client type, an OIDC parameter
 * map, a device part and a body of text fields keyed by their JSON names. SSORequestBuilder
 * creates the request and stamps the fixed and device values in its constructor. Callers then copy
 * chosen values from a LoginWithWebviewParam into the body one chained step at a time before
 * build() hands the request out. clone() gives a copy whose nested parts and OIDC map are separate
 * objects, so the copy can be changed without touching the source.
 */
package tid.sktelecom.ssolib.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A request to the sign-in server: client type, the OIDC parameters, the device part and the body.
 * Sent as JSON (getJsonString) or, for the login page, as a flat query (getQueryString). Every
 * value is text, so the query flattening of SSOBaseModel applies.
 */
public class SSORequest extends SSOBaseModel {
    /**
     * Set to "ANDROID" by SSORequestBuilder; the setter accepts any text.
     */
    @SerializedName("client_type") private String clientType;
    /**
     * setOidc() keeps the caller's map itself, so later changes to that map show in this request
     * until clone() gives the copy its own map.
     */
    @SerializedName("oidc") private HashMap<String, String> oidc;
    /**
     * Both nested parts are created with the request and have no setters, so the builder and
     * callers fill them in place through getDeviceInfo() and getBodyData().
     */
    @SerializedName("device_info") private DeviceInfo deviceInfo = new DeviceInfo();
    @SerializedName("body_data") private BodyData bodyData = new BodyData();

    public String getClientType() { return clientType; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public HashMap<String, String> getOidc() { return oidc; }
    public void setOidc(HashMap<String, String> oidc) { this.oidc = oidc; }
    public DeviceInfo getDeviceInfo() { return deviceInfo; }
    public BodyData getBodyData() { return bodyData; }

    /** A copy whose device and body parts are copies too, so changing one request leaves the other. */
    @Override
    public Object clone() {
        // Starts from SSOBaseModel.clone(); when that yields null the nested copying is skipped
        // and null is returned to the caller.
        SSORequest copy = (SSORequest) super.clone();
        if (copy != null) {
            // Giving the copy its own DeviceInfo and BodyData means setting a body or device value
            // on the copy leaves the original's parts as they were.
            copy.deviceInfo = (DeviceInfo) deviceInfo.clone();
            copy.bodyData = (BodyData) bodyData.clone();
            // Keys and values are immutable Strings, so a new HashMap with the same entries fully
            // separates the maps; when oidc is null the copy keeps whatever super.clone() gave it.
            if (oidc != null) copy.oidc = new HashMap<String, String>(oidc);
        }
        return copy;
    }

    /**
     * Serialized under device_info; SSORequestBuilder fills all three values from its constructor
     * arguments and sets nothing else here.
     */
    public static class DeviceInfo extends SSOBaseModel {
        @SerializedName("imei") private String imei;
        @SerializedName("device_id") private String deviceId;
        @SerializedName("app_name") private String appName;

        public String getImei() { return imei; }
        public void setImei(String imei) { this.imei = imei; }
        public String getDeviceId() { return deviceId; }
        public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
        public String getAppName() { return appName; }
        public void setAppName(String appName) { this.appName = appName; }
    }

    /**
     * Every body value is a String, flags included (local_auto_login_yn, is_widget, is_background,
     * enable_inapp), so callers convert booleans to text themselves; fields nobody sets stay null.
     */
    public static class BodyData extends SSOBaseModel {
        @SerializedName("service_type") private String serviceType;
        @SerializedName("session_key") private String sessionKey;
        @SerializedName("kid") private String kid;
        /**
         * SSORequestBuilder always sets this to "API".
         */
        @SerializedName("use_type") private String useType;
        @SerializedName("sso_session_id") private String sSOSessionID;
        @SerializedName("sso_token") private String sSOToken;
        @SerializedName("access_token") private String accessToken;
        @SerializedName("sso_login_id") private String sSOLoginID;
        @SerializedName("login_id") private String loginID;
        @SerializedName("user_device_name") private String userDeviceName;
        @SerializedName("local_auto_login_yn") private String localAutoLoginYN;
        /**
         * Written in two places: first by the builder constructor's encryptedDeviceId, then by
         * unifiedDeviceId() from the param, which replaces it only when the param value is
         * non-null.
         */
        @SerializedName("unified_device_id") private String unifiedDeviceId;
        @SerializedName("code") private String code;
        @SerializedName("code_verifier") private String codeVerifier;
        @SerializedName("code_challenge") private String codeChallenge;
        @SerializedName("oidc_code") private String oidcCode;
        @SerializedName("link_channel_id") private String linkChannelID;
        @SerializedName("multi_app_link_code") private String multiAppLinkCode;
        @SerializedName("channel_agree_process") private String channelAgreeProcess;
        @SerializedName("is_widget") private String isWidget;
        @SerializedName("is_background") private String isBackground;
        @SerializedName("id") private String id;
        @SerializedName("pw") private String pw;
        @SerializedName("recommended_id") private String recommendedID;
        @SerializedName("sso_token_count") private String sSOTokenCount;
        @SerializedName("enable_inapp") private String enableInapp;
        @SerializedName("encrypted_ci") private String encryptedCi;
        @SerializedName("sso_sessions") private String sSOSessions;
        @SerializedName("session_token") private String sessionToken;
        @SerializedName("terms_channel_id") private String termsChannelId;
        @SerializedName("terms_offer_stl_id") private String termsOfferStlId;
        @SerializedName("client_app_name") private String clientAppName;
        @SerializedName("client_app_hash") private String clientAppHash;
        @SerializedName("timestamp") private String timestamp;

        public String getServiceType() { return serviceType; }
        public void setServiceType(String serviceType) { this.serviceType = serviceType; }
        public String getSessionKey() { return sessionKey; }
        public void setSessionKey(String sessionKey) { this.sessionKey = sessionKey; }
        /**
         * The kid field is reached through getKID()/setKID(), and the id and pw fields through
         * getID()/setID() and getPW()/setPW().
         */
        public String getKID() { return kid; }
        public void setKID(String kid) { this.kid = kid; }
        public String getUseType() { return useType; }
        public void setUseType(String useType) { this.useType = useType; }
        public String getSSOSessionID() { return sSOSessionID; }
        public void setSSOSessionID(String sSOSessionID) { this.sSOSessionID = sSOSessionID; }
        public String getSSOToken() { return sSOToken; }
        public void setSSOToken(String sSOToken) { this.sSOToken = sSOToken; }
        public String getAccessToken() { return accessToken; }
        public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
        public String getSSOLoginID() { return sSOLoginID; }
        public void setSSOLoginID(String sSOLoginID) { this.sSOLoginID = sSOLoginID; }
        public String getLoginID() { return loginID; }
        public void setLoginID(String loginID) { this.loginID = loginID; }
        public String getUserDeviceName() { return userDeviceName; }
        public void setUserDeviceName(String userDeviceName) { this.userDeviceName = userDeviceName; }
        public String getLocalAutoLoginYN() { return localAutoLoginYN; }
        public void setLocalAutoLoginYN(String localAutoLoginYN) { this.localAutoLoginYN = localAutoLoginYN; }
        public String getUnifiedDeviceId() { return unifiedDeviceId; }
        public void setUnifiedDeviceId(String unifiedDeviceId) { this.unifiedDeviceId = unifiedDeviceId; }
        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
        public String getCodeVerifier() { return codeVerifier; }
        public void setCodeVerifier(String codeVerifier) { this.codeVerifier = codeVerifier; }
        public String getCodeChallenge() { return codeChallenge; }
        public void setCodeChallenge(String codeChallenge) { this.codeChallenge = codeChallenge; }
        public String getOidcCode() { return oidcCode; }
        public void setOidcCode(String oidcCode) { this.oidcCode = oidcCode; }
        public String getLinkChannelID() { return linkChannelID; }
        public void setLinkChannelID(String linkChannelID) { this.linkChannelID = linkChannelID; }
        public String getMultiAppLinkCode() { return multiAppLinkCode; }
        public void setMultiAppLinkCode(String multiAppLinkCode) { this.multiAppLinkCode = multiAppLinkCode; }
        public String getChannelAgreeProcess() { return channelAgreeProcess; }
        public void setChannelAgreeProcess(String channelAgreeProcess) { this.channelAgreeProcess = channelAgreeProcess; }
        public String getIsWidget() { return isWidget; }
        public void setIsWidget(String isWidget) { this.isWidget = isWidget; }
        public String getIsBackground() { return isBackground; }
        public void setIsBackground(String isBackground) { this.isBackground = isBackground; }
        public String getID() { return id; }
        public void setID(String id) { this.id = id; }
        public String getPW() { return pw; }
        public void setPW(String pw) { this.pw = pw; }
        public String getRecommendedID() { return recommendedID; }
        public void setRecommendedID(String recommendedID) { this.recommendedID = recommendedID; }
        public String getSSOTokenCount() { return sSOTokenCount; }
        public void setSSOTokenCount(String sSOTokenCount) { this.sSOTokenCount = sSOTokenCount; }
        public String getEnableInapp() { return enableInapp; }
        public void setEnableInapp(String enableInapp) { this.enableInapp = enableInapp; }
        public String getEncryptedCi() { return encryptedCi; }
        public void setEncryptedCi(String encryptedCi) { this.encryptedCi = encryptedCi; }
        public String getSSOSessions() { return sSOSessions; }
        public void setSSOSessions(String sSOSessions) { this.sSOSessions = sSOSessions; }
        public String getSessionToken() { return sessionToken; }
        public void setSessionToken(String sessionToken) { this.sessionToken = sessionToken; }
        public String getTermsChannelId() { return termsChannelId; }
        public void setTermsChannelId(String termsChannelId) { this.termsChannelId = termsChannelId; }
        public String getTermsOfferStlId() { return termsOfferStlId; }
        public void setTermsOfferStlId(String termsOfferStlId) { this.termsOfferStlId = termsOfferStlId; }
        public String getClientAppName() { return clientAppName; }
        public void setClientAppName(String clientAppName) { this.clientAppName = clientAppName; }
        public String getClientAppHash() { return clientAppHash; }
        public void setClientAppHash(String clientAppHash) { this.clientAppHash = clientAppHash; }
        public String getTimestamp() { return timestamp; }
        public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    }

    /**
     * Builds a request from a LoginWithWebviewParam: each chained call copies the like-named value
     * of the param into the body.
     */
    public static class SSORequestBuilder {
        /**
         * Created once per builder. build() returns this same instance rather than a copy, so
         * steps chained after build() still change the request already handed out; clone() it to
         * branch.
         */
        private final SSORequest request = new SSORequest();
        /**
         * Read at each step, not in the constructor, so a null param only fails, with a
         * NullPointerException, when a param-reading step such as serviceType() runs.
         */
        private final LoginWithWebviewParam param;

        public SSORequestBuilder(HashMap<String, String> oidc, String imei, String deviceId, String appName,
                                 LoginWithWebviewParam param) {
            // Delegates with encryptedDeviceId null, so unified_device_id is left unset unless
            // unifiedDeviceId() later copies one from the param.
            this(oidc, imei, deviceId, null, appName, param);
        }

        public SSORequestBuilder(HashMap<String, String> oidc, String imei, String deviceId,
                                 String encryptedDeviceId, String appName, LoginWithWebviewParam param) {
            this.param = param;
            // Every request from this builder starts with client type "ANDROID", use_type "API"
            // and the three device values; the OIDC map is stored by reference, not copied.
            request.setClientType("ANDROID");
            request.setOidc(oidc);
            request.getDeviceInfo().setImei(imei);
            request.getDeviceInfo().setDeviceId(deviceId);
            request.getDeviceInfo().setAppName(appName);
            request.getBodyData().setUseType("API");
            // Only a non-null encrypted device id is written; a null one leaves unified_device_id
            // as null.
            if (encryptedDeviceId != null) {
                request.getBodyData().setUnifiedDeviceId(encryptedDeviceId);
            }
        }

        /**
         * Param-reading steps copy whatever the param holds, null included, overwriting any
         * earlier value for that key; unifiedDeviceId() alone skips null.
         */
        public SSORequestBuilder serviceType() { request.getBodyData().setServiceType(param.getServiceType()); return this; }
        /**
         * These three take their value as an argument, since the param has no field for them.
         */
        public SSORequestBuilder deviceName(String name) { request.getBodyData().setUserDeviceName(name); return this; }
        public SSORequestBuilder kid(String kid) { request.getBodyData().setKID(kid); return this; }
        public SSORequestBuilder sessionKey(String key) { request.getBodyData().setSessionKey(key); return this; }
        public SSORequestBuilder setCode() { request.getBodyData().setCode(param.getCode()); return this; }
        public SSORequestBuilder setAccessToken() { request.getBodyData().setAccessToken(param.getAccessToken()); return this; }
        public SSORequestBuilder addCodeVerifier() { request.getBodyData().setCodeVerifier(param.getCodeVerifier()); return this; }
        public SSORequestBuilder addCodeChallenge() { request.getBodyData().setCodeChallenge(param.getCodeChallenge()); return this; }
        /**
         * The param's sessionId lands in sso_session_id and its ssoToken in sso_token.
         */
        public SSORequestBuilder setSessionId() { request.getBodyData().setSSOSessionID(param.getSessionId()); return this; }
        public SSORequestBuilder setSsoToken() { request.getBodyData().setSSOToken(param.getSsoToken()); return this; }
        /**
         * Copies the param's linkChannelID into link_channel_id; the param's separate channelId
         * field is not read here.
         */
        public SSORequestBuilder channelId() { request.getBodyData().setLinkChannelID(param.getLinkChannelID()); return this; }
        public SSORequestBuilder unifiedDeviceId() {
            // Example: the constructor is given encrypted id "E1". With param unifiedDeviceId null
            // the body keeps "E1"; with "U2" it becomes "U2".
            if (param.getUnifiedDeviceId() != null) request.getBodyData().setUnifiedDeviceId(param.getUnifiedDeviceId());
            return this;
        }
        public SSORequestBuilder oidcCode() { request.getBodyData().setOidcCode(param.getOidcCode()); return this; }
        public SSORequestBuilder ssoSessions() {
            // Example: ssoSessions "S" with dontNeedSessions false sends "S"; with
            // dontNeedSessions true the body gets null, clearing any value set earlier.
            request.getBodyData().setSSOSessions(param.getDontNeedSessions() ? null : param.getSsoSessions());
            return this;
        }
        /**
         * Copies the param's ssoLoginID into sso_login_id; the param's loginID field is not read
         * by any step.
         */
        public SSORequestBuilder ssoLoginId() { request.getBodyData().setSSOLoginID(param.getSsoLoginID()); return this; }
        /**
         * Nothing is checked here; a step never called leaves its body key at whatever the
         * constructor set, usually null.
         */
        public SSORequest build() { return request; }
    }
}
