package com.nordeto.tfboysmusicalbum;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track's file, each empty when the file has none.
 */
final class ItemInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    /** Reads the tags of the file that the retriever was given. */
    ItemInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
