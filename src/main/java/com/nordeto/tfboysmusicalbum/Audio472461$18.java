package com.nordeto.tfboysmusicalbum;

/**
 * Fallback that shows the item without fetched info.
 */
final class Audio472461$18 implements Runnable {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461$18(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio472461.clearTrackInfo(audio);
        // Here the view is refreshed before the fields are reset, unlike the info callback.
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
