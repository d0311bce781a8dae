/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A loaded or expanded playlist is kept in a static
 * field, so an expand request works on the result of an earlier load or expand, and a save request
 * writes whatever that field holds. Each stage is also written as a LoadStatus name to private
 * SharedPreferences, which the static is…() helpers read back so other components can query
 * progress. A cancel request is handled on the main thread in onStartCommand by setting volatile
 * flags that the worker checks after each stage finishes.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472461_PlaylistManager extends IntentService {
    /**
     * Used both as the SharedPreferences file name for the status entry and as the prefix of every
     * broadcast action below.
     */
    private static final String PREFS_NAME = "com.example.tfboysmusicalbum.Audio472461.PlaylistManager";

    private static final String ACTION_LOAD = "com.example.tfboysmusicalbum.Audio472461.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.tfboysmusicalbum.Audio472461.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.tfboysmusicalbum.Audio472461.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.tfboysmusicalbum.Audio472461.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
     * get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = PREFS_NAME + ".broadcast.ERROR";

    /**
     * When absent, the load handler falls back to one day (AlarmManager.INTERVAL_DAY).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.tfboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.example.tfboysmusicalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.tfboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.tfboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.tfboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS = "com.example.tfboysmusicalbum.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.example.tfboysmusicalbum.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.example.tfboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.tfboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance of the service for the life of the process; written after a
     * successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last value given to setStatus; broadcastError and onDestroy read it,
     * the latter on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a cancel request, so every later load or expand handled by the
     * same instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;


    /**
     * Returns the name with a trailing dot, unlike the name this class passes to
     * getSharedPreferences.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates an intent that starts this service to load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file
     * passes the age check. On cancel or failure it returns null without changing the status, so
     * the caller still sees LOADING unless a cancel flag is set; STALE, NOT_FOUND and
     * ERROR_LOADING are recorded before returning null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                Playlist playlist = null;
                long millisecsSinceLastModified = 0;
                // The clock is read before the load runs, so the time spent loading is not counted
                // in the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                millisecsSinceLastModified = now - loader.timestampMillis;

                // An age below zero means timestampMillis is later than the clock reading, and it is
                // treated as stale too. For example, maxAge 86400000 (one day) and a file modified
                // 90000000 ms ago gives STALE.
                if (maxAge > 0 && (millisecsSinceLastModified < 0 || millisecsSinceLastModified > maxAge)) {
                    setStatus(LoadStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent stores it and
                // sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no LoadStatus constant.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus _status = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String statusName;
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            statusName = sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name());

            _status = LoadStatus.valueOf(statusName);
        }
        return _status;
    }

    /**
     * These checks read the persisted value, so they reflect the last setStatus call from any
     * instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus _status = readStatus(contextWrapper);
        return _status == LoadStatus.LOADING || _status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus _status = readStatus(contextWrapper);
        return _status == LoadStatus.SAVING || _status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        LoadStatus _status = readStatus(contextWrapper);
        return _status == LoadStatus.EXPANDING;
    }

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is running or pending is marked cancelled unless a save is in progress, so
     * destroying the service does not flag a save as cancelled; a live expander is cancelled in
     * every case.
     */
    @Override
    public void onDestroy() {
        if (status != LoadStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one after another, so a load, expand and save
        // never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent carry 0, so the one-day default only applies
                // to intents made elsewhere without the extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // A null filename reaches broadcastError as null, so the error broadcast then has
                // no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // The expander checked here is whatever an earlier expand request in this instance
                // left behind, so a cancelled expand also makes a later load report
                // CANCELLED_LOADING.
                if (cancelled ||
                        (null != loader && loader.isCancelled()) ||
                        (null != expander && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent _intent = new Intent();
                    _intent.setAction(ACTION_PLAYLIST_LOADED);
                    _intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on success; a failed load leaves the
                    // previous one in place for expand and save.
                    setCurrentPlaylist(playlist);
                    _intent.putExtra(EXTRA_FILENAME, filename);
                    _intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(_intent);

                    return;
                } else {
                    Intent _intent = new Intent();
                    _intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    _intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; it
                    // stays LOADING when the loader failed without throwing.
                    _intent.putExtra(EXTRA_STATUS, status.name());
                    _intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(_intent);

                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                String filename;
                final String playlistId;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                boolean saveAfterExpanding;
                Resources resources;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Playlist playlist;
                // Expanding needs a playlist from an earlier load or expand; without one the
                // request fails with ERROR_EXPANDING and no filename or id.
                Playlist _currentPlaylist = getCurrentPlaylist();
                if (_currentPlaylist != null) {
                    playlistId = _currentPlaylist.id;
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each id must name a string-array resource, since Resources.getStringArray throws
                // Resources.NotFoundException for an id such as the default 0.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check, so with the flag set savePlaylist still
                // runs and then ends with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                playlist = null;
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (_currentPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // The expander reuses the current playlist's id and title, and the lines
                        // below copy its description, album, artist and genre, so the expanded
                        // playlist keeps that metadata.
                        expander = new Playlist.PlaylistExpander(_currentPlaylist.id, _currentPlaylist.title);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = _currentPlaylist.description;
                            expander.album = _currentPlaylist.album;
                            expander.artist = _currentPlaylist.artist;
                            expander.genre = _currentPlaylist.genre;

                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // When saving follows, the status moves from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING, and PLAYLIST_EXPANDED has already been sent.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent _intent = new Intent();
                    _intent.setAction(ACTION_PLAYLIST_EXPANDED);
                    _intent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    _intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(_intent);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist makes savePlaylist record ERROR_SAVING and broadcast
                // ACTION_ERROR.
                savePlaylist(getCurrentPlaylist(), filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through its cancel() method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit() writes synchronously, so readStatus called from another component sees the new
     * value once this returns.
     */
    private void setStatus(LoadStatus _status) {
        status = _status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", _status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent _intent = new Intent();
        _intent.setAction(ACTION_ERROR);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so receivers get whichever failure or cancel status was
        // set just before this call.
        _intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            _intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            _intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        }
        broadcaster.sendBroadcast(_intent);
    }

    /**
     * Missing playlist, null or empty filename, or an IOException from save all end in
     * ERROR_SAVING plus ACTION_ERROR; only a successful save returns early with PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // A new loader wrapping the playlist replaces the loader field, which is why onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                Intent _intent = new Intent();
                _intent.setAction(ACTION_PLAYLIST_SAVED);
                _intent.addCategory(Intent.CATEGORY_DEFAULT);
                _intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(_intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }
}
