package com.nordeto.tfboysmusicalbum;

/**
 * This class shows the details dialog of an {@link AudioItem} when no
 *  further information about it is available.
**/
final class ShowDetailsRunnable implements Runnable {
    private final Audio472457 owner;
    private final AudioItem item;
    
    ShowDetailsRunnable(final Audio472457 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void run() {
        this.owner.removeDialog(3);
        this.owner.clearDetails();
        this.owner.refreshViews();
        this.owner.detailsTitle = this.item.title;
        this.owner.detailsArtist = "";
        this.owner.detailsAlbum = "";
        this.owner.detailsGenre = "";
        this.owner.detailsComment = "";
        this.owner.detailsPath = this.item.path;
        this.owner.updateDetails();
        this.owner.detailsShown = true;
        this.owner.showDialog(2);
    }
}
