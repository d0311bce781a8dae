package com.nordeto.tfboysmusicalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio Cache Manager Service
 * Exposes AudioCache feature that provides add-on functions for:
 * 1. Managing entries in the AudioCache via AudioCacheMap.
 * 2. Performing multiple downloads of remote audio into local cache files via FileDownloader.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Broadcast Receivers
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // In-memory cache maps by filename
    private static Map<String, AudioCacheMap> caches;

    // Keep track of current and last loaded/saved files
    private String currentFile = "";
    private String pendingFile = "";
    private String savingFile;
    private String loadingFile;

    // For broadcasting cache events
    LocalBroadcastManager localBroadcastManager;

    // For download notifications
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // For tracking unsaved changes and active downloads
    private long lastSaveMillis;
    private long lastChangeMillis;
    // When the save under way started; its SAVED result covers changes made before then
    private long savingMillis;
    /**
     * Counts downloads keeping the service in the foreground. It is never left below zero.
     */
    private int activeDownloads;
    /**
     * Holds URLs with downloads in progress. It is null whenever empty, and every reader goes
     * through isPending or a null check.
     */
    private Set<String> pendingUrls;

    // Outer status listener
    private StatusListener listener;

    // Reports results of cache file deletions
    private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onDeleteResult(String url, String cacheFile, boolean success) {
            // Show error if unsuccessful
            if(success) {
                // Notify listeners of file deletion
                broadcastDeleted(url, cacheFile);
            } else {
                // Notify caller that deletion failed
                broadcastError(url, getString(R.string.unable_to_delete_file, cacheFile));
            }
        }
    };

    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    // Relays status changes of cache items
    private StatusListener mapListener = new StatusListener() {
        @Override
        public final void setStatus(String url, CacheItem.Status status) {
            // Mark as changed
            lastChangeMillis = System.currentTimeMillis();
            // Fire status change broadcast for outer listeners
            Intent i = new Intent();
            i.setAction("com.nordeto.tfboysmusicalbum.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by enum name, so renaming a CacheItem.Status constant changes
            // what listeners receive.
            i.putExtra("com.nordeto.tfboysmusicalbum.extra.STATUS", status.name());
            i.putExtra("com.nordeto.tfboysmusicalbum.extra.FILE", url);
            localBroadcastManager.sendBroadcast(i);

            // Notify status listener if applicable
            if (listener != null) {
                listener.setStatus(url, status);
            }
        }
    };

    /**
     * Save a cache map in memory
     * @param key The key. For AudioCacheService, this is the filename of the cache,
     *            so one cache is stored per cache file.
     * @param cache A reference to the AudioCacheMap to store.
     */
    public static void putCache(final String key, final AudioCacheMap cache) {
        // Abort if no key or cache
        if (null == key || 0 == key.length()) return;
        // Build caches if necessary
        if (null == caches) {
            // Created lazily. ConcurrentHashMap rejects null keys and values, which the checks
            // above and below keep out.
            caches = new ConcurrentHashMap<>();
        }
        if (null == caches) return;

        // Add or remove
        if (null != cache) {
            caches.put(key, cache);
        } else {
            caches.remove(key);
        }
    }

    /**
     * Get a reference to a given in-memory cache map by its key (filename)
     * @param key The key. For AudioCacheService, this is the filename of the cache,
     *            so one cache is stored per cache file.
     * @return A reference to the cache map, or null if not exists in memory.
     */
    public static AudioCacheMap getCache(final String key) {
        // Abort if invalid or no caches
        if (null == key || 0 == key.length()) return null;
        // Returns null before any map was ever stored, as well as for unknown keys.
        if (null == caches) return null;
        // Get by key
        return caches.get(key);
    }

    // Store a flag so we can avoid possibly reloading non-existant cache map files
    private static void markNotFound(final Context context, final String filename) {
        // Abort no filename
        if (null == filename || 0 == filename.length()) return;
        // Get access to shared preferences
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (null == preferences) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (null != editor) {
            // The preference file name and the "notfound_" prefix must match the lookup in
            // requestLoad, or the flag is never seen.
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * A common method to save the cache just once if changed
     */
    private void saveIfChanged() {
        // Save if changed
        if(isDirty()) {
            // Save cache
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Save a file if it is not already being saved.
     * Also puts the cache map in memory before saving the file.
     * @param filename The base filename of the local file in the app folder.
     * @param cacheMap A reference to the AudioCacheMap that you wish to save.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        // Abort no filename or no cache
        if (null == filename || 0 == filename.length()) return;
        if (null == cacheMap) return;
        // Abort if already in process
        if (filename.equals(savingFile)) return;
        // Start saver service
        Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Pre-store cache
        putCache(filename, cacheMap);
        // Set saved filename extra
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME", filename);
        // Set before the service starts, so repeat calls for the same file return early until a
        // SAVED, CANCELLED or ERROR result clears it.
        savingFile = filename;
        savingMillis = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, i);
    }

    /**
     * Set the current file. Ensures the cache map for the given file
     * is properly set up with listeners and added to caches.
     * @param filename      The filename to open
     * @param copyListeners (True) Merge the current cache map into the file's existing map.
     */
    private void setCurrentFile(final String filename, final boolean copyListeners) {
        // Get cache for filename if exists
        AudioCacheMap fileCache = getCache(filename);
        // With no map in memory, an empty map becomes current at once and is registered under the
        // filename, so calls made during the asynchronous load have a map to work on. When the
        // LOADED result for this file arrives, setCurrentFile runs again with merging on. Changes
        // made in the meantime are merged into the loaded map if it has replaced this entry.
        if (null == fileCache) {
            // none exists; attempt to load or create new
            cacheMap = new AudioCacheMap(cacheMapListener);
            // Attaching mapListener makes status changes stamp lastChangeMillis and broadcast, so
            // the new map can become dirty.
            cacheMap.statusListener = mapListener;
            // Preload our memory map with it
            putCache(filename, cacheMap);
            // Load it asynchronously
            loadFile(filename);
        } else {
            // existing file
            fileCache.cacheListener = cacheMapListener;
            fileCache.statusListener = mapListener;
            // Merge the current map if applicable
            if (copyListeners && null != cacheMap && fileCache != cacheMap) {
                fileCache.mergeFrom(cacheMap);
            }
            // set as current cache
            cacheMap = fileCache;
        }
        // Store name of current file
        currentFile = filename;
    }

    /**
     * @return true if current cache map changed since last saved
     */
    private boolean isDirty() {
        // Strictly greater, so a change stamped in the same millisecond as the save (both 1000)
        // does not count as unsaved. Both fields start at 0, so a fresh service is clean until a
        // status change or load stamps lastChangeMillis.
        return lastChangeMillis > lastSaveMillis;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if(null == notificationBuilder) {
            // One builder is created and reused for every notification this service shows.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The current map is always the one saved, whatever filename is given. A SAVE_CACHE request
     * with another name writes the current map under that name.
     */
    private void saveCache(final String endingFilename) {
        // Save the current map under the given filename
        startSaver(endingFilename, cacheMap);
    }

    private void addPending(final String url) {
        // Create the pending set on first use
        if(null == pendingUrls) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Fires generic broadcast error for outer listeners
     */
    final void broadcastEmptyError() {
        // Fire broadcast for outer listeners
        Intent i = new Intent();
        i.setAction("com.nordeto.tfboysmusicalbum.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // File is empty but applicable
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Load a cache file asynchronously.
     * Does nothing if this file is already being loaded.
     * @param filename The base filename of the local file in the app folder.
     */
    final void loadFile(final String filename) {
        // Abort no filename
        if (null == filename || 0 == filename.length()) return;
        // Abort if already in process
        if (filename.equals(loadingFile)) return;
        // Start loader service
        Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        // Set loading filename extra
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME", filename);
        // Cleared again by the LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for this
        // filename. Until then, repeat requests for it return early.
        loadingFile = filename;
        startService(i);
        // If pending, remove from pending
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    @Override
    public final void updateProgress(final String url, final int kilobytes) {
        if (null != cacheMap) {
            cacheMap.setProgress(url, kilobytes);
        }
    }

    @Override
    public final void setStatus(final String url, final CacheItem.Status status) {
        if (null != cacheMap) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Broadcast that the file at given URI has downloaded to given path
     *
     * @param uriString The source URI of the downloaded file
     * @param path      The path of the file that downloaded
     */
    final void broadcastDownloaded(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.tfboysmusicalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.tfboysmusicalbum.extra.FROM_URI", uriString);
        intent.putExtra("com.nordeto.tfboysmusicalbum.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates a track to downloaded or not.
     * @param url Source url.
     * @param downloaded True if downloaded; false otherwise.
     */
    public final void setDownloaded(final String url, final boolean downloaded) {
        if (null != cacheMap) {
            cacheMap.setDownloaded(url, downloaded);
        }
    }

    /**
     * Start downloading a file into the cache, running as a foreground service.
     * @param url The source URL.
     * @param overwriteCached (True) overwrite existing cache if exists
     * @param autoplay (True) send the autoplay intent once downloaded
     * @param autoplayIntent The intent to send for autoplay, or null
     */
    public final boolean startDownload(final String url, final boolean overwriteCached,
                                  final boolean autoplay, final PendingIntent autoplayIntent) {
        // If already pending, return true so this doesn't appear failed in UI
        if (isPending(url)) {
            return true;
        }

        // Abort if no cache map to work with or invalid URL
        if (null == cacheMap || null == url || 0 == url.length()) {
            return false;
        }
        // Broadcast cached immediately if can
        if (!overwriteCached && cacheMap.isCached(url)) {
            // Check if file exists
            String cacheFile = cacheMap.getFilePath(url);
            File f = new File(cacheFile);
            // Notify immediately if so
            if (f.exists()) {
                // Mark as cached
                cacheMap.setStatus(url, CacheItem.Status.READY);
                // Notify already cached
                Intent intent = new Intent();
                intent.setAction("com.nordeto.tfboysmusicalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.nordeto.tfboysmusicalbum.extra.FROM_URI", url);
                intent.putExtra("com.nordeto.tfboysmusicalbum.extra.TO_PATH", cacheFile);
                localBroadcastManager.sendBroadcast(intent);
                // Do not proceed
                return true;
            }
        }
        // Abort if no network
        if (!NetworkUtil.isNetworkAvailable()) {
            return false;
        }
        // Mark as queued
        cacheMap.setStatus(url, CacheItem.Status.QUEUED);
        // Ensure cache directory exists
        new File(cacheMap.getCacheDirectory()).mkdirs();
        // Generate and set cache file path now for anticipation of future loading of this map
        String cacheFile = cacheMap.createFilePath(url);
        // The path is recorded in the map before the download starts, so a saved map already knows
        // where the file will land.
        cacheMap.setFilePath(url, cacheFile);
        Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.FROM_URI", url);
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.TO_PATH", cacheMap.getFilePath(url));
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.AUTOPLAY", autoplay);
        // The receiver compares this name with currentFile to decide whether a result belongs to
        // the open map or must go to AudioCacheUpdater.
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.TIMESTAMP", System.currentTimeMillis());
        if (null != autoplayIntent) {
            i.putExtra("com.nordeto.tfboysmusicalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // Override overwrite decision
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.OVERWRITE", false);
        // Add unacceptable mime
        ArrayList<String> unacceptables = new ArrayList<String>();
        // The downloader is told to reject this type, so an HTML response is not stored under an
        // audio cache path.
        unacceptables.add("text/html");
        i.putStringArrayListExtra("com.nordeto.tfboysmusicalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
        // Send as a foreground service.
        Notification notification = getNotificationBuilder()
                .setContentText("").build();
        // Each increment is matched by a decrement in the DOWNLOADED, CANCELLED or ERROR handlers.
        // When the count drops to zero, the map is saved and the service leaves the foreground.
        activeDownloads++;
        // The same notification id is reused by notify in the progress handler, so progress
        // updates replace this notification instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);
        startService(i);
        // Add to pending
        addPending(url);
        // Return true that started
        return true;
    }

    /**
     * Broadcast after succesful deletion of a file cached at `path`, from source `url`
     *
     * @param url  The Uri String of the source file.
     * @param path The absolute path of the local cache file.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.tfboysmusicalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.tfboysmusicalbum.extra.FROM_URI", url);
        intent.putExtra("com.nordeto.tfboysmusicalbum.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Request to load another cache file, only if not the current cache.
     * Signals to the service to load the file with the filename given.
     * This method asynchronously loads that cached file, merging it with the current memory map and listeners.
     *
     * @param filename The base filename of the cache file.
     */
    public final void requestLoad(final String filename) {
        // Abort if current or no filename
        // Also abort if marked as not existing
        if (0 >= filename.length()) return;
        if (0 < filename.length()) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != preferences) {
                // Files flagged by markNotFound are skipped. Nothing in this class clears the
                // flag, so a flagged filename is never requested again through this method.
                if (preferences.getBoolean("notfound_" + filename, false)) return;
            }
        }
        if (filename.equals(currentFile)) return;
        // Start loader service
        Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        // Set loading filename extra
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME", filename);
        // Unlike loadFile, this does not set loadingFile. The result is handled by the merge
        // branch of AudioCacheLoaderReceiver rather than by replacing the current file.
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.MERGE_AND_DELETE", true);
        startService(i);
    }

    /**
     * Broadcast an AudioCache error
     *
     * @param url  The Uri String of the source file.
     * @param message The error message to broadcast.
     */
    final void broadcastError(String url, String message) {
        // Fire broadcast for outer listeners
        Intent i = new Intent();
        i.setAction("com.nordeto.tfboysmusicalbum.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.ERROR_MESSAGE", message);
        // file will disambiguate the file to which the error pertains
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.FILE", url);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Open a cache by its filename
     * @param filename The base filename of the cache file.
     */
    public final void openFile(final String filename) {
        // Abort if no filename or already current
        if (0 < filename.length()) {
            if (null != cacheMap) {
                // Opening the file already current is a no-op, so the map is neither saved nor
                // replaced.
                if (filename.equals(currentFile)) return;
                // No current file; merge the current map into the new one
                if (null == currentFile || 0 >= currentFile.length()) {
                    setCurrentFile(filename, true);
                    return;
                }
                // Save to in-memory cache map
                putCache(currentFile, cacheMap);
                // Save now
                saveCache(currentFile);
            }
            // Set the new current file without merging
            setCurrentFile(filename, false);
        }
    }

    /**
     * Is a track pending processing (marked as downloading)?
     * @param url The source URL.
     * @return True if a track has been requested for downloading and the download has not yet completed,
     *         an error occurred during download, or the download was cancelled.
     */
    final boolean isPending(final String url) {
        // Null-safe for both the set and the URL, so callers may pass a missing extra straight in.
        return null != pendingUrls && null != url && pendingUrls.contains(url);
    }

    @Override
    public final boolean download(final String url) {
        return startDownload(url, false, false, null);
    }

    @Override
    public final void cancelDownload(final String url) {
        // Abort if no cache map or no url
        if (null != cacheMap && null != url && 0 < url.length()) {
            CacheItem.Status status = cacheMap.getStatus(url);
            // Only queued or running downloads are sent a cancel. Bookkeeping happens later when
            // the downloader's CANCELLED broadcast arrives.
            if(status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {
                Intent i = new Intent("com.nordeto.tfboysmusicalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.nordeto.tfboysmusicalbum.extra.FROM_URI", url);
                i.putExtra("com.nordeto.tfboysmusicalbum.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.nordeto.tfboysmusicalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }

    @Override
    public final boolean deleteCached(final String url) {
        // Abort if no map or invalid url
        if (null == cacheMap || null == url || 0 == url.length()) return false;
        // Abort if file not cached
        if (!cacheMap.isCached(url)) {
            return false;
        }
        // Get the cache file path
        final String cacheFile = cacheMap.getFilePath(url);
        // Nothing to delete without a path
        if (null == cacheFile || 0 == cacheFile.length()) return true;
        // Check if file is on disk
        File f = new File(cacheFile);
        // A file already gone from disk only needs the map corrected, which also counts as
        // success.
        if(!f.exists()) {
            // Correct cache map to indicate file not downloaded
            cacheMap.setDownloaded(url, false);
            cacheMap.setStatus(url, CacheItem.Status.READY);
            return true;
        }
        // Delete the file on a background thread
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public final void onResult(boolean result) {
                if(result) {
                    // Mark as not yet downloaded
                    cacheMap.setDownloaded(url, false);
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    // Notify listeners of file deletion
                    broadcastDeleted(url, cacheFile);
                } else {
                    // Notify caller that deletion failed
                    broadcastError(url, getString(R.string.unable_to_delete_file, cacheFile));
                }
            }
        }).execute(cacheFile);
        // Return success
        return true;
    }

    @Override
    public final CacheItem getItem(final String url) {
        if(null != cacheMap) {
            return cacheMap.getItem(url);
        }
        // Callers always get an item, never null, when no map exists.
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(final String url) {
        if(null != cacheMap) {
            return cacheMap.isTracked(url);
        }
        return false;
    }

    @Override
    public final boolean isCached(final String url) {
        if(null != cacheMap) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    @Override
    public final String getFilePath(final String url) {
        if(null != cacheMap) {
            return cacheMap.getFilePath(url);
        }
        // An empty path, not null, is returned when no map exists.
        return "";
    }

    /**
     * Fires a broadcast that the given file was loaded into the local memory cache
     *
     * @param filename The filename that was loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.tfboysmusicalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notify that a save or load has been cancelled.
     *
     * @param filename The local filename
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.nordeto.tfboysmusicalbum.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later clients instead of onBind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up download notification channel
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // given to the builder in getNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Secret visibility keeps download progress off the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Initialize
        if(null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }

        // Track map changes
        cacheMap.statusListener = mapListener;

        if (null == downloaderReceiver) {
            IntentFilter downloadFileIntentFilter = new IntentFilter("com.nordeto.tfboysmusicalbum.FileDownloader.broadcast.DOWNLOADED");
            downloadFileIntentFilter.addAction("com.nordeto.tfboysmusicalbum.FileDownloader.broadcast.DOWNLOADING");
            downloadFileIntentFilter.addAction("com.nordeto.tfboysmusicalbum.FileDownloader.broadcast.PROGRESS");
            downloadFileIntentFilter.addAction("com.nordeto.tfboysmusicalbum.FileDownloader.broadcast.CANCELLED");
            downloadFileIntentFilter.addAction("com.nordeto.tfboysmusicalbum.FileDownloader.broadcast.ERROR");
            downloadFileIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                // Register for receiving downloaded files
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFileIntentFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter saveCacheIntentFilter = new IntentFilter("com.nordeto.tfboysmusicalbum.AudioCacheSaver.broadcast.SAVED");
            saveCacheIntentFilter.addAction("com.nordeto.tfboysmusicalbum.AudioCacheSaver.broadcast.CANCELLED");
            saveCacheIntentFilter.addAction("com.nordeto.tfboysmusicalbum.AudioCacheSaver.broadcast.ERROR");
            saveCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                // Register for receiving saved caches
                localBroadcastManager.registerReceiver(saverReceiver, saveCacheIntentFilter);
                // Reset alongside registration so no save is considered in progress when the
                // receiver starts listening.
                savingFile = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter loadCacheIntentFilter = new IntentFilter("com.nordeto.tfboysmusicalbum.AudioCacheLoader.broadcast.LOADED");
            loadCacheIntentFilter.addAction("com.nordeto.tfboysmusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadCacheIntentFilter.addAction("com.nordeto.tfboysmusicalbum.AudioCacheLoader.broadcast.CANCELLED");
            loadCacheIntentFilter.addAction("com.nordeto.tfboysmusicalbum.AudioCacheLoader.broadcast.ERROR");
            loadCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                // Register for receiving loaded caches
                localBroadcastManager.registerReceiver(loaderReceiver, loadCacheIntentFilter);
                // Likewise, no load is considered in progress at registration.
                loadingFile = "";
            }
        }
        if (null == updaterReceiver) {
            IntentFilter setDownloadedIntentFilter = new IntentFilter("com.nordeto.tfboysmusicalbum.AudioCacheUpdater.broadcast.SAVED");
            setDownloadedIntentFilter.addAction("com.nordeto.tfboysmusicalbum.AudioCacheUpdater.broadcast.CANCELLED");
            setDownloadedIntentFilter.addAction("com.nordeto.tfboysmusicalbum.AudioCacheUpdater.broadcast.ERROR");
            setDownloadedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                // Register for receiving cache updates
                localBroadcastManager.registerReceiver(updaterReceiver, setDownloadedIntentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Release broadcast receivers
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared so a later instance does not skip saving this filename.
            savingFile = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            // Cleared so a later instance does not skip loading this filename.
            loadingFile = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save if changed, then clear listeners
        saveIfChanged();
        if (null != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.cacheListener = null;
        }
        // Do not retain last cache
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle the requested operation
        String action = intent.getAction();
        if (action.equals("com.nordeto.tfboysmusicalbum.AudioCache.action.START")) {
            // Nothing to do
        } else if(action.equals("com.nordeto.tfboysmusicalbum.AudioCache.action.SAVE_CACHE")) {
            // Save the cache map across application sessions
            String filenameSave = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME");
            // An unnamed save falls back to the current file. If both are empty, startSaver
            // receives an empty or null name and does nothing.
            if (null == filenameSave || 0 == filenameSave.length()) {
                if (null != currentFile && 0 < currentFile.length()) {
                    filenameSave = currentFile;
                }
            }
            // Save immediately or only if changed since last save?
            if(!intent.getBooleanExtra("com.nordeto.tfboysmusicalbum.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveCache(filenameSave);
            }
        } else if (action.equals("com.nordeto.tfboysmusicalbum.AudioCache.action.LOAD_CACHE")) {
            // Load the cache map across application sessions
            String filenameLoad = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME");
            // An unnamed load falls back to the current file. If both are empty, loadFile returns
            // without starting anything.
            if (null == filenameLoad || 0 == filenameLoad.length()) {
                if (null != currentFile && 0 < currentFile.length()) {
                    filenameLoad = currentFile;
                }
            }
            loadFile(filenameLoad);
        } else if (action.equals("com.nordeto.tfboysmusicalbum.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.nordeto.tfboysmusicalbum.AudioCache.action.DOWNLOAD")) {
            // Download the file at the given url into the cache
            String uri = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.nordeto.tfboysmusicalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.nordeto.tfboysmusicalbum.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.tfboysmusicalbum.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.nordeto.tfboysmusicalbum.AudioCache.action.DELETE")) {
            // delete the cached local file of the given url
            String uri = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FROM_URI");
            deleteCached(uri);
        }
        // If killed, do not restart with nulled intent.
        return Service.START_NOT_STICKY;
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.tfboysmusicalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME");
                // Only one save is tracked at a time through savingFile, so a SAVED result for any
                // other filename is ignored and neither updates the save time nor wakes a pending
                // load.
                if (null == filename || !filename.equals(savingFile)) return;
                // The saved filename is the one we had marked as saving
                lastSaveMillis = savingMillis;
                // Fire save status change broadcast
                Intent i = new Intent();
                i.setAction("com.nordeto.tfboysmusicalbum.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(i);

                // No longer saving
                savingFile = "";

                // Load pending if applicable
                if (null != pendingFile && 0 < pendingFile.length()) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
                return;
            }
            if ("com.nordeto.tfboysmusicalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME");
                if (null == filename || !filename.equals(savingFile)) return;
                // The cancelled filename is the one we had marked as saving
                broadcastCancelled(filename);
                // Flag that this file is done saving
                savingFile = "";
                // Load pending if applicable
                if (null != pendingFile && 0 < pendingFile.length()) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
                return;
            }
            if ("com.nordeto.tfboysmusicalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME");
                if (null == filename || !filename.equals(savingFile)) return;
                // The failed filename is the one we had marked as saving
                broadcastEmptyError();
                // Flag that this file is done saving
                savingFile = "";
                // Load pending if applicable
                if (null != pendingFile && 0 < pendingFile.length()) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.tfboysmusicalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME");
                if (null != filename && 0 < filename.length()) {
                    // Merge and delete?
                    if (intent.getBooleanExtra("com.nordeto.tfboysmusicalbum.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Merge only if not the current file
                        if (null != filename && 0 < filename.length()) {
                            // A merge load absorbs another file into the current one. The loaded
                            // map becomes current with the old map merged in and is stored under
                            // currentFile. The source file is deleted, flagged as not found and
                            // dropped from memory.
                            if (!filename.equals(currentFile)) {
                                AudioCacheMap incomingCache = getCache(filename);
                                // If no map was stored under the loaded filename, nothing is
                                // merged and no LOADED broadcast is sent.
                                if (null == incomingCache) {
                                    // none exists; abort
                                    merged = false;
                                } else {
                                    // existing file; correct listeners
                                    incomingCache.cacheListener = cacheMapListener;
                                    incomingCache.statusListener = mapListener;
                                    // Merge the old map into the loaded one
                                    if (incomingCache != cacheMap && null != cacheMap) {
                                        incomingCache.mergeFrom(cacheMap);
                                    }
                                    // Set new map as current [active] map
                                    cacheMap = incomingCache;
                                    // Overwrite in memory map with it
                                    putCache(currentFile, cacheMap);

                                    // Delete the loaded file on a background thread
                                    final File f = getFileStreamPath(filename);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, the same place plain cache filenames refer
                                    // to.
                                    final String absolutePath = f.getAbsolutePath();
                                    if (f.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public final void onResult(boolean result) {
                                                // no-op
                                            }
                                        }).execute(absolutePath);
                                    }

                                    // Mark as not existing so it is not loaded again
                                    markNotFound(AudioCacheService.this, filename);

                                    // Delete the in-memory version
                                    if (null != filename && 0 < filename.length()) {
                                        if (null != caches) {
                                            // Remove mapping
                                            caches.remove(filename);
                                        }
                                    }
                                    // Merged
                                    merged = true;
                                }
                            }
                        }

                        // Stamping a change makes the merged result dirty, so the next
                        // saveIfChanged writes it under currentFile.
                        if (merged) {
                            // Mark as changed
                            lastChangeMillis = System.currentTimeMillis();
                            // Notify listeners of the load
                            broadcastLoaded(filename);
                        }
                        return;
                    } else {
                        // The loaded filename is the current file
                        if (filename.equals(currentFile)) {
                            // Set up the loaded map, merging the current one into it
                            setCurrentFile(filename, true);

                            // If loaded pending, mark as loaded
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // The freshly merged map is marked changed so any entries merged into
                            // it from the interim map get saved.
                            lastChangeMillis = System.currentTimeMillis();
                            // Fire loaded broadcast
                            broadcastLoaded(filename);

                            // No longer loading
                            loadingFile = "";
                            return;
                        }
                    }
                }
                return;
            }
            // Stop loading file indicator
            if ("com.nordeto.tfboysmusicalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME");
                if (null == filename || !filename.equals(loadingFile)) return;
                // The cancelled filename is the one we had marked as loading
                broadcastCancelled(filename);
                // Flag that this file is done loading
                loadingFile = "";
                return;
            }
            if ("com.nordeto.tfboysmusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME");
                // A missing file during a merge load is not an error. The file is flagged so
                // requestLoad never asks for it again. loadingFile is left alone because merge
                // loads never set it.
                if (intent.getBooleanExtra("com.nordeto.tfboysmusicalbum.extra.MERGE_AND_DELETE", false)) {
                    // Mark as not existing to avoid polling about for cache map files
                    // Store it to preferences
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // Report an error if this is the file being loaded
                if (null == filename || !filename.equals(loadingFile)) return;
                // Notify outer listeners of the error
                broadcastEmptyError();
                // No longer loading
                loadingFile = "";
                return;
            }
            // Loading error
            if ("com.nordeto.tfboysmusicalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME");
                // Clear only if not merge and delete
                if (intent.getBooleanExtra("com.nordeto.tfboysmusicalbum.extra.MERGE_AND_DELETE", false)) return;
                if (null == filename || !filename.equals(loadingFile)) return;
                // The failed filename is the one we had marked as loading
                broadcastEmptyError();
                // Flag that this file is done loading
                loadingFile = "";
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // null if unspecified
            String filename = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.AUDIO_CACHE_FILENAME");
            // If current file matches, mark `active`
            boolean active = filename != null && filename.equals(currentFile);
            if ("com.nordeto.tfboysmusicalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get the URI; abort if missing
                String uriString = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FROM_URI");
                if (null == uriString || 0 >= uriString.length()) return;
                // Continue only if `active` or if entry tracked
                if(!active && !cacheMap.isTracked(uriString)) return;
                // Got the path
                String path = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.TO_PATH");
                // Adding the URL to pending makes isPending true for it. The later CANCELLED and
                // ERROR handlers then release it.
                cacheMap.setStatus(uriString, CacheItem.Status.DOWNLOADING);
                // Track as pending
                addPending(uriString);

                // Fire downloading broadcast
                Intent i = new Intent();
                i.setAction("com.nordeto.tfboysmusicalbum.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.nordeto.tfboysmusicalbum.extra.FROM_URI", uriString);
                i.putExtra("com.nordeto.tfboysmusicalbum.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(i);
            }
            // Call the downloaded callback
            if ("com.nordeto.tfboysmusicalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Get the URI; abort if missing
                String uriString = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FROM_URI");
                if (null == uriString || 0 == uriString.length()) return;
                // Got the path
                String path = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.TO_PATH");
                // Mark file as downloaded if active or if entry tracked
                if (active || cacheMap.isTracked(uriString)) {
                    cacheMap.setDownloaded(uriString, true);
                    cacheMap.setStatus(uriString, CacheItem.Status.DOWNLOADED);
                    // Auto-play
                    if(intent.getBooleanExtra("com.nordeto.tfboysmusicalbum.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.nordeto.tfboysmusicalbum.extra.AUTOPLAY_INTENT");
                        if(null != pendingIntent) {
                            try {
                                // A cancelled PendingIntent throws here. The failure is swallowed,
                                // so the download still counts as finished.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Intent was lost before playing
                            }
                        }
                    }
                    // Determine if should track active download
                    // Do so if marked active OR if download is pending
                    boolean trackActiveDownload = active || isPending(uriString);
                    // Download finished; stop tracking
                    if(null != pendingUrls) {
                        pendingUrls.remove(uriString);
                        if(pendingUrls.isEmpty()) {
                            // The set is dropped when empty. isPending treats a null set as
                            // holding nothing, and addPending recreates it on demand.
                            pendingUrls = null;
                        }
                    }
                    // Broadcast downloaded
                    broadcastDownloaded(uriString, path);
                    // One less active download; save and leave foreground once none remain
                    if(trackActiveDownload) {
                        activeDownloads--;
                        // Clamped so the counter never goes below zero, even if more results
                        // arrive than downloads were counted.
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Update the file's own cache map if not active
                if (!active && null != filename && 0 < filename.length() && null != uriString && 0 < uriString.length() && null != path && 0 < path.length()) {
                    Intent j = new Intent("com.nordeto.tfboysmusicalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    // Keep all data
                    if (null != intent) j.putExtras(intent.getExtras());
                    j.putExtra("com.nordeto.tfboysmusicalbum.extra.AUDIO_CACHE_FILENAME", filename);
                    j.putExtra("com.nordeto.tfboysmusicalbum.extra.KEY", uriString);
                    j.putExtra("com.nordeto.tfboysmusicalbum.extra.PATH", path);
                    // Started as a foreground service so it may run while the app is in the
                    // background on newer Android versions.
                    ContextCompat.startForegroundService(AudioCacheService.this, j);
                }
                return;
            }
            // Progress callback
            if ("com.nordeto.tfboysmusicalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get the URI; abort if missing
                String uriString = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FROM_URI");
                if (null == uriString || 0 == uriString.length()) return;
                // Disregard if applicable
                if(active || cacheMap.isTracked(uriString)) {
                    long bytes = intent.getLongExtra("com.nordeto.tfboysmusicalbum.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.nordeto.tfboysmusicalbum.extra.TOTAL_BYTES", 0);
                    // Use the file name as description
                    String text = "";
                    String path = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.TO_PATH");
                    if(null != path) {
                        // Get filename without path
                        text = path;
                        // The file name is taken after the last '/' or, failing that, after the
                        // last '\\'. For example, "/data/cache/song.mp3" gives "song.mp3". A path
                        // with neither separator is shown whole.
                        int pos = text.lastIndexOf('/');
                        if(pos < 0) {
                            pos = text.lastIndexOf('\\');
                        }
                        if(pos >= 0) {
                            text = text.substring(pos+1);
                        }
                    }
                    // Expose state to tray
                    Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int)total, (int)bytes, false)
                                .build();
                    // Posting under the foreground notification id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Call the cancelled callback
            if ("com.nordeto.tfboysmusicalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get the URI; abort if missing
                String uriString = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FROM_URI");
                if (null == uriString || 0 == uriString.length()) return;
                if(!active && !cacheMap.isTracked(uriString) && !isPending(uriString)) return;
                if(active || cacheMap.isTracked(uriString)) cacheMap.setStatus(uriString, CacheItem.Status.CANCELLED);
                // Notify no longer downloading if given pending url or if active load
                if (active || isPending(uriString)) {
                    if(null != pendingUrls) {
                        pendingUrls.remove(uriString);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // A cancel releases its slot only if this service counted the download,
                    // through active or pending.
                    activeDownloads--;
                    // Save and leave foreground once no downloads remain
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            // Handle errors
            if ("com.nordeto.tfboysmusicalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get the URI; abort if missing
                String uriString = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FROM_URI");
                if (null == uriString || 0 == uriString.length()) return;
                if(!active && !cacheMap.isTracked(uriString) && !isPending(uriString)) return;
                if(active || cacheMap.isTracked(uriString)) cacheMap.setStatus(uriString, CacheItem.Status.ERROR);
                // Got the error message
                String path = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.ERROR_MESSAGE");
                // Broadcast the error message if one exists
                if (null != path && 0 < path.length()) {
                    // Fire broadcast for outer listeners
                    Intent i = new Intent();
                    i.setAction("com.nordeto.tfboysmusicalbum.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.nordeto.tfboysmusicalbum.extra.ERROR_MESSAGE", path);
                    i.putExtra("com.nordeto.tfboysmusicalbum.extra.FILE", uriString);
                    // Sent only when the downloader supplied a message. Otherwise the generic
                    // empty error goes out.
                    localBroadcastManager.sendBroadcast(i);
                } else {
                    // file is empty but applicable
                    broadcastEmptyError();
                }
                // Notify no longer downloading if given pending url or if active load
                if (active || isPending(uriString)) {
                    if(null != pendingUrls) {
                        pendingUrls.remove(uriString);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Errors release the slot on the same rule as cancels, after the error has
                    // been broadcast.
                    activeDownloads--;
                    // Save and leave foreground once no downloads remain
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.tfboysmusicalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Get the map key; abort if none.
                String mapKey = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.KEY");
                if (null == mapKey || 0 == mapKey.length()) return;
                // Got the path
                String path = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.PATH");

                // Play the file if requested
                if (intent.getBooleanExtra("com.nordeto.tfboysmusicalbum.extra.AUTOPLAY", false)) {
                    PendingIntent intentToPlay = intent.getParcelableExtra("com.nordeto.tfboysmusicalbum.extra.AUTOPLAY_INTENT");
                    try {
                        if (null != intentToPlay) intentToPlay.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Intent was cancelled
                    }
                }

                // Determine if pending
                if (isPending(mapKey)) {
                    // Download finished; stop tracking
                    if(null != pendingUrls) {
                        pendingUrls.remove(mapKey);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Broadcast downloaded
                    broadcastDownloaded(mapKey, path);
                    activeDownloads--;
                    // Save and leave foreground once no downloads remain
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // Notify listeners of the download
                    broadcastDownloaded(mapKey, path);
                }
                return;
            }
            if ("com.nordeto.tfboysmusicalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Get the map key; abort if none.
                String mapKey = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.KEY");
                if (null == mapKey || 0 == mapKey.length()) return;
                // Abort if not pending
                if (!isPending(mapKey)) return;
                if(null != pendingUrls) {
                    pendingUrls.remove(mapKey);
                    if(pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                activeDownloads--;
                // Save and leave foreground once no downloads remain
                if(activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }
            if ("com.nordeto.tfboysmusicalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Get the map key; abort if none.
                String mapKey = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.KEY");
                if (null == mapKey || 0 == mapKey.length()) return;
                // Abort if not pending
                if (!isPending(mapKey)) return;
                if(null != pendingUrls) {
                    pendingUrls.remove(mapKey);
                    if(pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                activeDownloads--;
                // Save and leave foreground once no downloads remain
                if(activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }
        }
    }

}
