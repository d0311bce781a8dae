package com.nordeto.tfboysmusicalbum;

/**
 * One URL tracked by an AudioCacheMap: its cache file, status, download state and progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    public String filePath = "";
    public Status status = Status.READY;
    public boolean downloaded;
    // Progress in kilobytes
    public int progress;

    public CacheItem(final String url) {
        this.url = url;
    }

    /**
     * @return An item for a URL that is not tracked
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
