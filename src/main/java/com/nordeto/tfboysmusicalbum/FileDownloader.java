/*
 * Runs HTTP downloads as a started service. onStartCommand either flags the running Download for a
 * URL as cancelled or starts a new Download on its own thread, keyed by URL in downloads. Each
 * Download broadcasts DOWNLOADING, streams the body to TO_PATH with PROGRESS broadcasts, then
 * sends one final broadcast, removes its entry and calls stopIfIdle. The service stops itself once
 * downloads is empty.
 */
package com.nordeto.tfboysmusicalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, each download on its own thread, and reports through
 * local broadcasts that carry the extras it was started with: DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR. The action CANCEL stops the download of FROM_URI.
 */
public class FileDownloader extends Service {

    /**
     * The outcome name is appended, e.g. BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.nordeto.tfboysmusicalbum.FileDownloader.broadcast.";
    private static final String EXTRA = "com.nordeto.tfboysmusicalbum.extra.";

    // Downloads under way by source URL
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * Volatile because onStartCommand writes it on the main thread while download threads read it
     * through stopIfIdle.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (null != url) {
            if ("com.nordeto.tfboysmusicalbum.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                Download download = downloads.get(url);
                // A CANCEL for a URL with no download under way is ignored.
                if (null != download) download.cancel();
            } else {
                Download download = new Download(intent);
                // A second start for the same URL replaces the map entry while the first download
                // keeps running.
                downloads.put(url, download);
                new Thread(download, "FileDownloader").start();
            }
        }
        // Also runs after a CANCEL or an intent without FROM_URI, so an idle service stops at
        // once.
        stopIfIdle();
        // After the process is killed, the service is not restarted with a null intent.
        return Service.START_NOT_STICKY;
    }

    // Stop once no download is under way; stopSelf(startId) keeps the service for a newer start
    private void stopIfIdle() {
        if (downloads.isEmpty()) stopSelf(lastStartId);
    }

    private class Download implements Runnable {
        private final Intent intent;
        // Checked after each block read, so the download stops at its next block
        private volatile boolean cancelled;

        Download(final Intent intent) {
            this.intent = intent;
        }

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(FileDownloader.this);
            broadcasts.sendBroadcast(new Intent(BROADCAST + "DOWNLOADING").putExtras(intent));
            File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
            Intent result = new Intent(BROADCAST + "DOWNLOADED").putExtras(intent);
            try {
                fetch(file, broadcasts);
            } catch (IOException e) {
                result.setAction(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
            }
            // A cancel overrides both DOWNLOADED and ERROR.
            if (cancelled) result.setAction(BROADCAST + "CANCELLED");
            // Only a finished download leaves a file
            if (!(BROADCAST + "DOWNLOADED").equals(result.getAction())) file.delete();
            // Two-argument remove only drops the entry if it still maps to this Download, so a
            // newer download for the same URL stays tracked.
            downloads.remove(intent.getStringExtra(EXTRA + "FROM_URI"), this);
            broadcasts.sendBroadcast(result);
            stopIfIdle();
        }

        private void fetch(final File file, final LocalBroadcastManager broadcasts) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (null != accept) c.setRequestProperty("Accept", accept);
                int code = c.getResponseCode();
                // Any non-2xx code becomes an ERROR broadcast, e.g. "HTTP 404 Not Found".
                if (code < 200 || code > 299) throw new IOException("HTTP " + code + " " + c.getResponseMessage());
                // Refuse an unacceptable type, compared without its parameters
                String type = c.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (null != type && null != unacceptable
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable type " + type);
                }
                // -1 when the server sends no length; TOTAL_BYTES then carries -1.
                long total = c.getContentLength();
                long bytes = 0;
                // Starting at 0 makes the first block always send a PROGRESS broadcast.
                long lastProgress = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // A cancel ends the loop without an exception; run then turns the result into
                    // CANCELLED and deletes the partial file.
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // Report progress at most twice a second
                        long now = System.currentTimeMillis();
                        if (now - lastProgress >= 500) {
                            lastProgress = now;
                            broadcasts.sendBroadcast(new Intent(BROADCAST + "PROGRESS").putExtras(intent)
                                    .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                }
            } finally {
                // The connection is released on every path, including thrown errors.
                c.disconnect();
            }
        }
    }
}
