/*
 * Once item info arrives, closes dialog 3 and clears the pending info request. It fills the
 * activity's track fields from the item and the info, using empty strings when the info is null,
 * then updates, prepares and shows dialog 2.
 */
package com.nordeto.tfboysmusicalbum;

final class ResultCallback implements InfoCallback {
    final Audio472455 activity;
    final AudioItem item;

    ResultCallback(Audio472455 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(ItemInfo itemInfo) {
        this.activity.removeDialog(3);
        Audio472455.clearInfoRequest(this.activity);
        this.activity.trackTitle = this.item.title;
        if (itemInfo != null) {
            this.activity.trackArtist = itemInfo.artist;
            this.activity.trackAlbum = itemInfo.album;
            this.activity.trackGenre = itemInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment field is blanked in both branches.
        this.activity.trackComment = "";
        this.activity.trackLocation = this.item.path;
        Audio472455.updateTrackInfo(this.activity);
        this.activity.showingInfoDialog = true;
        Audio472455.prepareInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
