/*
 * Callback that, once an item's info arrives, fills the owner's details fields from that info and
 * from the item itself, refreshes the owner's views and then opens dialog 2.
 */
package com.nordeto.tfboysmusicalbum;

/**
 * This class shows the details dialog of an {@link AudioItem} once the
 *  information about it has been retrieved.
**/
final class InfoCallbackImpl implements InfoCallback {
    private final Audio472457 owner;
    private final AudioItem item;
    
    InfoCallbackImpl(final Audio472457 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onInfo(final ItemInfo info) {
        // Dialog 3 is removed and the old details cleared before any field is refilled, so values
        // from a previous item never carry over.
        this.owner.removeDialog(3);
        this.owner.clearDetails();
        this.owner.detailsTitle = this.item.title;
        // A null info still yields a dialog, with artist, album and genre as empty strings rather
        // than null.
        if (info != null) {
            this.owner.detailsArtist = info.artist;
            this.owner.detailsAlbum = info.album;
            this.owner.detailsGenre = info.genre;
        } else {
            this.owner.detailsArtist = "";
            this.owner.detailsAlbum = "";
            this.owner.detailsGenre = "";
        }
        this.owner.detailsComment = "";
        this.owner.detailsPath = this.item.path;
        this.owner.updateDetails();
        this.owner.detailsShown = true;
        this.owner.refreshViews();
        this.owner.showDialog(2);
    }
}
