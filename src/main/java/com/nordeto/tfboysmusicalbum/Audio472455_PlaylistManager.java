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

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL
 * acts at once in onStartCommand() on the main thread. Progress is stored in SharedPreferences so
 * other components can read it through the static helpers, and results go out as local broadcasts.
 */
public class Audio472455_PlaylistManager extends IntentService {
    private static final String PREFERENCES_NAME = "com.nordeto.tfboysmusicalbum.Audio472455.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    // Special Intent Actions.
    private static final String ACTION_LOAD = "com.nordeto.tfboysmusicalbum.Audio472455.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.nordeto.tfboysmusicalbum.Audio472455.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.nordeto.tfboysmusicalbum.Audio472455.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.nordeto.tfboysmusicalbum.Audio472455.PlaylistManager.action.CANCEL";

    // Local Broadcast Actions.
    private static final String BROADCAST_LOADED_PLAYLIST = "com.nordeto.tfboysmusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED_PLAYLIST = "com.nordeto.tfboysmusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED_PLAYLIST = "com.nordeto.tfboysmusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED_PLAYLIST = "com.nordeto.tfboysmusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.nordeto.tfboysmusicalbum.Audio472455.PlaylistManager.broadcast.ERROR";

    // Special Intent Extras.
    static final String EXTRA_FILE_NAME = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared across service instances. A successful LOAD or EXPAND replaces it,
     * EXPAND reads it as input, and SAVE writes it out; null until the first success or
     * setLastPlaylist().
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because onStartCommand() writes these on the main thread while onHandleIntent()
     * reads them on the worker thread. The status field mirrors the stored status so broadcasts
     * can report it.
     */
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public Audio472455_PlaylistManager() {
        super(Audio472455_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 means no age limit. Without this extra, onHandleIntent() would apply its
     * one-day default.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
        i.putExtra(EXTRA_FILE_NAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Attempts to load a previously saved playlist from the given file.
     *
     * @param fileName The name of the file to load the playlist from.
     * @param maxAgeMillis The maximum acceptable age of the file in milliseconds, or zero or less
     *                     for no limit.
     *
     * @return  The playlist loaded from the specified file if it is recent enough, or NULL otherwise.
     **/
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist p = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long startTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // If the loader was cancelled or failed, p stays null and the status is left as
                // the caller set it.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Age of the saved data at read start, e.g. start 5000 ms and file timestamp
                    // 1000 ms give 4000 ms. With a positive limit, a negative age (timestamp in
                    // the future) also counts as stale.
                    final long deltaTimeMillis = startTimeMillis - this.loader.timestampMillis;
                    if (maxAgeMillis <= 0L || (deltaTimeMillis >= 0L && deltaTimeMillis <= maxAgeMillis)) {
                        p = this.loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Checks if this service is currently performing a playlist expansion operation.
     *
     * @param context A context instance for accessing the {@link SharedPreferences} mechanism.
     *
     * @return  {@code true} if this service is currently performing a playlist expansion operation,
     *          or {@code false} otherwise.
     **/
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Checks if this service is currently performing a playlist loading or expansion operation.
     *
     * @param context A context instance for accessing the {@link SharedPreferences} mechanism.
     *
     * @return  {@code true} if this service is currently performing a playlist loading or expansion
     *          operation, or {@code false} otherwise.
     **/
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final LoadStatus ls = getStatus(context);
        return ls == LoadStatus.LOADING || ls == LoadStatus.EXPANDING;
    }

    /**
     * Checks if this service is currently performing a playlist saving or expansion operation.
     *
     * @param context A context instance for accessing the {@link SharedPreferences} mechanism.
     *
     * @return  {@code true} if this service is currently performing a playlist save or expansion
     *          operation, or {@code false} otherwise.
     **/
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final LoadStatus ls = getStatus(context);
        return ls == LoadStatus.SAVING || ls == LoadStatus.EXPANDING;
    }

    /**
     * Retrieves the current loading status from persistent storage.
     *
     * @param context   The application context to use.
     *
     * @return  The status stored in the preference space as a {@link LoadStatus} value, or
     *          alternatively the value {@link LoadStatus#UNKNOWN} if no status is stored.
     **/
    static LoadStatus getStatus(final ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            // The stored string must be a LoadStatus constant name; only setStatus() writes this
            // key.
            status = LoadStatus.valueOf(sp.getString(PLAYLIST_MANAGER_STATUS_KEY, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Retrieves the prefix of the action strings of this service.
     *
     * @return  The prefix of the action strings of this service.
     **/
    public static String getPrefix() {
        return "com.nordeto.tfboysmusicalbum.Audio472455.PlaylistManager.";
    }

    /**
     * Sets the specified playlist to be the last one which was loaded or expanded.
     *
     * @param   value   The playlist to be set as the last one which was loaded or expanded.
     **/
    static void setLastPlaylist(final Playlist value) {
        Audio472455_PlaylistManager.lastPlaylist = value;
    }

    private void savePlaylist(final Playlist p, final String fileName) {
        // A null playlist or a null or empty name writes nothing and reports ERROR_SAVING.
        if (p == null || fileName == null || "".equals(fileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(LoadStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader != null) {
                try {
                    this.loader.save(this, fileName);
                    // SAVED and the saved broadcast happen only after save() returns without an
                    // exception.
                    setStatus(LoadStatus.SAVED);
                    Intent iBroadcast = new Intent();
                    iBroadcast.setAction(BROADCAST_SAVED_PLAYLIST);
                    iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    iBroadcast.putExtra(EXTRA_FILE_NAME, fileName);
                    this.broadcaster.sendBroadcast(iBroadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void setStatus(final LoadStatus status) {
        // The field is set first because broadcastError() reads it for EXTRA_STATUS. commit()
        // writes synchronously, so getStatus() sees the new value as soon as this returns.
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers must call setStatus() before this. Null file name or id
     * extras are left out.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(BROADCAST_ERROR);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            iBroadcast.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            iBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(iBroadcast);
    }

    /**
     * Gets the last playlist that was loaded or expanded.
     *
     * @return  A {@link Playlist} instance representing the last playlist which was loaded or
     *          expanded, or {@code null} if no such playlist exists.
     **/
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A loader that is writing a playlist is left to finish; only reading or parsing is
        // cancelled.
        if (this.status != LoadStatus.SAVING && this.loader != null && this.loader.isLoading()) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // When the extra is absent, files older than one day are treated as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                Playlist p = null;
                if (fileName == null || "".equals(fileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    p = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel request is discarded and reported as CANCELLED_LOADING.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (p != null) {
                        Intent iBroadcast = new Intent();
                        iBroadcast.setAction(BROADCAST_LOADED_PLAYLIST);
                        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLastPlaylist()
                        // get this playlist.
                        Audio472455_PlaylistManager.lastPlaylist = p;
                        iBroadcast.putExtra(EXTRA_FILE_NAME, fileName);
                        iBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        this.broadcaster.sendBroadcast(iBroadcast);
                    } else {
                        Intent iBroadcast = new Intent();
                        iBroadcast.setAction(BROADCAST_NOT_LOADED_PLAYLIST);
                        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
                        // loader stopped without one of those.
                        iBroadcast.putExtra(EXTRA_STATUS, status.name());
                        iBroadcast.putExtra(EXTRA_FILE_NAME, fileName);
                        this.broadcaster.sendBroadcast(iBroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                final Playlist pInput = Audio472455_PlaylistManager.lastPlaylist;
                if (pInput != null) {
                    // Remember the id of the input playlist for the broadcasts below.
                    final String playlistId = pInput.id;
                    // All four array ids must be supplied; the default 0 is not a valid resource
                    // id and getStringArray() throws for it.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String pSaveFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    // Saving needs both the flag and a non-empty name. A null name passes this
                    // test, and savePlaylist() then reports ERROR_SAVING.
                    final boolean pSaveAfterExpanding = !"".equals(pSaveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist pOutput = null;

                    if (this.cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pInput.id);
                        return;
                    } else if (pInput != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(pInput.id, pInput.title);
                            if (this.expander != null) {
                                final String[] tabTitles, tabFileNames, tabDescriptions, tabTrackTypes;
                                tabTitles = resources.getStringArray(titlesResId);
                                tabFileNames = resources.getStringArray(filesResId);
                                tabDescriptions = resources.getStringArray(descriptionsResId);
                                tabTrackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = pInput.author;
                                this.expander.description = pInput.description;
                                this.expander.genre = pInput.genre;
                                this.expander.year = pInput.year;
                                pOutput = this.expander.expand(tabFileNames, tabTitles, tabDescriptions, tabTrackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while expand() runs; a
                    // cancel wins over any output.
                    if (this.expander != null && (this.expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (pOutput != null) {
                            setStatus(LoadStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(pOutput);
                            Intent iBroadcast = new Intent();
                            iBroadcast.setAction(BROADCAST_EXPANDED_PLAYLIST);
                            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and before saving, so a later SAVE
                            // intent writes the expanded playlist.
                            Audio472455_PlaylistManager.lastPlaylist = pOutput;
                            iBroadcast.putExtra(EXTRA_PLAYLIST_ID, pOutput.id);
                            this.broadcaster.sendBroadcast(iBroadcast);
                            if (pSaveAfterExpanding) {
                                savePlaylist(pOutput, pSaveFileName);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getLastPlaylist() holds at this point in the queue, i.e. the
                // result of the last successful LOAD or EXPAND.
                setStatus(LoadStatus.SAVING);
                final Playlist p = Audio472455_PlaylistManager.lastPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                savePlaylist(p, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker thread. The CANCEL intent itself still reaches
        // onHandleIntent(), where it does nothing. stopSelf() leads to onDestroy(), which also
        // cancels the loader and expander.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
