/*
 * Holds an app id, username, final challenge and attestation type, read only through getters.
 * isValid needs all four non-null and a non-empty username and challenge, so an empty appID still
 * passes.
 */
package uaf.command;

/** ASM Register args {appID, username, finalChallenge, attestationType}. */
public class SignParams {
    private String appID;
    private String username;
    private String finalChallenge;
    private Short attestationType;

    public String getAppId() { return appID; }

    public String getUsername() { return username; }

    public String getFinalChallenge() { return finalChallenge; }

    public Short getAttestationType() { return attestationType; }

    public boolean isValid() {
        return appID != null && username != null && !username.isEmpty()
                && finalChallenge != null && !finalChallenge.isEmpty() && attestationType != null;
    }
}
