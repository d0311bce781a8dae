/*
 * Shows album 471013 on the shared album screen and turns a touched track into the text of dialog
 * 2. The constructor gives AlbumActivity the album's id, the manager's prefixes and the album's
 * four arrays, and the three overrides send the load intent and the playlist through
 * Audio471013_PlaylistManager. On a tap, FetchListener passes the fetch result to readInfo, and
 * readInfo's main-thread outcome lands in TrackInfoCallback, NoInfoRunnable or InfoErrorRunnable.
 * The first two reset and refill the info fields, build infoText, drop the cached dialog 2 and
 * show it again; the last dismisses the progress dialog and shows a toast.
 */
package com.nordeto.tfboysmusicalbum;

import android.content.Intent;
import android.widget.Toast;

/**
 * Album 471013's screen: its tracks through Audio471013_PlaylistManager, a track's info through
 * FetchListener, TrackInfoCallback, NoInfoRunnable and InfoErrorRunnable (AlbumActivity does the
 * work).
 */
public class Audio471013 extends AlbumActivity {
    /**
     * Set by FetchListener.onError, and only for codes -3 and -1.
     */
    String errorMessage;
    /**
     * The last touched track's info: title and path come from the playlist item, and artist, album
     * and year come from the file's tags.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * False right after clearTrackInfo, and true once infoText has been rebuilt for the current
     * track.
     */
    boolean trackInfoReady;

    public Audio471013() {
        // The arrays go in the order files, titles, descriptions, track types, which AlbumActivity
        // reads as arrays[0] to arrays[3] for the EXPAND extras; the id also names the saved file,
        // album471013.json.
        super("471013", Audio471013_PlaylistManager.getStatusPrefix(), PLAYLIST_EXTRA,
                R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions,
                R.array.audio471013_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The manager class holds the playlist, not this activity; AlbumActivity's receiver
        // refills the track list from it after a loaded or expanded broadcast.
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // Called with a new, empty playlist when the manager reports that the file was not loaded,
        // before EXPAND is sent.
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemFetcher.ItemListener createItemListener(AudioItem track) {
        // A new listener for each tap, bound to the touched track.
        return new FetchListener(this, track);
    }

    /** Reads the tags of the track's fetched file for dialog 2. */
    static void handleFetchResult(Audio471013 audio, AudioItem item, FetchResult result) {
        // readInfo picks the no-info runnable when the result has no path and the error runnable
        // when the tags can't be read; each of the three runs on the main thread.
        audio.readInfo(result, new TrackInfoCallback(audio, item), new NoInfoRunnable(audio, item), new InfoErrorRunnable(audio));
    }

    /** Clears the last track's info. */
    static void clearTrackInfo(Audio471013 audio) {
        audio.infoTitle = audio.infoArtist = audio.infoAlbum = audio.infoYear = audio.infoComment = audio.infoPath = "";
        audio.trackInfoReady = false;
    }

    /** Puts the info fields into dialog 2's text. */
    static void bindTrackInfo(Audio471013 audio) {
        // The six fields are the format arguments for track_info_year, in this order;
        // onCreateDialog(2) puts the result in the dialog.
        audio.infoText = audio.getString(R.string.track_info_year, audio.infoTitle, audio.infoArtist, audio.infoAlbum,
                audio.infoYear, audio.infoComment, audio.infoPath);
    }

    /** Drops dialog 2, so that it shows the new text when it is shown next. */
    static void refreshTrackView(Audio471013 audio) {
        // showDialog reuses a dialog it has already made, so without this, dialog 2 would keep the
        // previous track's text.
        audio.removeDialog(2);
    }

    /**
     * Holds the activity and the touched item for the info callbacks that follow the fetch.
     */
    static final class FetchListener implements ItemFetcher.ItemListener {
        final Audio471013 activity;
        final AudioItem item;

        FetchListener(Audio471013 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public final void onResult(FetchResult result) {
            Audio471013.handleFetchResult(this.activity, this.item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 keep the message; any other code is dropped here.
            switch (code) {
                case -3:
                case -1:
                    this.activity.errorMessage = message;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Fills the info from the file's tags once readInfo has read them.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audio471013 activity;
        final AudioItem item;

        TrackInfoCallback(Audio471013 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public final void onInfo(ItemInfo fileInfo) {
            // Dismisses the progress dialog 3 that the tap showed.
            this.activity.removeDialog(3);
            Audio471013.clearTrackInfo(this.activity);
            this.activity.infoTitle = this.item.title;
            // A null info leaves artist, album and year blank, so the dialog still shows the title
            // and path.
            if (fileInfo != null) {
                this.activity.infoArtist = fileInfo.artist;
                this.activity.infoAlbum = fileInfo.album;
                this.activity.infoYear = fileInfo.year;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoYear = "";
            }
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            // infoText must be built before dialog 2 is recreated, because onCreateDialog reads it
            // when it makes the dialog.
            Audio471013.bindTrackInfo(this.activity);
            this.activity.trackInfoReady = true;
            // For example, after the first track's dialog, a second tap builds new text, and this
            // removal makes showDialog(2) create the dialog again with that text.
            Audio471013.refreshTrackView(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Runs when the fetch result has no path, so the dialog shows only the item's title and path.
     */
    static final class NoInfoRunnable implements Runnable {
        final Audio471013 activity;
        final AudioItem item;

        NoInfoRunnable(Audio471013 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Audio471013.clearTrackInfo(this.activity);
            // Removing dialog 2 before the fields are set is harmless, since the dialog is only
            // rebuilt at showDialog(2), after bindTrackInfo.
            Audio471013.refreshTrackView(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            Audio471013.bindTrackInfo(this.activity);
            this.activity.trackInfoReady = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Runs when reading the tags threw; the info fields and dialog 2 stay as they were.
     */
    static final class InfoErrorRunnable implements Runnable {
        final Audio471013 activity;

        InfoErrorRunnable(Audio471013 audio) {
            this.activity = audio;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // Dialog 3 is dismissed before the message.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
