package com.nordeto.tfboysmusicalbum;

import android.content.Intent;

/**
 * Album 472461's screen: its tracks through Audio472461_PlaylistManager, whose actions and extras
 * are named under com.example.tfboysmusicalbum; a track's info through Audio472461$16 to $19
 * (AlbumActivity does the work).
 */
public class Audio472461 extends AlbumActivity {
    String errorText;
    String title;
    String artist;
    String album;
    String genre;
    String extra;
    String path;
    boolean hasInfo;

    public Audio472461() {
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
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemFetcher.ItemListener createItemListener(AudioItem track) {
        return new Audio472461$16(this, track);
    }

    /** Reads the tags of the track's fetched file for dialog 2. */
    static void handleFetchResult(Audio472461 audio, AudioItem item, FetchResult result) {
        audio.readInfo(result, new Audio472461$17(audio, item), new Audio472461$18(audio, item), new Audio472461$19(audio));
    }

    /** Clears the last track's info. */
    static void clearTrackInfo(Audio472461 audio) {
        audio.title = audio.artist = audio.album = audio.genre = audio.extra = audio.path = "";
        audio.hasInfo = false;
    }

    /** Puts the info fields into dialog 2's text. */
    static void bindTrackInfo(Audio472461 audio) {
        audio.infoText = audio.getString(R.string.track_info_genre, audio.title, audio.artist, audio.album, audio.genre,
                audio.extra, audio.path);
    }

    /** Drops dialog 2, so that it shows the new text when it is shown next. */
    static void refreshTrackView(Audio472461 audio) {
        audio.removeDialog(2);
    }
}
