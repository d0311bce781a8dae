package com.nordeto.tfboysmusicalbum;

final class Audio471013$17 implements InfoCallback {
    final Audio471013 this$0;
    final AudioItem val$albumItem;

    Audio471013$17(Audio471013 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$albumItem = audioItem;
    }

    @Override
    public final void onInfo(ItemInfo fileInfo) {
        this.this$0.removeDialog(3);
        Audio471013.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$albumItem.title;
        if (fileInfo != null) {
            this.this$0.infoArtist = fileInfo.artist;
            this.this$0.infoAlbum = fileInfo.album;
            this.this$0.infoYear = fileInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$albumItem.path;
        Audio471013.access$5100(this.this$0);
        // The flag is raised only after every info field is assigned, and before the dialog is
        // shown.
        this.this$0.trackInfoReady = true;
        Audio471013.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
