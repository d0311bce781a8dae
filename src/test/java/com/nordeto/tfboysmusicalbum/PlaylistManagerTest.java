/*
 * Tests the playlist manager services by sending them the same save, load, expand and cancel
 * intents an album screen would send, under each manager's own action prefix. Each job runs on a
 * Robolectric-built service instance, and the main looper is then drained so that its local
 * broadcasts reach a collecting receiver. Tests assert on the last broadcast's action and STATUS
 * extra, the status the manager stores, and the static playlists held by the manager and by
 * AudioService. Jobs within a test depend on each other in order: a manager saves its static
 * current playlist to a file, and a later load reads that file back into the same static field.
 */
package com.nordeto.tfboysmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each job through a manager's own intents as an album screen sends them, doing the system's
 * part of starting the service, and reads the results from its local broadcasts and static getters.
 * The managers share their rules, so most jobs go through Audio471013_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extra names shared by most managers; Audio472461_PlaylistManager is tested
     * with its own prefix instead.
     */
    private static final String EXTRA = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.";
    /**
     * Prefix for Audio471013's action and broadcast names, used by intent(), assertBroadcast() and
     * most listen() calls.
     */
    private static final String PREFIX = Audio471013_PlaylistManager.getStatusPrefix();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from listen(), and cleared at the start of each job so that indices
     * refer only to that job's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();

    /** Collects the broadcasts that the manager with the given prefix sends. */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are collected; if a job sends none of them, handle() fails
        // with an IndexOutOfBoundsException when it reads the empty list.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Handles the intent in a new service instance and returns the last broadcast it sent. */
    private <T extends IntentService> Intent handle(Class<T> service, Intent intent) {
        received.clear();
        // A fresh instance runs onHandleIntent synchronously on the test thread, so nothing but
        // static state carries over from earlier jobs.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        // The manager's broadcasts go through LocalBroadcastManager, which delivers them on the
        // main looper, so the queue is drained before received is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The last broadcast is taken because a job can send more than one, for example an expand
        // followed by a save.
        return received.get(received.size() - 1);
    }

    /**
     * Starts the service with CANCEL, as the system does on the main thread, then has the same
     * instance handle the LOAD that was queued behind it; returns the last broadcast.
     */
    private <T extends IntentService> Intent cancelThenLoad(Class<T> service, Intent cancel, Intent load) {
        received.clear();
        // Created but not yet run, so CANCEL can reach this instance before any work is handled.
        T manager = Robolectric.buildIntentService(service, cancel).create().get();
        // Going through onStartCommand, as the system does on the main thread, lets the manager
        // see CANCEL while the LOAD is still waiting.
        manager.onStartCommand(cancel, 0, 1);
        // onHandleIntent is protected, so it is called by reflection. Running it on the same
        // instance means whatever CANCEL set there applies to this LOAD.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, load));
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    /**
     * Targets Audio471013_PlaylistManager. A null filename still adds the FILENAME extra with a
     * null value, which is how CANCEL and the unnamed-save case are sent.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, context, Audio471013_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** An EXPAND intent for album 471013's arrays, as the album screen sends it. */
    private Intent expandIntent(String prefix, String extra, Class<?> service) {
        // The tests expect these arrays to give two tracks, the second at 471013/02.wav.
        return new Intent(prefix + "action.EXPAND", null, context, service)
                .putExtra(extra + "FILES_RES_ID", R.array.audio471013_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.audio471013_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.audio471013_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.audio471013_track_types);
    }

    /**
     * A one-track fixture whose title is "Album " plus the id, so a loaded or expanded playlist
     * shows which saved one it came from.
     */
    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist(id, "Album " + id);
        playlist.artist = "TFBOYS";
        playlist.tracks.add(new AudioItem("471013/09.wav", "Track 9", "Ninth track", "audio/wav"));
        return playlist;
    }

    /** The playlist that the audio service works on. */
    private static Object audioServicePlaylist() {
        // AudioService keeps its playlist in a static field named playlist; reading it by
        // reflection lets the tests compare identity with assertSame.
        return ReflectionHelpers.getStaticField(AudioService.class, "playlist");
    }

    private void assertBroadcast(String action, String status, Intent broadcast) {
        // Success broadcasts are expected to carry no STATUS, which getStringExtra reports as
        // null.
        assertEquals(PREFIX + "broadcast." + action, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveThenLoadGivesBackThePlaylistWithItsTracks() {
        listen(PREFIX);
        // SAVE writes the manager's static current playlist, so it has to be set before the job.
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist("p1"));
        assertBroadcast("PLAYLIST_SAVED", null, handle(Audio471013_PlaylistManager.class, intent("SAVE", "p1.json")));
        assertEquals(LoadStatus.SAVED, Audio471013_PlaylistManager.readStatus(context));

        // Cleared so that the loaded playlist can only have come from p1.json.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.createLoadIntent(context, "p1.json"));
        assertBroadcast("PLAYLIST_LOADED", null, loaded);
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audio471013_PlaylistManager.getCurrentPlaylist();
        assertEquals("Album p1", current.title);
        assertEquals("TFBOYS", current.artist);
        assertEquals(1, current.tracks.size());
        assertEquals("471013/09.wav", current.tracks.get(0).path);
        assertEquals("Track 9", current.tracks.get(0).title);
        assertEquals(LoadStatus.FRESH, Audio471013_PlaylistManager.readStatus(context));
    }

    @Test
    public void loadReportsAMissingAStaleAndAnUnnamedFile() throws InterruptedException {
        listen(PREFIX);
        Intent missing = handle(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.createLoadIntent(context, "none.json"));
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", missing);

        Audio471013_PlaylistManager.setCurrentPlaylist(playlist("old"));
        handle(Audio471013_PlaylistManager.class, intent("SAVE", "old.json"));
        // Sleeping makes the file older than the 1 ms maximum age below; without it the age could
        // still be within the limit and the load would not be STALE.
        Thread.sleep(5);
        Intent tooOld = Audio471013_PlaylistManager.createLoadIntent(context, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", handle(Audio471013_PlaylistManager.class, tooOld));

        // A null filename is reported as ERROR with ERROR_LOADING, not as a PLAYLIST_NOT_LOADED
        // with NOT_FOUND.
        Intent unnamed = handle(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.createLoadIntent(context, null));
        assertBroadcast("ERROR", "ERROR_LOADING", unnamed);
    }

    @Test
    public void cancelBeforeItsLoadIsHandledReportsCancelledLoading() {
        listen(PREFIX);
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist("p3"));
        // Saved first, so the later load would succeed on its own and the CANCELLED_LOADING result
        // can only come from the cancel.
        handle(Audio471013_PlaylistManager.class, intent("SAVE", "p3.json"));

        Intent cancelled = cancelThenLoad(Audio471013_PlaylistManager.class, intent("CANCEL", null),
                Audio471013_PlaylistManager.createLoadIntent(context, "p3.json"));
        assertBroadcast("ERROR", "CANCELLED_LOADING", cancelled);
    }

    @Test
    public void expandGivesTheCurrentPlaylistTheArraysTracksAndKeepsItsFields() {
        listen(PREFIX);
        Playlist old = playlist("p4");
        // Non-default values, so the test shows that expanding carries these fields over.
        old.currentIndex = 1;
        old.repeatMode = 2;
        Audio471013_PlaylistManager.setCurrentPlaylist(old);
        Intent expanded = handle(Audio471013_PlaylistManager.class, expandIntent(PREFIX, EXTRA, Audio471013_PlaylistManager.class));

        assertBroadcast("PLAYLIST_EXPANDED", null, expanded);
        assertEquals("p4", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audio471013_PlaylistManager.getCurrentPlaylist();
        // Expanding builds a new Playlist rather than changing the old one.
        assertNotSame(old, current);
        assertEquals("Album p4", current.title);
        assertEquals(1, current.currentIndex);
        assertEquals(2, current.repeatMode);
        // Two tracks, not three: the fixture's track is replaced by the arrays' tracks, not kept
        // alongside them.
        assertEquals(2, current.tracks.size());
        AudioItem second = current.tracks.get(1);
        assertEquals("471013/02.wav", second.path);
        assertEquals("Track 2", second.title);
        assertEquals("Second track", second.description);
        assertEquals("audio/wav", second.type);
        assertEquals(LoadStatus.EXPANDED, Audio471013_PlaylistManager.readStatus(context));
        // The audio service receives this exact instance, not a copy.
        assertSame(current, audioServicePlaylist());
    }

    /** Each manager hands the audio service the playlist that its expansion built. */
    @Test
    public void expandHandsTheExpandedPlaylistToTheAudioService() {
        // Each manager has its own names for the static playlist accessors and the prefix getter,
        // but all of them take the array extras under EXTRA. No receiver is registered here, so
        // only the handed-over playlist is checked.
        Audio472452_PlaylistManager.setSharedPlaylist(playlist("p9"));
        Robolectric.buildIntentService(Audio472452_PlaylistManager.class, expandIntent(Audio472452_PlaylistManager.getActionPrefix(),
                EXTRA, Audio472452_PlaylistManager.class)).create().handleIntent();
        assertSame(Audio472452_PlaylistManager.getSharedPlaylist(), audioServicePlaylist());

        Audio472455_PlaylistManager.setLastPlaylist(playlist("p10"));
        Robolectric.buildIntentService(Audio472455_PlaylistManager.class, expandIntent(Audio472455_PlaylistManager.getPrefix(),
                EXTRA, Audio472455_PlaylistManager.class)).create().handleIntent();
        assertSame(Audio472455_PlaylistManager.getLastPlaylist(), audioServicePlaylist());

        Audio472457_PlaylistManager.setCurrentPlaylist(playlist("p11"));
        Robolectric.buildIntentService(Audio472457_PlaylistManager.class, expandIntent(Audio472457_PlaylistManager.getActionPrefix(),
                EXTRA, Audio472457_PlaylistManager.class)).create().handleIntent();
        assertSame(Audio472457_PlaylistManager.getCurrentPlaylist(), audioServicePlaylist());

        Audio472459_PlaylistManager.setCurrentPlaylist(playlist("p12"));
        Robolectric.buildIntentService(Audio472459_PlaylistManager.class, expandIntent(Audio472459_PlaylistManager.getActionPrefix(),
                EXTRA, Audio472459_PlaylistManager.class)).create().handleIntent();
        Playlist expanded = Audio472459_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.tracks.size());
        assertSame(expanded, audioServicePlaylist());
    }

    @Test
    public void expandAndSaveWithNothingToWorkOnReportErrors() {
        listen(PREFIX);
        // With no current playlist, both expand and save have nothing to work on and report an
        // error.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        Intent expand = expandIntent(PREFIX, EXTRA, Audio471013_PlaylistManager.class);
        assertBroadcast("ERROR", "ERROR_EXPANDING", handle(Audio471013_PlaylistManager.class, expand));
        assertBroadcast("ERROR", "ERROR_SAVING", handle(Audio471013_PlaylistManager.class, intent("SAVE", "none.json")));

        Audio471013_PlaylistManager.setCurrentPlaylist(playlist("p5"));
        // A playlist without a filename also fails, with the same ERROR_SAVING status.
        assertBroadcast("ERROR", "ERROR_SAVING", handle(Audio471013_PlaylistManager.class, intent("SAVE", null)));
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        for (LoadStatus status : LoadStatus.values()) {
            // Writes each status straight into the preferences file and key that readStatus uses.
            // commit() writes synchronously, so the next read sees the new value.
            context.getSharedPreferences("com.nordeto.tfboysmusicalbum.Audio471013.PlaylistManager", Context.MODE_PRIVATE).edit()
                    .putString("STATUS", status.name()).commit();
            assertEquals(status, Audio471013_PlaylistManager.readStatus(context));
            // EXPANDING is the only status for which all three checks hold: it counts as both
            // loading and saving.
            assertEquals(status == LoadStatus.LOADING || status == LoadStatus.EXPANDING,
                    Audio471013_PlaylistManager.isLoadingOrExpanding(context));
            assertEquals(status == LoadStatus.SAVING || status == LoadStatus.EXPANDING,
                    Audio471013_PlaylistManager.isSavingOrExpanding(context));
            assertEquals(status == LoadStatus.EXPANDING, Audio471013_PlaylistManager.isExpanding(context));
        }
    }

    /** Audio472459_PlaylistManager checks its loader in its own way after a load. */
    @Test
    public void audio472459LoadsASavedPlaylistAndReportsACancel() {
        String prefix = Audio472459_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist("p7"));
        // This manager reads the shared EXTRA names but uses its own action prefix.
        handle(Audio472459_PlaylistManager.class, new Intent(prefix + "action.SAVE", null, context, Audio472459_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "p7.json"));
        Audio472459_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.createLoadIntent(context, "p7.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(1, Audio472459_PlaylistManager.getCurrentPlaylist().tracks.size());

        Intent cancelled = cancelThenLoad(Audio472459_PlaylistManager.class,
                new Intent(prefix + "action.CANCEL", null, context, Audio472459_PlaylistManager.class),
                Audio472459_PlaylistManager.createLoadIntent(context, "p7.json"));
        // Only the STATUS extra is checked here; the action of this broadcast is not.
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
    }

    /** Audio472461_PlaylistManager has its own action and extra names. */
    @Test
    public void audio472461SavesAfterExpandingWhatALaterLoadGivesBack() {
        // For this manager, the preferences name also serves as the action and broadcast prefix.
        String prefix = Audio472461_PlaylistManager.getPrefsName();
        String extra = "com.example.tfboysmusicalbum.PlaylistManager.extra.";
        listen(prefix);
        Audio472461_PlaylistManager.setCurrentPlaylist(new Playlist("p8", "Album p8"));
        Intent expand = expandIntent(prefix, extra, Audio472461_PlaylistManager.class)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true).putExtra(extra + "FILENAME", "p8.json");
        assertEquals(Audio472461_PlaylistManager.ACTION_PLAYLIST_SAVED, handle(Audio472461_PlaylistManager.class, expand).getAction());
        assertEquals(Audio472461_PlaylistManager.ACTION_PLAYLIST_EXPANDED, received.get(0).getAction());
        assertSame(Audio472461_PlaylistManager.getCurrentPlaylist(), audioServicePlaylist());

        // Cleared so that the load below has to read p8.json.
        Audio472461_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.createLoadIntent(context, "p8.json"));
        assertEquals(Audio472461_PlaylistManager.ACTION_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("p8", loaded.getStringExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = Audio472461_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist has the arrays' two tracks, not the empty one that was set, which
        // shows that the save happened after expanding.
        assertEquals(2, current.tracks.size());
        assertEquals("471013/01.wav", current.tracks.get(0).path);
    }
}
