/*
 * Tests AudioCacheService together with its helpers AudioCacheSaver and AudioCacheUpdater, and the
 * AudioCacheMap class. A local HTTP server serves fixed bytes as audio or HTML, and can hold the
 * second half of a reply until the test releases it. A local receiver records every AudioCache
 * broadcast in order, and received and count search that record. The service is reached by
 * startService commands, which StartedServices runs, or through a bound client. Each test then
 * waits with services.until for a broadcast or a state change. Tests cover downloading,
 * cancelling, deleting, errors, saving and loading the cache file, merging cache files, and
 * reporting deletions of replaced files.
 */
package com.nordeto.tfboysmusicalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes used to build action names, extra names and the broadcast actions the service
     * sends.
     */
    private static final String PACKAGE = "com.nordeto.tfboysmusicalbum.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String CACHE = PACKAGE + "AudioCache.broadcast.";
    /**
     * The body every handler sends; it is sent in two halves of 20000 bytes.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Runs the services that the test starts or binds; the test has no AppHost.
     */
    private final StartedServices services = new StartedServices();
    /**
     * Every recorded broadcast in delivery order, so received returns the earliest match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    // Holds the second half of a /slow reply until the test lets it go
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Each exchange runs on a pool thread, so a held /slow reply doesn't block /song or the other
     * handlers.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // The bytes are filled with i cast to byte, which wraps every 256, so a misplaced half
        // would show in the byte comparison.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Port 0 takes a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song", exchange -> reply(exchange, "audio/mpeg", false));
        server.createContext("/slow", exchange -> reply(exchange, "audio/mpeg", true));
        // Same bytes as /song, but sent as HTML, which the service is expected to reject.
        server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", false));
        server.setExecutor(executor);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + action);
        }
        // Broadcasts that carry the DEFAULT category only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releases any /slow handler first, so the stop below doesn't wait on a held reply.
        // Services are destroyed before the receiver goes away.
        release.countDown();
        services.stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        executor.shutdownNow();
    }

    private void reply(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Declares the full length up front. A /slow reply whose release never comes returns after
        // 10 seconds with only half the body written.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(AUDIO, 0, AUDIO.length / 2);
            // The flush pushes the first half to the client while the handler waits, so a download
            // can be observed partly written.
            out.flush();
            if (slow && !release.await(10, TimeUnit.SECONDS)) return;
            out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // A command to AudioCacheService, as the app sends it
    private Intent command(String action, String url) {
        // An explicit intent to AudioCacheService with no data URI; the URL travels in the
        // FROM_URI extra.
        return new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);
    }

    // The first broadcast of the action whose FROM_URI or FILENAME is key
    private Intent received(String action, String key) {
        for (Intent intent : broadcasts) {
            // DOWNLOADED and similar broadcasts carry FROM_URI, while SAVED and LOADED carry
            // FILENAME, so one key can match either.
            if (intent.getAction().equals(CACHE + action) && (key.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                    || key.equals(intent.getStringExtra(EXTRA + "FILENAME")))) return intent;
        }
        return null;
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) if (intent.getAction().equals(CACHE + action)) n++;
        return n;
    }

    private AudioCacheService bind() {
        // onBind returns a ServiceBinder, so the cast recovers the service itself.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) services.bind(AudioCacheService.class);
        return binder.getService();
    }

    /**
     * The command runs in the one long-lived instance that StartedServices keeps, and that
     * instance is returned.
     */
    private AudioCacheService download(String url) throws InterruptedException {
        app.startService(command("DOWNLOAD", url));
        services.until(() -> null != received("DOWNLOADED", url));
        return services.get(AudioCacheService.class);
    }

    // Starts a download for the cache file "first", then opens "second" while it runs
    private AudioCacheService downloadForFirstThenOpenSecond(String url) {
        AudioCacheService service = bind();
        // Opens the cache file named "first" before the download starts.
        service.openFile("first");
        // true means the download was accepted.
        assertTrue(service.download(url));
        // Switches the service to "second" while the download for "first" is still running.
        service.openFile("second");
        return service;
    }

    private static boolean exists(String path) {
        return new File(path).exists();
    }

    @Test
    public void downloadLandsInTheCacheOnceWithProgressAndAutoplay() throws Exception {
        String slow = url("/slow"), song = url("/song");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Autoplay asks the service to send the given PendingIntent once this file is in place.
        app.startService(command("DOWNLOAD", slow).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        app.startService(command("DOWNLOAD", song));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // /slow is held at its first half, so it waits for /song to finish and for the download
        // notification to report progress above zero. This shows that the two downloads overlap
        // and that progress is reported mid-download.
        services.until(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return null != received("DOWNLOADED", song) && null != shown && 0 < shown.extras.getInt(Notification.EXTRA_PROGRESS);
        });
        // Lets the held /slow reply send its second half.
        release.countDown();
        services.until(() -> null != received("DOWNLOADED", slow));

        AudioCacheService service = services.get(AudioCacheService.class);
        String path = received("DOWNLOADED", slow).getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // Cached files are written under external storage.
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(path, service.getFilePath(slow));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(slow).status);
        assertTrue(service.isCached(slow) && service.isCached(song));
        // The autoplay intent was broadcast, and it is the first broadcast intent recorded in the
        // app.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second download of a cached URL doesn't fetch again; it reports ALREADY_IN_CACHE with
        // the same path.
        app.startService(command("DOWNLOAD", slow));
        services.until(() -> null != received("ALREADY_IN_CACHE", slow));
        assertEquals(path, received("ALREADY_IN_CACHE", slow).getStringExtra(EXTRA + "TO_PATH"));
        // Nothing is downloading, so the service stays out of the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownloadUnderWayAndLeavesNoFile() throws Exception {
        String slow = url("/slow");
        AudioCacheService service = bind();
        // The bound call starts the download directly, with no command intent.
        assertTrue(service.download(slow));
        String path = service.getFilePath(slow);
        // Waits until the first half has landed in the file, so the cancel hits a download that is
        // under way.
        services.until(() -> new File(path).length() > 0);
        service.cancelDownload(slow);
        // Deliver the cancel, then let the server send the rest
        services.until(() -> true);
        release.countDown();
        // The file must be gone and no DOWNLOADED broadcast sent, even though the server finished
        // the body after the cancel.
        services.until(() -> CacheItem.Status.CANCELLED == service.getItem(slow).status);
        assertFalse(exists(path));
        assertNull(received("DOWNLOADED", slow));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String song = url("/song");
        AudioCacheService service = download(song);
        String path = service.getFilePath(song);
        app.startService(command("DELETE", song));
        services.until(() -> null != received("DELETED", song));
        assertEquals(path, received("DELETED", song).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(exists(path));
        assertFalse(service.isCached(song));
        // With nothing left to delete, deleteCached returns false.
        assertFalse(service.deleteCached(song));
    }

    @Test
    public void urlThatFailsOrAnswersHtmlEndsInError() throws Exception {
        // /missing matches no server context, so the server answers 404.
        String page = url("/page"), missing = url("/missing");
        app.startService(command("DOWNLOAD", page));
        app.startService(command("DOWNLOAD", missing));
        services.until(() -> 2 == count("ERROR"));
        AudioCacheService service = services.get(AudioCacheService.class);
        for (String url : new String[] {page, missing}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            // A failed download leaves no file behind at the path it was given.
            assertFalse(exists(service.getFilePath(url)));
            // Each ERROR broadcast names the URL in FILE, not FROM_URI, and carries an error
            // message.
            assertTrue(broadcasts.stream().anyMatch(error -> error.getAction().equals(CACHE + "ERROR")
                    && url.equals(error.getStringExtra(EXTRA + "FILE")) && error.hasExtra(EXTRA + "ERROR_MESSAGE")));
        }
    }

    @Test
    public void savedCacheComesBackInANewService() throws Exception {
        String song = url("/song");
        String path = download(song).getFilePath(song);
        // SAVE_CACHE writes the cache map to a private file named in FILENAME, through
        // AudioCacheSaver.
        app.startService(command("SAVE_CACHE", null).putExtra(EXTRA + "FILENAME", "saved"));
        services.until(() -> null != received("SAVED", "saved"));
        ShadowService saver = shadowOf(services.get(AudioCacheSaver.class));
        // The saver ran in the foreground under its own notification id and then left the
        // foreground.
        assertEquals(R.id.audio_cache_saver_notification, saver.getLastForegroundNotificationId());
        assertTrue(saver.isForegroundStopped());

        // A new service in a new process: no map in memory
        services.stop(AudioCacheService.class);
        // Clears the map kept in memory for "saved", so the next read must come from the file.
        AudioCacheService.putCache("saved", null);
        // The first way back: a LOAD_CACHE command sent to a new instance.
        app.startService(command("LOAD_CACHE", null).putExtra(EXTRA + "FILENAME", "saved"));
        services.until(() -> null != AudioCacheService.getCache("saved"));
        AudioCacheService loading = services.get(AudioCacheService.class);
        loading.openFile("saved");
        assertEquals(path, loading.getFilePath(song));
        assertTrue(loading.isCached(song));

        services.stop(AudioCacheService.class);
        AudioCacheService.putCache("saved", null);
        // The second way back: a bound client opens the file, and a LOADED broadcast reports it.
        AudioCacheService opening = bind();
        opening.openFile("saved");
        services.until(() -> null != received("LOADED", "saved"));
        assertEquals(path, opening.getFilePath(song));
        assertTrue(opening.isCached(song));
    }

    @Test
    public void requestLoadMergesAnotherSavedFileAndDeletesIt() throws Exception {
        AudioCacheService service = bind();
        // An item set before any file is opened, which is then saved to "other".
        service.setDownloaded("http://other", true);
        app.startService(command("SAVE_CACHE", null).putExtra(EXTRA + "FILENAME", "other"));
        services.until(() -> null != received("SAVED", "other"));
        service.openFile("open");
        service.setDownloaded("http://open", true);

        // requestLoad reads "other", merges it into the open map and deletes the file afterwards.
        service.requestLoad("other");
        services.until(() -> null != received("LOADED", "other") && !app.getFileStreamPath("other").exists());
        assertTrue(service.isCached("http://other") && service.isCached("http://open"));
        // The merge also reaches the static map kept for "open", not just the service's view of
        // it.
        assertTrue(AudioCacheService.getCache("open").isCached("http://other"));
        // The merged file is not asked for again
        service.requestLoad("other");
        // No second load is started for a file that was already merged.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        String song = url("/song");
        AudioCacheService service = downloadForFirstThenOpenSecond(song);
        services.until(() -> null != received("DOWNLOADED", song));
        // The finished download belongs to "first", which is no longer open, so AudioCacheUpdater
        // writes it into that file in the foreground.
        ShadowService updater = shadowOf(services.get(AudioCacheUpdater.class));
        assertEquals(R.id.audio_cache_updater_notification, updater.getLastForegroundNotificationId());
        // "second" never gains the URL.
        assertFalse(service.isTracked(song));

        // Read "first" back from its file
        AudioCacheService.putCache("first", null);
        service.openFile("first");
        services.until(() -> null != received("LOADED", "first"));
        assertTrue(service.isCached(song));
        // The path that the updater wrote into "first" is the same one the DOWNLOADED broadcast
        // reported.
        assertEquals(received("DOWNLOADED", song).getStringExtra(EXTRA + "TO_PATH"), service.getFilePath(song));
        assertTrue(exists(service.getFilePath(song)));
    }

    @Test
    public void failedDownloadForAnotherCacheFileStillEnds() throws Exception {
        String missing = url("/missing");
        AudioCacheService service = downloadForFirstThenOpenSecond(missing);
        services.until(() -> broadcasts.stream().anyMatch(error -> error.getAction().equals(CACHE + "ERROR")
                && missing.equals(error.getStringExtra(EXTRA + "FILE"))));
        // Even when the download for the closed file fails, it is no longer pending and the
        // service leaves the foreground.
        assertFalse(service.isPending(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isTracked(missing));
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedAgain() throws Exception {
        AudioCacheService service = bind();
        service.setStatus("http://a", CacheItem.Status.READY);
        // Called directly, so the saver's intent is queued rather than run.
        service.onStartCommand(command("SAVE_CACHE", null).putExtra(EXTRA + "FILENAME", "kept"), 0, 1);
        // The saver writes the map; the change comes before its SAVED arrives
        Intent save = shadowOf(app).getNextStartedService();
        AudioCacheSaver saver = Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get();
        // onHandleIntent is protected, so it is called through reflection. The map is written now,
        // but the service has not yet seen SAVED.
        ReflectionHelpers.callInstanceMethod(saver, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, save));
        // Waits briefly so the change to "b" comes after the save in time.
        Thread.sleep(2);
        service.setStatus("http://b", CacheItem.Status.READY);
        // Idling delivers SAVED, which arrives after the change.
        services.until(() -> null != received("SAVED", "kept"));
        service.onStartCommand(command("SAVE_CACHE", null).putExtra(EXTRA + "FILENAME", "kept")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void boundClientQueriesAndUpdatesItems() throws Exception {
        AudioCacheApi api = bind();
        String url = "http://song";
        assertFalse(api.isTracked(url));
        // An untracked URL still returns an item, with an empty url, rather than null.
        assertEquals("", api.getItem(url).url);
        api.setStatus(url, CacheItem.Status.QUEUED);
        api.updateProgress(url, 12);
        assertTrue(api.isTracked(url));
        assertFalse(api.isCached(url));
        ((AudioCacheService) api).setDownloaded(url, true);
        assertTrue(api.isCached(url));
        CacheItem item = api.getItem(url);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertEquals(12, item.progress);
        // A tracked item with no file path set reports an empty path.
        assertEquals("", api.getFilePath(url));
        // The status change is broadcast only once the main looper runs, and only one is sent.
        services.until(() -> 1 == count("STATUS_CHANGE"));
        Intent change = broadcasts.get(0);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void urlGivenAnotherPathLetsGoOfItsOldFile() throws Exception {
        // By an overwriting download
        String song = url("/song");
        AudioCacheService service = download(song);
        String old = service.getFilePath(song);
        // OVERWRITE fetches the URL again under a new path, which should release the old file.
        app.startService(command("DOWNLOAD", song).putExtra(EXTRA + "OVERWRITE", true));
        // Both the deletion of the old file and a second DOWNLOADED are awaited.
        services.until(() -> null != received("DELETED", song) && 2 == count("DOWNLOADED"));
        assertEquals(old, received("DELETED", song).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(exists(old));
        assertTrue(exists(service.getFilePath(song)));

        // By a merge, whose items replace the map's own
        List<String> deleted = new ArrayList<>();
        // The listener records each deletion as "url file success".
        AudioCacheMap map = new AudioCacheMap((url, file, success) -> deleted.add(url + " " + file + " " + success));
        File replaced = File.createTempFile("replaced", null), kept = File.createTempFile("kept", null);
        map.setFilePath("a", replaced.getPath());
        map.setStatus("b", CacheItem.Status.READY);
        // A map with no listener, used only as the merge source.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath("a", kept.getPath());
        other.setStatus("c", CacheItem.Status.QUEUED);
        // For "a", which both maps hold, the incoming path replaces the old one and the old file
        // is deleted. "b" and "c" end up tracked together.
        map.mergeFrom(other);
        // The deletion is reported asynchronously, so the looper and services are run until the
        // listener fires.
        services.until(() -> !deleted.isEmpty());
        assertEquals("a " + replaced.getPath() + " true", deleted.get(0));
        assertFalse(replaced.exists());
        assertEquals(kept.getPath(), map.getFilePath("a"));
        assertTrue(map.isTracked("b") && map.isTracked("c"));
    }

    @Test
    public void loaderTellsAMissingFileFromAnUnreadableOne() throws Exception {
        try (OutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            // A lone "{" makes the file present but unparseable.
            out.write("{".getBytes(StandardCharsets.UTF_8));
        }
        AudioCacheService service = bind();
        service.requestLoad("missing");
        service.requestLoad("broken");
        // Runs both load requests.
        services.until(() -> true);
        // A missing file is not asked for again; an unreadable one is
        service.requestLoad("missing");
        service.requestLoad("broken");
        assertEquals("broken", shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "FILENAME"));
        // Only one load is started again: the one for "broken".
        assertNull(shadowOf(app).getNextStartedService());
        // A failed requestLoad sends no ERROR broadcast.
        assertEquals(0, count("ERROR"));
        // Opening either is an error
        service.openFile("broken");
        services.until(() -> 1 == count("ERROR"));
        // A missing file also gives an ERROR on open, even though requestLoad doesn't retry it.
        service.openFile("missing");
        services.until(() -> 2 == count("ERROR"));
    }
}
