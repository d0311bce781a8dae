package com.nordeto.tfboysmusicalbum;

import android.content.Intent;

/**
 * Album 472452's screen: its tracks through Audio472452_PlaylistManager, a track's info through
 * Audio472452$16 to $19 (AlbumActivity does the work).
 */
public class Audio472452 extends AlbumActivity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean trackInfoReady;

    public Audio472452() {
        super("472452", Audio472452_PlaylistManager.getActionPrefix(), PLAYLIST_EXTRA,
                R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions,
                R.array.audio472452_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472452_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    ItemFetcher.ItemListener createItemListener(AudioItem track) {
        return new Audio472452$16(this, track);
    }

    /** Reads the tags of the track's fetched file for dialog 2. */
    static void access$3300(Audio472452 audio, AudioItem item, FetchResult result) {
        audio.readInfo(result, new Audio472452$17(audio, item), new Audio472452$18(audio, item), new Audio472452$19(audio));
    }

    /** Clears the last track's info. */
    static void access$5300(Audio472452 audio) {
        audio.infoTitle = audio.infoArtist = audio.infoAlbum = audio.infoYear = audio.infoComment = audio.infoPath = "";
        audio.trackInfoReady = false;
    }

    /** Puts the info fields into dialog 2's text. */
    static void access$5100(Audio472452 audio) {
        audio.infoText = audio.getString(R.string.track_info_year, audio.infoTitle, audio.infoArtist, audio.infoAlbum,
                audio.infoYear, audio.infoComment, audio.infoPath);
    }

    /** Drops dialog 2, so that it shows the new text when it is shown next. */
    static void access$5500(Audio472452 audio) {
        audio.removeDialog(2);
    }
}
