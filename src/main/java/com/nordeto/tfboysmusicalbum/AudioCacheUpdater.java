package com.nordeto.tfboysmusicalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves
 * that file, then broadcasts SAVED, or ERROR when it can't, with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.nordeto.tfboysmusicalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        AudioCacheSaver.goForeground(this, R.id.audio_cache_updater_notification);
        String filename = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.KEY");
        Intent result = new Intent("com.nordeto.tfboysmusicalbum.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
        try {
            // The file's map in memory, if any, is newer than the file
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (null == map) map = AudioCacheLoader.read(this, filename);
            map.setFilePath(key, intent.getStringExtra("com.nordeto.tfboysmusicalbum.extra.PATH"));
            map.setDownloaded(key, true);
            // Set directly: the file's map is not the open one, whose listeners it may still hold
            map.getItem(key).status = CacheItem.Status.DOWNLOADED;
            AudioCacheSaver.write(this, filename, map);
        } catch (Exception e) {
            result.setAction("com.nordeto.tfboysmusicalbum.AudioCacheUpdater.broadcast.ERROR");
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
