package com.nordeto.tfboysmusicalbum;

import android.content.Intent;

/**
 * Album 471013's screen: its tracks through Audio471013_PlaylistManager, a track's info through
 * Audio471013$16 to $19 (AlbumActivity does the work).
 */
public class Audio471013 extends AlbumActivity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean trackInfoReady;

    public Audio471013() {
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
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemFetcher.ItemListener createItemListener(AudioItem track) {
        return new Audio471013$16(this, track);
    }

    /** Reads the tags of the track's fetched file for dialog 2. */
    static void access$3300(Audio471013 audio, AudioItem item, FetchResult result) {
        audio.readInfo(result, new Audio471013$17(audio, item), new Audio471013$18(audio, item), new Audio471013$19(audio));
    }

    /** Clears the last track's info. */
    static void access$5300(Audio471013 audio) {
        audio.infoTitle = audio.infoArtist = audio.infoAlbum = audio.infoYear = audio.infoComment = audio.infoPath = "";
        audio.trackInfoReady = false;
    }

    /** Puts the info fields into dialog 2's text. */
    static void access$5100(Audio471013 audio) {
        audio.infoText = audio.getString(R.string.track_info_year, audio.infoTitle, audio.infoArtist, audio.infoAlbum,
                audio.infoYear, audio.infoComment, audio.infoPath);
    }

    /** Drops dialog 2, so that it shows the new text when it is shown next. */
    static void access$5500(Audio471013 audio) {
        audio.removeDialog(2);
    }
}
