/*
 * Receives an operation's outcome: onComplete with the returned text, or onError with a status
 * code.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

public interface OperationCallback {
    void onComplete(String message);

    void onError(int errorCode);
}
