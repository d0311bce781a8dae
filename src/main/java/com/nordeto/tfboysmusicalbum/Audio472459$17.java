package com.nordeto.tfboysmusicalbum;

final class Audio472459$17 implements InfoCallback {

    final AudioItem item;
    final Audio472459 this$0;

    @Override
    public final void onInfo(ItemInfo iteminfo){
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio472459.access$5300(this$0);
        this$0.infoTitle = item.title;
        // A null info still opens the dialog, with empty artist, album and genre, so no values
        // from an earlier track remain.
        if(iteminfo != null){
            this$0.infoArtist = iteminfo.artist;
            this$0.infoAlbum = iteminfo.album;
            this$0.infoGenre = iteminfo.genre;
        } else{
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audio472459.access$5100(this$0);
        this$0.infoRequested = true;
        Audio472459.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio472459$17(Audio472459 audio472459, AudioItem audioitem){
        this$0 = audio472459;
        item = audioitem;
    }
}
