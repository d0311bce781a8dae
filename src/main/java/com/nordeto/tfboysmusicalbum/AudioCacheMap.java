package com.nordeto.tfboysmusicalbum;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: each source URL with its CacheItem.
 */
public class AudioCacheMap {

    /**
     * Hears whether a cache file that the map let go of was deleted.
     */
    public interface CacheMapListener {
        void onDeleteResult(String url, String cacheFile, boolean success);
    }

    // A map that holds nothing
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Told of each status change
    public StatusListener statusListener;
    // Told of each deletion of a cache file the map let go of
    public CacheMapListener cacheListener;

    // Items by URL; the saver and updater services read them off the main thread
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final CacheMapListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    // The URL's item, tracked from now on if it was not
    private CacheItem track(final String url) {
        CacheItem item = items.get(url);
        if (null == item) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    // A URL given another path lets go of its old cache file: delete it and report the result
    private void release(final String url, final String oldPath, final String newPath) {
        if (null == oldPath || 0 == oldPath.length() || null == newPath || 0 == newPath.length()) return;
        if (oldPath.equals(newPath) || !new File(oldPath).exists()) return;
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public final void onResult(boolean result) {
                if (null != cacheListener) {
                    cacheListener.onDeleteResult(url, oldPath, result);
                }
            }
        }).execute(oldPath);
    }

    public void setStatus(final String url, final CacheItem.Status status) {
        track(url).status = status;
        if (null != statusListener) {
            statusListener.setStatus(url, status);
        }
    }

    public void setProgress(final String url, final int kilobytes) {
        track(url).progress = kilobytes;
    }

    public void setDownloaded(final String url, final boolean downloaded) {
        track(url).downloaded = downloaded;
    }

    public void setFilePath(final String url, final String path) {
        CacheItem item = track(url);
        release(url, item.filePath, path);
        item.filePath = path;
    }

    public CacheItem.Status getStatus(final String url) {
        return getItem(url).status;
    }

    /**
     * @return The URL's item, or an empty item if the URL is not tracked
     */
    public CacheItem getItem(final String url) {
        CacheItem item = items.get(url);
        return null != item ? item : CacheItem.empty();
    }

    public String getFilePath(final String url) {
        return getItem(url).filePath;
    }

    public boolean isTracked(final String url) {
        return items.containsKey(url);
    }

    /**
     * @return true if the URL is tracked and downloaded
     */
    public boolean isCached(final String url) {
        return isTracked(url) && getItem(url).downloaded;
    }

    /**
     * No Context reaches the map, so the cache folder is found under the shared storage.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.nordeto.tfboysmusicalbum/cache/audio").getAbsolutePath();
    }

    /**
     * @return The path of a new file in the cache folder for the URL
     */
    public String createFilePath(final String url) {
        String name = "audio-" + Integer.toHexString(url.hashCode()) + "-" + System.currentTimeMillis();
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /**
     * Add the other map's items; for a URL in both, the other's item replaces this one's.
     */
    public void mergeFrom(final AudioCacheMap other) {
        for (CacheItem item : other.items.values()) {
            CacheItem old = items.get(item.url);
            if (null != old) {
                release(item.url, old.filePath, item.filePath);
            }
            items.put(item.url, item);
        }
    }
}
