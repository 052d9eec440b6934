/*
 * Holds an app id, optional key ids, a final challenge and transaction display contents. isValid
 * checks only that appID is non-null and finalChallenge non-empty, so keyIDs and transaction may
 * be null.
 */
package uaf.command;

import app.tcf.DisplayContent;

import java.util.List;

/** ASM Authenticate args {appID, keyIDs, finalChallenge, transaction}. */
public class SignRequest {
    private String appID;
    private List<String> keyIDs;
    private String finalChallenge;
    private List<DisplayContent> transaction;

    public String getAppId() { return appID; }

    public List<String> getKeyIDs() { return keyIDs; }

    public String getFinalChallenge() { return finalChallenge; }

    public List<DisplayContent> getTransaction() { return transaction; }

    public boolean isValid() {
        return appID != null && finalChallenge != null && !finalChallenge.isEmpty();
    }
}
