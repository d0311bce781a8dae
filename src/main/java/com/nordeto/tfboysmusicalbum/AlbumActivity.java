package com.nordeto.tfboysmusicalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What every album screen shares: the album's cover above its tracks, which come through the
 * album's playlist manager, loaded from the saved playlist file or else expanded from the album's
 * arrays and saved; and a touched track's info, shown in dialog 2 once its file is fetched into
 * the audio cache and its tags are read. Each AudioNNNNNN names its manager's members, its album's
 * arrays and its callbacks, and keeps the fields that dialog 2 shows.
 */
abstract class AlbumActivity extends Activity {
    /** The extras' prefix of most playlist managers. */
    static final String PLAYLIST_EXTRA = "com.nordeto.tfboysmusicalbum.PlaylistManager.extra.";

    private final String albumId;
    private final String filename;
    private final String prefix;
    private final String extra;
    private final int[] arrays;
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> titles;
    /** Dialog 2's text, which the screen's helper builds from its fields. */
    String infoText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                setCurrentPlaylist(new Playlist(albumId, getTitle().toString()));
                // Sent to the same manager as the load, with the same FILENAME extra
                startService(createLoadIntent(filename).setAction(prefix + "action.EXPAND")
                        .putExtra(extra + "FILES_RES_ID", arrays[0]).putExtra(extra + "TITLES_RES_ID", arrays[1])
                        .putExtra(extra + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(extra + "TRACK_TYPES_RES_ID", arrays[3])
                        .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
            } else {
                tracks.clear();
                titles.clear();
                for (AudioItem track : getCurrentPlaylist().tracks) {
                    tracks.add(track);
                    titles.add(track.title);
                }
            }
        }
    };

    /**
     * @param prefix the manager's prefix of its actions and broadcasts
     * @param extra  the manager's prefix of its extras
     * @param arrays the album's files, titles, descriptions and track types
     */
    AlbumActivity(String albumId, String prefix, String extra, int... arrays) {
        this.albumId = albumId;
        this.filename = "album" + albumId + ".json";
        this.prefix = prefix;
        this.extra = extra;
        this.arrays = arrays;
    }

    /** The manager's createLoadIntent. */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The screen's listener of the track's fetch. */
    abstract ItemFetcher.ItemListener createItemListener(AudioItem track);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(titles);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDialog(3);
                ItemFetcher.fetch(AlbumActivity.this, tracks.get(position), createItemListener(tracks.get(position)));
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(filename));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Reads the tags of the fetched file off the main thread, then on the main thread gives them
     * to the callback, or runs noInfo when the fetch brought no file, or error when the file's
     * tags can't be read.
     */
    final void readInfo(final FetchResult result, final InfoCallback callback, Runnable noInfo, final Runnable error) {
        if (result.path == null) {
            runOnUiThread(noInfo);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(result.path);
                    final ItemInfo info = new ItemInfo(retriever);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(error);
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        // Nothing is held after a failed release
                    }
                }
            }
        }, "AlbumActivity.readInfo").start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }
}
