package com.nordeto.tfboysmusicalbum;

final class Audio472459$18 implements Runnable {

    final AudioItem item;
    final Audio472459 this$0;

    @Override
    public final void run(){
        this$0.removeDialog(3);
        Audio472459.access$5300(this$0);
        Audio472459.access$5500(this$0);
        // Without track info, only title and path come from the item. Every other field is blanked
        // before dialog 2 opens.
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audio472459.access$5100(this$0);
        this$0.infoRequested = true;
        this$0.showDialog(2);
    }

    Audio472459$18(Audio472459 audio472459, AudioItem audioitem){
        this$0 = audio472459;
        item = audioitem;
    }
}
