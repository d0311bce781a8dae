/*
 * Runs playlist work as an IntentService: it loads a playlist from a file, expands the current
 * playlist from four resource string arrays, saves it, and reports each outcome as a local
 * broadcast. Queued intents are handled one at a time on the worker thread in onHandleIntent. A
 * CANCEL intent is acted on earlier, in onStartCommand on the main thread, by setting the volatile
 * flag and cancelling the loader or expander, which the worker checks once its step returns.
 * Status is kept in a field and also written to private SharedPreferences under "STATUS", so the
 * static helpers can query it from any ContextWrapper. The static currentPlaylist is replaced by
 * load and expand and read by save.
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
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472457_PlaylistManager extends IntentService {

    // these won't be restored if the service gets destroyed
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread assigns it during an expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once it is set every later
     * load on the same instance reports CANCELLED_LOADING and every later expansion stops before
     * any work.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into the STATUS extra.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; load and expand replace it, and SAVE reads
     * it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; savePlaylist, broadcastError and onHandleIntent all send through it without
     * a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor
     */
    public Audio472457_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio472457_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist from the specified file.
     *
     * @param context the context
     * @param fileName the file name
     *
     * @return the new intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Targets this class explicitly, and the action is the one the LOAD branch of
        // onHandleIntent matches.
        Intent intent = new Intent("com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager.action.LOAD", null, context,
                Audio472457_PlaylistManager.class);
        intent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME", fileName);
        // An age of 0 turns off the age check in loadPlaylist, overriding the one-day default that
        // onHandleIntent uses when this extra is absent.
        intent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load a playlist
     *
     * @param fileName the name of the file containing the playlist
     * @param maxAgeMilliSecs the maximum age of the file, or 0 for no limit
     *
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                fileStore.load(this, fileName);
                // If the loader was cancelled or failed without throwing, no status is set here
                // and null is returned, so the status stays LOADING as set by the caller.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long fileTimeMillis = fileStore.timestampMillis;
                    long ageMillis = currentTimeMillis - fileTimeMillis;
                    // Example: maxAge 86,400,000 (one day) and a file timestamp 90,000,000 ms ago
                    // give age 90,000,000, which is over the limit, so the result is STALE and
                    // null; a negative age (timestamp in the future) is also STALE, and with
                    // maxAge 0 any age is accepted.
                    if (maxAgeMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliSecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = fileStore.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told about the playlist before the caller sets
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Get the action prefix so that others can create intents without needing to import this class
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // Each action constant used by this service starts with this prefix.
        return "com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager.";
    }

    /**
     * Read the status from the preferences
     *
     * @return the status or UNKNOWN
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;

        String tag = "com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager";
        // The preference name must match the one used in setStatus.
        SharedPreferences sharedPreferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // The stored text must be a LoadStatus constant name, since valueOf throws
                // IllegalArgumentException for anything else. setStatus only ever writes name().
                String statusStr = sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name());
                status = LoadStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Set the current playlist
     *
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Plain static write with no synchronization; the worker thread also writes this field
        // after load and expand.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist
     *
     * @param playlist the playlist
     * @param fileName the file name
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips straight to the ERROR_SAVING path at the
        // end.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(LoadStatus.SAVING);
            // Replaces any loader from an earlier load; onDestroy leaves this one alone while the
            // status is SAVING.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, fileName);
                setStatus(LoadStatus.SAVED);

                // inform interested parties
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                // After the stack trace, control falls through to ERROR_SAVING and an ERROR
                // broadcast.
                e.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        // Must follow setStatus, because broadcastError reads the status field for its STATUS
        // extra.
        broadcastError(fileName, null);
    }

    /**
     * Write the status to the preferences
     *
     * @param status the new status
     */
    private void setStatus(LoadStatus status) {
        // The field is set first, so broadcastError reports the new value even if the preferences
        // or editor are null.
        this.status = status;

        String tag = "com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager";
        SharedPreferences sharedPreferences = getSharedPreferences(tag, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so once setStatus returns, readStatus from another
                // thread or component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error
     *
     * @param fileName the filename (if any)
     * @param playlistId the playlist id (if any)
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus stored last, so the caller must set the error
        // status before calling this.
        broadcastIntent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the current playlist
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if there's an in-progress expansion
     *
     * @param context the context
     *
     * @return true if there's an in-progress expansion, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored value, so it reflects the last status written even after the service
        // has stopped.
        return Audio472457_PlaylistManager.readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Check if there's an in-progress load or expansion
     *
     * @param context the context
     *
     * @return true if there's an in-progress load or expansion, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = Audio472457_PlaylistManager.readStatus(context);

        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * Check if there's an in-progress save or expansion
     *
     * @param context the context
     *
     * @return true if there's an in-progress save or expansion, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = Audio472457_PlaylistManager.readStatus(context);

        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before onStartCommand and onHandleIntent, so the manager exists before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while the expander below is cancelled whatever the
        // status.
        if (status != LoadStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isPending() || fileStore.isRunning()) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action string; an unknown action or a null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LoadStatus.LOADING);

                final String fileName = intent.getStringExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                Playlist playlist = null;
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist was read; an expander cancelled
                    // during an earlier expansion also matches here.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // inform interested parties
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed without throwing.
                        broadcastIntent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the file name extra is null or empty.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // Copied into a local so the whole expansion works on one playlist while the
                // static field may be replaced.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = originalPlaylist.id;
                    String[] files;
                    boolean saveAfterExpanding = false;
                    // retrieve and prepare the other parameters.
                    int filesResId = intent.getIntExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME");
                    // A null name also passes this test, so the save flag is read, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checks a cancel that arrived before this intent was handled, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes over the original playlist's metadata, so the
                                // expanded playlist keeps its description, cover art, artist and
                                // category.
                                expander.description = originalPlaylist.description;
                                expander.coverArt = originalPlaylist.coverArt;
                                expander.artist = originalPlaylist.artist;
                                expander.category = originalPlaylist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrived during expand is reported as CANCELLED_EXPANDING even
                    // if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);

                        // AudioService is notified before currentPlaylist changes and before
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // inform interested parties
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (saveAfterExpanding) {
                            // The save runs after the broadcast, so the stored status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand, so neither a file name
                    // nor an id is sent.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(LoadStatus.SAVING);
                // With no current playlist or no file name, savePlaylist ends in ERROR_SAVING and
                // an ERROR broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME"));
            } else if ("com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do - cancelling is handled in onStartCommand.
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL takes effect at once instead
        // of waiting behind queued work in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed to the superclass and queued, so onHandleIntent later receives it
        // and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
