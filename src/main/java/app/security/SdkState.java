package app.security;

/**
 * Process-wide record of the token sync with partner apps: whether one is running, how many ran,
 * and the type and partner count of the last one.
 */
public class SdkState {
    private static boolean syncRunning;
    private static int syncCount;
    private static int lastSyncType = -1;
    private static int lastPartnerCount;

    public static synchronized void onSyncStarted() {
        syncRunning = true;
        syncCount++;
    }

    public static synchronized void onSyncFinished() {
        syncRunning = false;
    }

    public static synchronized void recordSyncCount(int syncType, int pendingCount) {
        lastSyncType = syncType;
        lastPartnerCount = pendingCount;
        SsoLog.debug("sync type=" + syncType + ", partners=" + pendingCount + ", syncs=" + syncCount);
    }

    public static synchronized boolean isSyncRunning() {
        return syncRunning;
    }
}
