/*
 * Shows album 472459 on the shared album screen and turns a touched track into the text of dialog
 * 2, with a genre in place of a year. The constructor gives AlbumActivity the album's id, the
 * manager's prefixes and the album's four arrays, and the overrides send the load intent and the
 * playlist through Audio472459_PlaylistManager. On a tap, FetchListener passes the fetch result to
 * readInfo, whose main-thread outcome lands in TrackInfoCallback, NoInfoRunnable or
 * InfoErrorRunnable. The first two refill the info fields, build infoText, drop the cached dialog
 * 2 and show it again; the last dismisses the progress dialog and shows a toast.
 */
package com.nordeto.tfboysmusicalbum;

import android.content.Intent;
import android.widget.Toast;

/**
 * Album 472459's screen: its tracks through Audio472459_PlaylistManager, a track's info through
 * FetchListener, TrackInfoCallback, NoInfoRunnable and InfoErrorRunnable (AlbumActivity does the
 * work).
 */
public class Audio472459 extends AlbumActivity {
    /**
     * Set by FetchListener.onError, and only for codes -3 and -1.
     */
    String statusMessage;
    /**
     * The last touched track's info: title and path come from the playlist item, and artist, album
     * and genre come from the file's tags.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * False right after clearTrackInfo, and true once infoText has been rebuilt.
     */
    boolean infoRequested;

    public Audio472459() {
        // The arrays go in the order files, titles, descriptions, track types, which AlbumActivity
        // reads as arrays[0] to arrays[3] for the EXPAND extras; the id also names
        // album472459.json.
        super("472459", Audio472459_PlaylistManager.getActionPrefix(), PLAYLIST_EXTRA,
                R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions,
                R.array.audio472459_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The manager class holds the playlist; AlbumActivity's receiver refills the track list
        // from it after a loaded or expanded broadcast.
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // Called with a new, empty playlist when the file was not loaded, before EXPAND is sent.
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemFetcher.ItemListener createItemListener(AudioItem track) {
        // A new listener for each tap, bound to the touched track.
        return new FetchListener(this, track);
    }

    /** Reads the tags of the track's fetched file for dialog 2. */
    static void handleFetchResult(Audio472459 audio, AudioItem item, FetchResult result) {
        // readInfo picks the no-info runnable when the result has no path and the error runnable
        // when the tags can't be read; each runs on the main thread.
        audio.readInfo(result, new TrackInfoCallback(audio, item), new NoInfoRunnable(audio, item), new InfoErrorRunnable(audio));
    }

    /** Clears the last track's info. */
    static void clearTrackInfo(Audio472459 audio) {
        audio.infoTitle = audio.infoArtist = audio.infoAlbum = audio.infoGenre = audio.infoComment = audio.infoPath = "";
        audio.infoRequested = false;
    }

    /** Puts the info fields into dialog 2's text. */
    static void bindTrackInfo(Audio472459 audio) {
        // The six fields are the format arguments for track_info_genre, in this order;
        // onCreateDialog(2) shows the result.
        audio.infoText = audio.getString(R.string.track_info_genre, audio.infoTitle, audio.infoArtist, audio.infoAlbum,
                audio.infoGenre, audio.infoComment, audio.infoPath);
    }

    /** Drops dialog 2, so that it shows the new text when it is shown next. */
    static void refreshTrackView(Audio472459 audio) {
        // showDialog reuses a dialog it has already made, so without this, dialog 2 would keep the
        // previous track's text.
        audio.removeDialog(2);
    }

    /**
     * Holds the touched item and the activity for the info callbacks that follow the fetch.
     */
    static final class FetchListener implements ItemFetcher.ItemListener {

        final AudioItem item;
        final Audio472459 activity;

        @Override
        public final void onResult(FetchResult result){
            Audio472459.handleFetchResult(activity, item, result);
        }

        @Override
        public final void onError(String message, int code){
            // Any other code leaves statusMessage unchanged.
            if(code == -3 || code == -1){
                activity.statusMessage = message;
            }
        }

        FetchListener(Audio472459 audio, AudioItem audioItem){
            activity = audio;
            item = audioItem;
        }
    }

    /**
     * Fills the info from the file's tags once readInfo has read them.
     */
    static final class TrackInfoCallback implements InfoCallback {

        final AudioItem item;
        final Audio472459 activity;

        @Override
        public final void onInfo(ItemInfo info){
            // Dismisses the progress dialog 3 that the tap showed.
            activity.removeDialog(3);
            Audio472459.clearTrackInfo(activity);
            activity.infoTitle = item.title;
            // A null info leaves artist, album and genre blank, so the dialog still shows the
            // title and path.
            if(info != null){
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoGenre = info.genre;
            } else{
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            activity.infoPath = item.path;
            // infoText must be built before dialog 2 is recreated, because onCreateDialog reads
            // it.
            Audio472459.bindTrackInfo(activity);
            activity.infoRequested = true;
            // For example, after the first track's dialog, a second tap builds new text, and this
            // removal makes showDialog(2) create the dialog again with that text.
            Audio472459.refreshTrackView(activity);
            activity.showDialog(2);
        }

        TrackInfoCallback(Audio472459 audio, AudioItem audioItem){
            activity = audio;
            item = audioItem;
        }
    }

    /**
     * Runs when the fetch result has no path, so only the item's title and path are shown.
     */
    static final class NoInfoRunnable implements Runnable {

        final AudioItem item;
        final Audio472459 activity;

        @Override
        public final void run(){
            activity.removeDialog(3);
            Audio472459.clearTrackInfo(activity);
            // Removing dialog 2 early is harmless, since it is only rebuilt at showDialog(2),
            // after bindTrackInfo.
            Audio472459.refreshTrackView(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoPath = item.path;
            Audio472459.bindTrackInfo(activity);
            activity.infoRequested = true;
            activity.showDialog(2);
        }

        NoInfoRunnable(Audio472459 audio, AudioItem audioItem){
            activity = audio;
            item = audioItem;
        }
    }

    /**
     * Runs when reading the tags threw; the info fields and dialog 2 stay as they were.
     */
    static final class InfoErrorRunnable implements Runnable {

        final Audio472459 activity;

        @Override
        public final void run(){
            activity.removeDialog(3);
            // Dialog 3 is dismissed first.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        InfoErrorRunnable(Audio472459 audio){
            activity = audio;
        }
    }
}
