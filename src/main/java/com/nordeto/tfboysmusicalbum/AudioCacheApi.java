/*
 * Declares the per-URL operations that bound clients use on the audio cache: status and progress
 * updates, starting, cancelling and deleting downloads, and item and path lookups.
 */
package com.nordeto.tfboysmusicalbum;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {
    void updateProgress(String url, int kilobytes);

    void setStatus(String url, CacheItem.Status status);

    boolean download(String url);

    void cancelDownload(String url);

    boolean deleteCached(String url);

    CacheItem getItem(String url);

    boolean isTracked(String url);

    boolean isCached(String url);

    String getFilePath(String url);
}
