package com.nordeto.tfboysmusicalbum;

/**
 * Hears the status changes of cache items.
 */
public interface StatusListener {
    void setStatus(String url, CacheItem.Status status);
}
