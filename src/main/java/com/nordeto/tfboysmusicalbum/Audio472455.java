package com.nordeto.tfboysmusicalbum;

import android.content.Intent;

/**
 * Album 472455's screen: its tracks through Audio472455_PlaylistManager, a track's info through
 * AudioItemListener, ResultCallback, TrackInfoRunnable and TrackInfoErrorRunnable (AlbumActivity
 * does the work).
 */
public class Audio472455 extends AlbumActivity {
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    boolean showingInfoDialog;

    public Audio472455() {
        super("472455", Audio472455_PlaylistManager.getPrefix(), PLAYLIST_EXTRA,
                R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions,
                R.array.audio472455_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472455_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    ItemFetcher.ItemListener createItemListener(AudioItem track) {
        return new AudioItemListener(this, track);
    }

    /** Reads the tags of the track's fetched file for dialog 2. */
    static void handleFetchResult(Audio472455 audio, AudioItem item, FetchResult result) {
        audio.readInfo(result, new ResultCallback(audio, item), new TrackInfoRunnable(audio, item),
                new TrackInfoErrorRunnable(audio));
    }

    /** Clears the last track's info. */
    static void clearInfoRequest(Audio472455 audio) {
        audio.trackTitle = audio.trackArtist = audio.trackAlbum = audio.trackGenre = audio.trackComment = "";
        audio.trackLocation = "";
        audio.showingInfoDialog = false;
    }

    /** Puts the info fields into dialog 2's text. */
    static void updateTrackInfo(Audio472455 audio) {
        audio.infoText = audio.getString(R.string.track_info_genre, audio.trackTitle, audio.trackArtist,
                audio.trackAlbum, audio.trackGenre, audio.trackComment, audio.trackLocation);
    }

    /** Drops dialog 2, so that it shows the new text when it is shown next. */
    static void prepareInfoDialog(Audio472455 audio) {
        audio.removeDialog(2);
    }
}
