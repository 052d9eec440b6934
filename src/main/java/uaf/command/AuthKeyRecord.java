/*
 * Holds one username and key handle pair as raw bytes, set through either constructor or the
 * setters; the arrays are kept and returned by reference and never copied.
 */
package uaf.command;

/** A username with its key handle (the authenticator's USERNAME_AND_KEYHANDLE entry). */
public class AuthKeyRecord {
    private byte[] username;
    private byte[] keyHandle;

    public AuthKeyRecord() {
    }

    public AuthKeyRecord(byte[] username, byte[] keyHandle) {
        this.username = username;
        this.keyHandle = keyHandle;
    }

    public byte[] getUsername() { return username; }

    public void setUsername(byte[] username) { this.username = username; }

    public byte[] getKeyHandle() { return keyHandle; }

    public void setKeyHandle(byte[] keyHandle) { this.keyHandle = keyHandle; }
}
