/*
 * Shows dialog 2 with only the item's title and path, blanking artist, album, genre and comment,
 * after closing dialog 3 and clearing the info request.
 */
package com.nordeto.tfboysmusicalbum;

final class TrackInfoRunnable implements Runnable {
    final Audio472455 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio472455 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio472455.clearInfoRequest(this.activity);
        // Unlike ResultCallback, prepareInfoDialog runs here before the track fields are filled.
        Audio472455.prepareInfoDialog(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackLocation = this.item.path;
        Audio472455.updateTrackInfo(this.activity);
        this.activity.showingInfoDialog = true;
        this.activity.showDialog(2);
    }
}
