package com.nordeto.tfboysmusicalbum;

final class Audio472461$17 implements InfoCallback {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461$17(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(ItemInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the fields filled in below.
        audio.removeDialog(3);
        Audio472461.clearTrackInfo(audio);
        audio.title = item.title;
        // A null info yields empty strings, so bindTrackInfo here never receives null artist,
        // album or genre.
        if (info != null) {
            audio.artist = info.artist;
            audio.album = info.album;
            audio.genre = info.genre;
        } else {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }
        audio.extra = "";
        audio.path = item.path;
        Audio472461.bindTrackInfo(audio);
        // Set only after binding, just before the view refresh and dialog.
        audio.hasInfo = true;
        Audio472461.refreshTrackView(audio);
        audio.showDialog(2);
    }
}
