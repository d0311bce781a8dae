/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one intent at a time. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expansion branch or savePlaylist, and each step records its LoadStatus through
 * setStatus in both the volatile field and private shared preferences, so the static helpers can
 * query progress from any component. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The static currentPlaylist hands data between steps: a load or
 * expansion installs it and an expansion or save reads it. Cancellation arrives in onStartCommand
 * on the main thread and reaches the worker through the cancelled flag and the loader and expander
 * state.
 */
package com.nordeto.tfboysmusicalbum;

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
 * An {@link android.app.IntentService} subclass for handling loading, expanding and
 * saving of Playlists.
 */
public class Audio472459_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of the service and keeps its value in the process
     * after the service is destroyed.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy read it from the main thread
     * to cancel the running operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared in this class, so once a cancel arrives, every
     * later load or expand handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist skip the staleness check, so a saved file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the loader has finished without failing and the file is not
     * stale; otherwise it returns null. A loader that failed without throwing leaves the status at
     * whatever the caller set, LOADING in onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the load so the time spent reading the file does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isRunning() && !loader.hasFailed()) {

                    long age = now - loader.timestampMillis;
                    // With the default max age of 86,400,000 ms, a file loaded 25 hours ago has an
                    // age of 90,000,000 and is STALE. A negative age means timestampMillis lies in the
                    // future and is also treated as stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(LoadStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass; it separates a missing file from a read error.
                setStatus(LoadStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status data from the shared preferences named TAG_PREFIX.
     *
     * @param context used to access the shared preferences.
     * @return the {@link LoadStatus} found in the data. If there is none present, LoadStatus.UNKNOWN
     * is returned.
     */
    static LoadStatus readStatus(ContextWrapper context) {

        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences data = context.getSharedPreferences(TAG_PREFIX, MODE_PRIVATE);
        if (data != null) {
            if (data.contains(KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a LoadStatus constant.
                String s = data.getString(KEY_STATUS, LoadStatus.UNKNOWN.name());
                status = LoadStatus.valueOf(s);
            }
        }
        return status;
    }

    /**
     * Exposes the prefix shared by the four action strings.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the currently loaded playlist for access by other components.
     *
     * @param playlist the playlist to install
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Status is set before broadcastError because the error broadcast reports the status
        // field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);

        // A loader built around the playlist to write; storing it in the field lets onStartCommand
        // mark it cancelled.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(LoadStatus loadStatus) {
        this.status = loadStatus;

        SharedPreferences data = getSharedPreferences(TAG_PREFIX, MODE_PRIVATE);
        if (data != null) {
            SharedPreferences.Editor editor = data.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, loadStatus.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field for the status extra, so every caller sets the status first. Filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * @return the currently loaded playlist, or null if no playlist has been loaded/expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read shared preferences rather than the field, so they work from any component
     * without a running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; onCreate runs before any intent is handled,
        // so it is set by then.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running load is marked cancelled.
        if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the intent being handled. The intent still goes
        // to super and reaches onHandleIntent, which ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A loader still running when loadPlaylist returns is treated the same as a
                // cancel.
                if (!cancelled && (loader == null || !loader.isRunning())  && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, or LOADING
                        // when the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // A local copy, so the rest of the branch uses one playlist even if the static
                // field changes.
                final Playlist current = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                if (current != null) {
                    playlistId = current.id;
                    // A missing extra defaults to 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With an empty filename, saveAfter is false whatever the extra says. With a
                    // null filename and the extra true, savePlaylist runs and reports
                    // ERROR_SAVING.
                    final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);

                                // Copies the current playlist's sources so the expanded playlist
                                // keeps them.
                                expander.fileSource = current.fileSource;
                                expander.descriptionSource = current.descriptionSource;
                                expander.titleSource = current.titleSource;
                                expander.typeSource = current.typeSource;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander may be cancelled from the main thread while expand runs; a
                    // cancelled expansion is discarded rather than installed.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the new playlist before currentPlaylist is
                        // replaced and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private static final String ACTION_PREFIX = "com.nordeto.tfboysmusicalbum" + ".Audio472459.PlaylistManager.";

    /**
     * Used when a load intent lacks the max age extra: 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long MAX_AGE_MILLISECS = 1000l * 60 * 60 * 24;    // 1 day by default

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILES_RES_ID = "com.nordeto.tfboysmusicalbum" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.tfboysmusicalbum" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.nordeto.tfboysmusicalbum" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.tfboysmusicalbum" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.nordeto.tfboysmusicalbum" + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.tfboysmusicalbum" + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.tfboysmusicalbum" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.tfboysmusicalbum" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.nordeto.tfboysmusicalbum" + ".PlaylistManager.extra.STATUS";


    /**
     * Broadcast actions for receivers to filter on; each is sent with CATEGORY_DEFAULT through the
     * local broadcast manager.
     */
    private static final String PLAYLIST_LOADED = "com.nordeto.tfboysmusicalbum" + ".Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.nordeto.tfboysmusicalbum" + ".Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.nordeto.tfboysmusicalbum" + ".Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.nordeto.tfboysmusicalbum" + ".Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = "com.nordeto.tfboysmusicalbum" + ".Audio472459.PlaylistManager.broadcast.ERROR";


    /**
     * Used to identify the PlaylistManager within the shared preferences.
     */
    private static final String TAG_PREFIX = "com.nordeto.tfboysmusicalbum" + ".Audio472459.PlaylistManager";
    /**
     * The key value used for the status within the shared preferences.
     */
    private static final String KEY_STATUS = "STATUS";
}
