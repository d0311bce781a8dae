/*
 * Drives each album screen end to end under Robolectric, with a fresh AppHost per test that runs
 * the started services, serves the stub audio and registers file tags. The static helpers open a
 * screen and wait for its list, read the listed titles, touch the first track, and read the info
 * dialog; the tests combine them for every row of SCREENS. The checks cover the listed titles
 * against the album's string array, a relaunch that reads the saved playlist, the info dialog for
 * a fetched file and for a failed fetch, the toast for unreadable tags, and the cover's aspect
 * ratio.
 */
package com.nordeto.tfboysmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the album screens as a person would, launched as the launcher does, with the host doing
 * the system's part (AppHost: the services run, stubs/ served, the files' tags read).
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {
    /**
     * The Robolectric application shared by every screen and service in the test, used to look up
     * resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // A new host per test, so each test gets its own server, receiver and service instances.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Stops the services, the tag receiver and the server that setUp started.
        host.close();
    }

    /** Starts the screen and waits until it lists its tracks. */
    static <T extends AlbumActivity> ActivityController<T> open(AppHost host, Class<T> screen) throws InterruptedException {
        // The screen gets a MAIN/LAUNCHER intent, as the launcher sends it, and setup() carries it
        // through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ListView tracks = controller.get().findViewById(R.id.tracks);
        // The list fills only after the services the screen started have run and their replies
        // reach the main looper, so this pumps both until at least one track shows.
        host.services.until(() -> tracks.getCount() > 0);
        // The controller is returned rather than the activity, so a caller can drive the rest of
        // the lifecycle, as the relaunch test does.
        return controller;
    }

    static List<Object> listed(AlbumActivity screen) {
        // Reads each adapter item in list order, so the result can be compared with a string array
        // as a whole.
        ListView tracks = screen.findViewById(R.id.tracks);
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < tracks.getCount(); i++) {
            titles.add(tracks.getItemAtPosition(i));
        }
        return titles;
    }

    /**
     * Touches the screen's first track, checks that dialog 3 shows, and waits until it is removed.
     * (Robolectric's removeDialog drops the dialog without dismissing it.)
     */
    static void touchFirstTrack(AppHost host, AlbumActivity screen) throws InterruptedException {
        // The click goes through the list's item-click listener, as a touch would.
        shadowOf((ListView) screen.findViewById(R.id.tracks)).performItemClick(0);
        Dialog progress = shadowOf(screen).getDialogById(3);
        // The progress dialog must already be showing right after the click, before any service
        // has run.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Dialog 3 being gone is taken as the sign that the track's info work is done, whether it
        // succeeded or failed.
        host.services.until(() -> shadowOf(screen).getDialogById(3) == null);
    }

    /** Dialog 2's text, once it shows. */
    static String infoDialogText(AlbumActivity screen) {
        // Cast to AlertDialog because the shadow's getMessage is read from it; the dialog must be
        // showing as well as created.
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    static String status(String prefsName) {
        // Returns null if the manager never wrote STATUS under these preferences.
        return RuntimeEnvironment.getApplication().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /**
     * Each screen, its manager's preferences and the line of dialog 2 that its file's year or genre
     * tag fills (stubs/ gives each album's files their tags).
     */
    private static final Object[][] SCREENS = {
            {Audio471013.class, "com.nordeto.tfboysmusicalbum.Audio471013.PlaylistManager", "Year: 2013"},
            {Audio472452.class, "com.nordeto.tfboysmusicalbum.Audio472452.PlaylistManager", "Year: 2014"},
            {Audio472455.class, "com.nordeto.tfboysmusicalbum.Audio472455.PlaylistManager", "Genre: Dance"},
            {Audio472457.class, "com.nordeto.tfboysmusicalbum.Audio472457.PlaylistManager", "Genre: Ballad"},
            {Audio472459.class, "com.nordeto.tfboysmusicalbum.Audio472459.PlaylistManager", "Genre: Pop"},
            {Audio472461.class, "com.example.tfboysmusicalbum.Audio472461.PlaylistManager", "Genre: Dance"}};

    private static Class<? extends AlbumActivity> type(Object[] screen) {
        // Column 0 of a SCREENS row holds the screen's class.
        return ((Class<?>) screen[0]).asSubclass(AlbumActivity.class);
    }

    private static String album(Object[] screen) {
        // The class name without its "Audio" prefix, for example Audio471013 gives 471013. This is
        // used both in resource names and in the stub file paths.
        return type(screen).getSimpleName().substring("Audio".length());
    }

    @Test
    public void eachScreenListsItsAlbumsTracksThenListsThemFromTheSavedFile() throws Exception {
        for (Object[] screen : SCREENS) {
            // Builds a name such as audio471013_titles and looks it up among the app's array
            // resources.
            int titlesId = app.getResources().getIdentifier("audio" + album(screen) + "_titles", "array", app.getPackageName());
            List<Object> titles = Arrays.asList((Object[]) app.getResources().getStringArray(titlesId));
            ActivityController<? extends AlbumActivity> first = open(host, type(screen));
            // The first launch must list exactly the album's titles, in order.
            assertEquals(titles, listed(first.get()));
            // The next start is in a new process, which holds no playlist
            first.get().setCurrentPlaylist(null);
            // Runs the lifecycle down in the order the system would, so the screen's pause and
            // stop work takes place before the relaunch.
            first.pause().stop().destroy();
            // The second launch has no playlist in memory, so it has to list the titles from what
            // the first launch saved.
            assertEquals(titles, listed(open(host, type(screen)).get()));
            // After the relaunch, the manager's stored status for the playlist must be FRESH.
            assertEquals("FRESH", status((String) screen[1]));
        }
    }

    @Test
    public void touchedTrackShowsTheTagsOfItsFile() throws Exception {
        for (Object[] screen : SCREENS) {
            AlbumActivity activity = open(host, type(screen)).get();
            touchFirstTrack(host, activity);
            // stubs/ gives each album's first file the title "Track 1", the artist, and the album
            // name "Album <number>". The fifth line is the year or genre given in SCREENS, and the
            // path is relative to the base URL.
            assertEquals("Title: Track 1\nArtist: Placeholder Artist\nAlbum: Album " + album(screen) + "\n" + screen[2]
                    + "\nComment: \nPath: " + album(screen) + "/01.wav", infoDialogText(activity));
        }
    }

    @Test
    public void failedFetchShowsTitleAndPathAlone() throws Exception {
        // With the server stopped, every fetch fails, so no tags are registered for any file.
        host.server.stop(0);
        for (Object[] screen : SCREENS) {
            AlbumActivity activity = open(host, type(screen)).get();
            touchFirstTrack(host, activity);
            // Keeps only the label, for example "Year: 2013" gives "Year:". With no tag, the
            // expected line is that label followed by a space and no value.
            String tagName = ((String) screen[2]).split(" ")[0];
            assertEquals("Title: Track 1\nArtist: \nAlbum: \n" + tagName + " \nComment: \nPath: " + album(screen) + "/01.wav",
                    infoDialogText(activity));
        }
    }

    @Test
    public void fileWhoseTagsCantBeReadGivesAToast() throws Exception {
        // This device can't read the fetched files
        BroadcastReceiver unreadable = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String path = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.TO_PATH");
                // Makes the shadow retriever throw for this file's data source, so reading its
                // tags fails as it would on a device that can't parse the file.
                ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
            }
        };
        // Only freshly downloaded files are marked as unreadable, not files reported as already in
        // the cache.
        IntentFilter filter = new IntentFilter("com.nordeto.tfboysmusicalbum.AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(unreadable, filter);
        try {
            for (Object[] screen : SCREENS) {
                // Clears the toasts from the earlier rows, so the check sees only this screen's
                // toast.
                ShadowToast.reset();
                touchFirstTrack(host, open(host, type(screen)).get());
                assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            // Unregistered in finally so that a failed assertion doesn't leave the receiver in
            // place.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(unreadable);
        }
    }

    @Test
    public void coverHeightFollowsItsWidth() throws Exception {
        AspectRatioImageView cover = open(host, Audio471013.class).get().findViewById(R.id.cover);
        // The cover must be laid out wider than the drawable's own width, so the check tests
        // scaling and not the intrinsic size.
        assertTrue(cover.getWidth() > cover.getDrawable().getIntrinsicWidth());
        // The expected height is width × intrinsicHeight / intrinsicWidth in integer arithmetic.
        // For example, a 200×100 drawable at width 300 gives 150.
        assertEquals(cover.getWidth() * cover.getDrawable().getIntrinsicHeight() / cover.getDrawable().getIntrinsicWidth(),
                cover.getHeight());
    }
}
