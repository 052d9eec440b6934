package tid.sktelecom.ssolib.service;

/** Told when a token sync with the partner apps ends: its type, whether it worked, the values got. */
public interface SyncDelegate {
    void syncStatus(int syncType, boolean status, String[] values);
}
