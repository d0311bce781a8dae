/*
 * Loads a saved audio cache map on an IntentService worker thread. onHandleIntent takes the file
 * name from the request, read parses the JSON object that AudioCacheSaver.write produced into
 * CacheItems, and the map is handed to AudioCacheService.putCache. A local broadcast then reports
 * LOADED, FILE_NOT_FOUND or ERROR, carrying every extra of the request so receivers can match it
 * to their load.
 */
package com.nordeto.tfboysmusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the private cache file FILENAME into a map that it stores with AudioCacheService.putCache,
 * then broadcasts LOADED, or FILE_NOT_FOUND or ERROR, with the extras it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.FILENAME");
        // The action starts as LOADED and is only replaced when reading throws, so one broadcast
        // is sent on every path.
        Intent result = new Intent("com.nordeto.tfboysmusicalbum.AudioCacheLoader.broadcast.LOADED").putExtras(intent);
        try {
            // putCache runs only after read returns, so a failed read stores nothing.
            AudioCacheService.putCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result.setAction("com.nordeto.tfboysmusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (Exception e) {
            result.setAction("com.nordeto.tfboysmusicalbum.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Read a map from a private file written by AudioCacheSaver.write.
     */
    static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is read into memory before parsing, since JSONObject needs the complete
        // text.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // Items go straight into items, not through setFilePath, so no old cache file is released
        // while loading, and the null listener means no deletion is reported.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            String url = urls.next();
            JSONObject entry = json.getJSONObject(url);
            CacheItem item = new CacheItem(url);
            item.filePath = entry.getString("filePath");
            // Statuses are stored by enum name, matching the name() written by
            // AudioCacheSaver.write.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
            map.items.put(url, item);
        }
        return map;
    }
}
