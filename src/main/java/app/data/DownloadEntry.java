package app.data;

import java.io.Serializable;

/**
 * One line of the download list: a type digit and the file URL, replaced by the file's bytes once
 * it is fetched.
 */
public final class DownloadEntry {
    public int type;
    /**
     * Serializable so the field can hold the URL first and the fetched byte array after.
     */
    public Serializable url;

    public DownloadEntry() {
    }
}
