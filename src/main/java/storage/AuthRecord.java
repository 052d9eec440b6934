package storage;

/**
 * One registration kept by the ASM: authenticator index, appID, AAID, keyID (base64url), user
 * name, session id and the key handle (base64url) sent back to the authenticator when signing.
 */
public class AuthRecord {
    private int id;
    private String appId;
    private String aaid;
    private String keyId;
    private String userName;
    private String sessionId;
    private String keyHandle;

    public AuthRecord(int id, String appId, String aaid, String keyId, String userName, String sessionId, String keyHandle) {
        this.id = id;
        this.appId = appId;
        this.aaid = aaid;
        this.keyId = keyId;
        this.userName = userName;
        this.sessionId = sessionId;
        this.keyHandle = keyHandle;
    }

    public int getId() { return id; }

    public int getAuthenticatorIndex() { return id; }

    public String getAppId() { return appId; }

    public String getAaid() { return aaid; }

    public String getKeyId() { return keyId; }

    public String getUserName() { return userName; }

    public String getSessionId() { return sessionId; }

    public String getKeyHandle() { return keyHandle; }
}
