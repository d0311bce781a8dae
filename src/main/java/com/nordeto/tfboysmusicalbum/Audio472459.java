package com.nordeto.tfboysmusicalbum;

import android.content.Intent;

/**
 * Album 472459's screen: its tracks through Audio472459_PlaylistManager, a track's info through
 * Audio472459$16 to $19 (AlbumActivity does the work).
 */
public class Audio472459 extends AlbumActivity {
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoRequested;

    public Audio472459() {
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
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemFetcher.ItemListener createItemListener(AudioItem track) {
        return new Audio472459$16(this, track);
    }

    /** Reads the tags of the track's fetched file for dialog 2. */
    static void access$3300(Audio472459 audio, AudioItem item, FetchResult result) {
        audio.readInfo(result, new Audio472459$17(audio, item), new Audio472459$18(audio, item), new Audio472459$19(audio));
    }

    /** Clears the last track's info. */
    static void access$5300(Audio472459 audio) {
        audio.infoTitle = audio.infoArtist = audio.infoAlbum = audio.infoGenre = audio.infoComment = audio.infoPath = "";
        audio.infoRequested = false;
    }

    /** Puts the info fields into dialog 2's text. */
    static void access$5100(Audio472459 audio) {
        audio.infoText = audio.getString(R.string.track_info_genre, audio.infoTitle, audio.infoArtist, audio.infoAlbum,
                audio.infoGenre, audio.infoComment, audio.infoPath);
    }

    /** Drops dialog 2, so that it shows the new text when it is shown next. */
    static void access$5500(Audio472459 audio) {
        audio.removeDialog(2);
    }
}
