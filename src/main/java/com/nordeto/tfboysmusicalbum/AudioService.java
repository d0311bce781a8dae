package com.nordeto.tfboysmusicalbum;

/**
 * Holds the playlist that playback works on. The playlist managers report to it when they load a
 * playlist and when an expansion builds one.
 */
public final class AudioService {
    private static Playlist playlist;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
