package com.nordeto.tfboysmusicalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map that AudioCacheService holds under FILENAME to that private file, then
 * broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        goForeground(this, R.id.audio_cache_saver_notification);
        String filename = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME");
        Intent result = new Intent("com.nordeto.tfboysmusicalbum.AudioCacheSaver.broadcast.SAVED").putExtras(intent);
        try {
            write(this, filename, AudioCacheService.getCache(filename));
        } catch (Exception e) {
            result.setAction("com.nordeto.tfboysmusicalbum.AudioCacheSaver.broadcast.ERROR");
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Started as foreground services, the saver and the updater show a notification on the audio
     * cache channel (made by AudioCacheService) while they work.
     */
    static void goForeground(final Service service, final int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /**
     * Write a map to a private file: a JSON object of items by URL.
     */
    static synchronized void write(final Context context, final String filename, final AudioCacheMap map)
            throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (CacheItem item : map.items.values()) {
            json.put(item.url, new JSONObject()
                    .put("filePath", item.filePath)
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress));
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
