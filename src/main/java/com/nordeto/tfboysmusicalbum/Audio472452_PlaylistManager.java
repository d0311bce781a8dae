/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. It also reports a LoadStatus, which
 * setStatus mirrors into private SharedPreferences so other components can poll it with
 * readStatus. A LOAD reads a file into the static sharedPlaylist. An EXPAND builds a fuller
 * playlist from that shared one plus string-array resources, and can chain a save; a SAVE writes
 * whatever sharedPlaylist holds, so both depend on an earlier LOAD or setSharedPlaylist call.
 * CANCEL is caught in onStartCommand on the main thread, which flags the service and cancels the
 * active loader or expander while the worker is still busy.
 */
package com.nordeto.tfboysmusicalbum;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name begins with this prefix, which getActionPrefix exposes to
     * code outside the class.
     */
    private static final String ACTION_PREFIX = "com.nordeto.tfboysmusicalbum.Audio472452.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Prefs file in which setStatus stores the status under PREFS_STATUS as the enum constant's
     * name.
     */
    private static final String PREFS_NAME = "com.nordeto.tfboysmusicalbum.Audio472452.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance: LOAD and EXPAND replace it, SAVE and EXPAND
     * read it, and other classes reach it through getSharedPlaylist and setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing here resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, may cancel them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the status; setStatus keeps it equal to the persisted value, and error and
     * not-loaded broadcasts report its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio472452_PlaylistManager() {
        super(Audio472452_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not a LoadStatus constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
            loadStatus = LoadStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Returns the playlist and marks FRESH, or returns null with STALE, NOT_FOUND or
     * ERROR_LOADING. When the loader reports cancellation or failure without throwing, it returns
     * null and leaves the status as the caller set it. On success AudioService is told before the
     * caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        LoadStatus loadStatus;
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the read, so the age is measured against the moment loading began.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: timestampMillis two days ago with maxAgeMillis 86400000 gives an age of
                    // 172800000, which is over the limit and so STALE.
                    long ageMillis = currentTimeMillis - this.loader.timestampMillis;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                loadStatus = LoadStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = LoadStatus.ERROR_LOADING;
            }
            setStatus(loadStatus);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it marks SAVING, writes through a loader that wraps the playlist, and
     * broadcasts SAVED or ERROR, each with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent intent;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Storing it in the field lets a CANCEL reach this loader; onDestroy leaves it alone while
        // the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory("android.intent.category.DEFAULT");
            // The status was just set to ERROR_SAVING, so this broadcast carries that name.
            intent.putExtra(EXTRA_STATUS, this.status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() is synchronous, so readStatus elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(LoadStatus loadStatus) {
        this.status = loadStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, loadStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save under way is left to finish; otherwise a loader that is still loading or saving
        // is marked cancelled.
        if (this.status != LoadStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only an expander that is pending or running is cancelled.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive one at a time on the worker thread, so a LOAD, EXPAND and SAVE queued in
        // that order run in that order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so pollers see activity at once;
                // a missing or empty filename turns it into ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the maximum age defaults to AlarmManager.INTERVAL_DAY, one
                // day in milliseconds, while createLoadIntent passes 0 to disable the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over a result: even a playlist that did load is discarded and
                // reported as CANCELLED_LOADING when the flag, loader or expander shows a cancel.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Published before the broadcast is sent, so receivers that call
                    // getSharedPlaylist see the new playlist.
                    sharedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(broadcast);
                    return;
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader failed without an exception.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expansion starts from the playlist that an earlier LOAD or setSharedPlaylist
                // left behind; without one it ends as ERROR_EXPANDING.
                Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the follow-up save; a null filename still turns it
                // on, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded;
                Resources resources;
                // A cancel that arrived before this point skips the resource work entirely.
                if (this.cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else if ((resources = getResources()) != null) {
                    // The expander starts from the loaded playlist's id and title and takes its
                    // description, album, artist and cover art. It then builds the expanded
                    // playlist from the four parallel string arrays.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.expander;
                        expander.description = playlist.description;
                        expander.album = playlist.album;
                        expander.artist = playlist.artist;
                        expander.coverArt = playlist.coverArt;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // Checked again after expand returns because onStartCommand may cancel the
                // expander while it runs on this thread.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expanded != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService hears of the new playlist before the EXPANDED broadcast goes
                    // out and before sharedPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_EXPANDED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    sharedPlaylist = expanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    this.broadcaster.sendBroadcast(broadcast);
                    if (saveAfterExpanding) {
                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // so one intent can produce EXPANDED and then SAVED or ERROR.
                        savePlaylist(expanded, filename);
                        return;
                    }
                    return;
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A bad filename or missing shared playlist is handled in savePlaylist, which
                // replaces this SAVING status with ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
                return;
            } else {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping leads to onDestroy, where IntentService quits its worker looper, so intents
            // still queued behind the current one are not handled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
