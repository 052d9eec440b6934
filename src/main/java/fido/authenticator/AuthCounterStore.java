/*
 * Persists authenticator counters in the private "AuthenticatorData" preferences: one registration
 * counter under "RegCounter" and one sign counter per key under "SignCounter" plus the key ID.
 * Writes accept only values strictly greater than the stored one, and a missing value reads as 0.
 */
package fido.authenticator;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthCounterStore implements SecureStorage {
    /**
     * Static, so each new instance replaces the preferences that all instances read.
     */
    private static SharedPreferences prefs;

    public AuthCounterStore(Context context) {
        prefs = context.getSharedPreferences("AuthenticatorData", 0);
    }


    @Override
    public boolean isBefore(long counter) {
        // With 5 stored, 5 returns false while 6 stores 6 and returns true; apply writes
        // asynchronously.
        if(counter <= prefs.getLong("RegCounter", 0))
            return false;
        prefs.edit().putLong("RegCounter", counter).apply();
        return true;
    }


    @Override
    public long readValue(String keyID) {
        long newCounter = prefs.getLong("SignCounter" + keyID, 0);
        return newCounter;
    }


    @Override
    public boolean storeValue(String keyID, long counter) {
        if(counter <= prefs.getLong("SignCounter" + keyID, 0))
            return false;
        prefs.edit().putLong("SignCounter" + keyID, counter).apply();
        return true;
    }


    @Override
    public long getDeadline() {
        return prefs.getLong("RegCounter", 0);
    }


    @Override
    public void clearEntry(String keyID) {
        prefs.edit().remove("SignCounter" + keyID).apply();
    }
}
