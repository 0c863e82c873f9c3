package app.network;

import app.data.DownloadEntry;

/**
 * Download list and status (1 done, -1 failed) plus a wait timer used while the network is down.
 */
public final class NetworkManager {
    public static int downloadStatus;
    public static DownloadEntry[] downloadEntries;
    public static long waitEnd;

    public static void startWait(int millis) {
        waitEnd = System.currentTimeMillis() + millis;
    }

    public static boolean isWaiting() {
        return System.currentTimeMillis() < waitEnd;
    }
}
