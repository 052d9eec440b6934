/*
 * Holds an app id and a key id; isValid needs both non-null and a non-empty keyID, so an empty
 * appID still passes.
 */
package uaf.command;

/** ASM Deregister args {appID, keyID}. */
public class DeregisterParams {
    private String appID;
    private String keyID;

    public String getAppId() { return appID; }

    public String getKeyID() { return keyID; }

    public boolean isValid() {
        return appID != null && keyID != null && !keyID.isEmpty();
    }
}
