package com.nordeto.tfboysmusicalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.net.URI;

/**
 * Fetches a track's file into the audio cache: sends AudioCacheService its DOWNLOAD command for
 * the track's URL (its path resolved against the audio_base_url setting) and answers the listener
 * once the cache reports on that URL.
 */
final class ItemFetcher {
    private static final String BROADCAST = "com.nordeto.tfboysmusicalbum.AudioCache.broadcast.";
    private static final String EXTRA = "com.nordeto.tfboysmusicalbum.extra.";

    /** Told the fetched file's result; an error comes first, then a result that holds no file. */
    interface ItemListener {
        void onResult(FetchResult result);

        void onError(String message, int code);
    }

    private ItemFetcher() {
    }

    static void fetch(Context context, AudioItem item, final ItemListener listener) {
        final String url = URI.create(context.getString(R.string.audio_base_url)).resolve(item.path).toString();
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if ((BROADCAST + "ERROR").equals(intent.getAction())) {
                    // An error names the URL it is about as its FILE
                    if (!url.equals(intent.getStringExtra(EXTRA + "FILE"))) return;
                    broadcasts.unregisterReceiver(this);
                    listener.onError(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -1);
                    listener.onResult(new FetchResult(null));
                } else if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    broadcasts.unregisterReceiver(this);
                    listener.onResult(new FetchResult(intent.getStringExtra(EXTRA + "TO_PATH")));
                }
            }
        }, filter);
        context.startService(new Intent("com.nordeto.tfboysmusicalbum.AudioCache.action.DOWNLOAD", null, context,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
    }
}
