package app.network;

import android.os.SystemClock;

import app.data.DownloadEntry;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Download list and status (1 done, -1 failed) plus the wait timer of the game-over screen (state
 * 1000), on the uptime clock, which changes of the wall clock do not move.
 */
public final class NetworkManager {
    public static int downloadStatus;
    public static DownloadEntry[] downloadEntries;
    public static long waitEnd;

    public static void startWait(int millis) {
        waitEnd = SystemClock.uptimeMillis() + millis;
    }

    public static boolean isWaiting() {
        // False once the deadline passes, and also before any startWait, since waitEnd starts at
        // 0.
        return SystemClock.uptimeMillis() < waitEnd;
    }

    /**
     * A path of the download server, resolved against the server address that the system property
     * "download.server" gives (for example http://127.0.0.1:8080); with no address set it throws.
     */
    public static URL address(String path) throws MalformedURLException {
        // Standard URL resolution: a path starting with / replaces the server's whole path, a
        // relative one only its last segment.
        return new URL(new URL(System.getProperty("download.server")), path);
    }
}
