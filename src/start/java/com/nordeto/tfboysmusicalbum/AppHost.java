/*
 * Runs the app's host side for AppStart and AlbumScreenTest. The constructor starts an HTTP server
 * that answers requests under audio_base_url with files from stubs/, and registers a local
 * receiver for the audio cache's DOWNLOADED and ALREADY_IN_CACHE broadcasts. On each such
 * broadcast, the receiver parses the RIFF file at the broadcast's TO_PATH and gives its INFO tags
 * to ShadowMediaMetadataRetriever under that path. The services field is shared with callers, who
 * drive the services through it. close undoes all of this, and callers create and close one
 * AppHost per run.
 */
package com.nordeto.tfboysmusicalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric, for the start and the tests: its services
 * run through StartedServices; stubs/, the albums' audio server's stand-in, is served at
 * audio_base_url; and, as a device's MediaMetadataRetriever reads a file's tags, the retriever's
 * shadow is given the RIFF INFO tags of each file that the audio cache fetches.
 */
final class AppHost implements AutoCloseable {
    /**
     * Prefix of the audio cache's broadcast actions, completed with DOWNLOADED or ALREADY_IN_CACHE
     * when the filter is built.
     */
    private static final String CACHE = "com.nordeto.tfboysmusicalbum.AudioCache.broadcast.";
    /**
     * RIFF INFO tag ids mapped to the retriever keys they fill; any other tag id in a file is
     * skipped.
     */
    private static final Map<String, Integer> TAGS = Map.of("IART", MediaMetadataRetriever.METADATA_KEY_ARTIST,
            "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM, "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR,
            "IGNR", MediaMetadataRetriever.METADATA_KEY_GENRE);

    final StartedServices services = new StartedServices();
    final HttpServer server;
    private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    private final BroadcastReceiver tagReader = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The file that was just fetched, or was already in the cache; its tags are registered
            // under this same path, so a retriever later opened on it finds them.
            String path = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.TO_PATH");
            try {
                // The whole file is read into one array-backed buffer, which text() indexes
                // directly by absolute offset. Little-endian order is needed because RIFF chunk
                // sizes are stored low byte first.
                readTags(path, ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    AppHost() throws IOException {
        URI base = URI.create(RuntimeEnvironment.getApplication().getString(R.string.audio_base_url));
        // A backlog of 0 lets the system choose the default.
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(base.getPath(), exchange -> {
            // The request path minus the context path is resolved under stubs/, so a request for
            // <base path>X/01.wav reads stubs/X/01.wav.
            File file = new File("stubs", exchange.getRequestURI().getPath().substring(base.getPath().length()));
            if (file.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // The Content-Length is sent as the file's size before the body is copied.
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Besides the action, a filter must hold every category an intent carries, so DEFAULT is
        // added so that broadcasts carrying it still match.
        IntentFilter filter = new IntentFilter(CACHE + "DOWNLOADED");
        filter.addAction(CACHE + "ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(tagReader, filter);
    }

    /** A WAVE file is a RIFF chunk of chunks; a LIST chunk of type INFO holds the tags. */
    private static void readTags(String path, ByteBuffer riff) {
        // Chunks start at 12, after the 4-byte id, the 4-byte size and the 4-byte form type. Each
        // step skips an 8-byte header plus the size rounded up to even: a size of 5 is padded to
        // 6, so the next chunk is at at+14.
        for (int at = 12; at + 8 <= riff.limit(); at += 8 + ((riff.getInt(at + 4) + 1) & ~1)) {
            if (text(riff, at, 4).equals("LIST") && text(riff, at + 8, 4).equals("INFO")) {
                // Subchunks start after the LIST header and its 4-byte INFO type, and run to the
                // end of the LIST data (at+8+size). They are padded to even length the same way.
                for (int tag = at + 12; tag < at + 8 + riff.getInt(at + 4); tag += 8 + ((riff.getInt(tag + 4) + 1) & ~1)) {
                    Integer key = TAGS.get(text(riff, tag, 4));
                    if (key != null) {
                        // The value spans the declared size, including its NUL terminator. text
                        // turns NULs into spaces and trim drops them.
                        ShadowMediaMetadataRetriever.addMetadata(path, key, text(riff, tag + 8, riff.getInt(tag + 4)).trim());
                    }
                }
            }
        }
    }

    private static String text(ByteBuffer bytes, int at, int length) {
        // NULs become spaces so that trim can strip the terminators and padding.
        return new String(bytes.array(), at, length, StandardCharsets.US_ASCII).replace('\0', ' ');
    }

    @Override
    public void close() {
        // Services are destroyed while the receiver and the server are still in place, and only
        // then is the receiver unregistered and the server stopped at once.
        services.stopAll();
        broadcasts.unregisterReceiver(tagReader);
        server.stop(0);
    }
}
