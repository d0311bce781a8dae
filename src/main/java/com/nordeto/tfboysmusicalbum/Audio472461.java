/*
 * Shows album 472461 on the shared album screen and turns a touched track into the text of dialog
 * 2. The constructor gives AlbumActivity the album's id, the value of getPrefsName as the prefix
 * of actions and broadcasts, and the album's four arrays. On a tap, FetchListener passes the fetch
 * result to readInfo, whose main-thread outcome lands in TrackInfoCallback, NoInfoRunnable or
 * InfoErrorRunnable. The first two refill the fields, build infoText, drop the cached dialog 2 and
 * show it again; the last dismisses the progress dialog and shows a toast.
 */
package com.nordeto.tfboysmusicalbum;

import android.content.Intent;
import android.widget.Toast;

/**
 * Album 472461's screen: its tracks through Audio472461_PlaylistManager, whose actions and extras
 * are named under com.example.tfboysmusicalbum; a track's info through FetchListener,
 * TrackInfoCallback, NoInfoRunnable and InfoErrorRunnable (AlbumActivity does the work).
 */
public class Audio472461 extends AlbumActivity {
    /**
     * Set by FetchListener.onError, and only for codes -3 and -1.
     */
    String errorText;
    /**
     * The last touched track's info: title and path come from the playlist item, artist, album and
     * genre from the tags, and extra fills the fifth format slot and is always left blank.
     */
    String title;
    String artist;
    String album;
    String genre;
    String extra;
    String path;
    /**
     * False right after clearTrackInfo, and true once infoText has been rebuilt.
     */
    boolean hasInfo;

    public Audio472461() {
        // The arrays go in the order files, titles, descriptions, track types, which AlbumActivity
        // reads as arrays[0] to arrays[3] for the EXPAND extras; the id also names
        // album472461.json.
        super("472461", Audio472461_PlaylistManager.getPrefsName(),
                "com.example.tfboysmusicalbum.PlaylistManager.extra.",
                R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions,
                R.array.audio472461_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The manager class holds the playlist; AlbumActivity's receiver refills the track list
        // from it after a loaded or expanded broadcast.
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // Called with a new, empty playlist when the file was not loaded, before EXPAND is sent.
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemFetcher.ItemListener createItemListener(AudioItem track) {
        // A new listener for each tap, bound to the touched track.
        return new FetchListener(this, track);
    }

    /** Reads the tags of the track's fetched file for dialog 2. */
    static void handleFetchResult(Audio472461 audio, AudioItem item, FetchResult result) {
        // readInfo picks the no-info runnable when the result has no path and the error runnable
        // when the tags can't be read; each runs on the main thread.
        audio.readInfo(result, new TrackInfoCallback(audio, item), new NoInfoRunnable(audio, item), new InfoErrorRunnable(audio));
    }

    /** Clears the last track's info. */
    static void clearTrackInfo(Audio472461 audio) {
        audio.title = audio.artist = audio.album = audio.genre = audio.extra = audio.path = "";
        audio.hasInfo = false;
    }

    /** Puts the info fields into dialog 2's text. */
    static void bindTrackInfo(Audio472461 audio) {
        // The six fields are the format arguments for track_info_genre, in this order;
        // onCreateDialog(2) shows the result.
        audio.infoText = audio.getString(R.string.track_info_genre, audio.title, audio.artist, audio.album, audio.genre,
                audio.extra, audio.path);
    }

    /** Drops dialog 2, so that it shows the new text when it is shown next. */
    static void refreshTrackView(Audio472461 audio) {
        // showDialog reuses a dialog it has already made, so without this, dialog 2 would keep the
        // previous track's text.
        audio.removeDialog(2);
    }

    static final class FetchListener implements ItemFetcher.ItemListener {
        final Audio472461 audio;
        final AudioItem item;

        FetchListener(final Audio472461 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onError(String message, int code) {
            // Any other code leaves errorText unchanged.
            if (code == -3 || code == -1) {
                audio.errorText = message;
            }
        }

        @Override
        public final void onResult(FetchResult result) {
            Audio472461.handleFetchResult(audio, item, result);
        }
    }

    /**
     * Fills the info from the file's tags once readInfo has read them.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audio472461 audio;
        final AudioItem item;

        TrackInfoCallback(final Audio472461 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onInfo(ItemInfo info) {
            // Dismisses the progress dialog 3 that the tap showed.
            audio.removeDialog(3);
            Audio472461.clearTrackInfo(audio);
            audio.title = item.title;
            // A null info leaves artist, album and genre blank, so the dialog still shows the
            // title and path.
            if (info != null) {
                audio.artist = info.artist;
                audio.album = info.album;
                audio.genre = info.genre;
            } else {
                audio.artist = "";
                audio.album = "";
                audio.genre = "";
            }
            audio.extra = "";
            audio.path = item.path;
            // infoText must be built before dialog 2 is recreated, because onCreateDialog reads
            // it.
            Audio472461.bindTrackInfo(audio);
            audio.hasInfo = true;
            // For example, after the first track's dialog, a second tap builds new text, and this
            // removal makes showDialog(2) create the dialog again with that text.
            Audio472461.refreshTrackView(audio);
            audio.showDialog(2);
        }
    }

    /**
     * Runs when the fetch result has no path, so only the item's title and path are shown.
     */
    static final class NoInfoRunnable implements Runnable {
        final Audio472461 audio;
        final AudioItem item;

        NoInfoRunnable(final Audio472461 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio472461.clearTrackInfo(audio);
            // Removing dialog 2 early is harmless, since it is only rebuilt at showDialog(2),
            // after bindTrackInfo.
            Audio472461.refreshTrackView(audio);
            audio.title = item.title;
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
            audio.extra = "";
            audio.path = item.path;
            Audio472461.bindTrackInfo(audio);
            audio.hasInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Runs when reading the tags threw; the info fields and dialog 2 stay as they were.
     */
    static final class InfoErrorRunnable implements Runnable {
        final Audio472461 audio;

        InfoErrorRunnable(final Audio472461 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            // The toast comes after dialog 3 is dismissed, so the progress dialog does not stay up
            // behind it.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
