package com.nordeto.tfboysmusicalbum;

import android.content.Intent;

/**
 * Album 472457's screen: its tracks through Audio472457_PlaylistManager, a track's info through
 * ItemListenerImpl, InfoCallbackImpl, ShowDetailsRunnable and ErrorToastRunnable (AlbumActivity
 * does the work).
 */
public class Audio472457 extends AlbumActivity {
    String failedFileName;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsPath;
    boolean detailsShown;

    public Audio472457() {
        super("472457", Audio472457_PlaylistManager.getActionPrefix(), PLAYLIST_EXTRA,
                R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions,
                R.array.audio472457_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemFetcher.ItemListener createItemListener(AudioItem track) {
        return new ItemListenerImpl(this, track);
    }

    /** Reads the tags of the track's fetched file for dialog 2. */
    void onItemFetched(AudioItem item, FetchResult result) {
        readInfo(result, new InfoCallbackImpl(this, item), new ShowDetailsRunnable(this, item), new ErrorToastRunnable(this));
    }

    /** Clears the last track's details. */
    void clearDetails() {
        detailsTitle = detailsArtist = detailsAlbum = detailsGenre = detailsComment = detailsPath = "";
        detailsShown = false;
    }

    /** Puts the details into dialog 2's text. */
    void updateDetails() {
        infoText = getString(R.string.track_info_genre, detailsTitle, detailsArtist, detailsAlbum, detailsGenre,
                detailsComment, detailsPath);
    }

    /** Drops dialog 2, so that it shows the new text when it is shown next. */
    void refreshViews() {
        removeDialog(2);
    }
}
