package com.nordeto.tfboysmusicalbum;

/**
 * Used when no file info is available. It shows the same dialog as the info callback, with only
 * the title and path filled.
 */
final class Audio471013$18 implements Runnable {
    final Audio471013 this$0;
    final AudioItem val$albumItem;

    Audio471013$18(Audio471013 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$albumItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio471013.access$5300(this.this$0);
        Audio471013.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$albumItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$albumItem.path;
        Audio471013.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
