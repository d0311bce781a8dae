package com.nordeto.tfboysmusicalbum;

final class Audio472459$16 implements ItemFetcher.ItemListener {

    final AudioItem item;
    final Audio472459 this$0;

    @Override
    public final void onResult(FetchResult fetchresult){
        Audio472459.access$3300(this$0, item, fetchresult);
    }

    @Override
    public final void onError(String s, int i){
        // Only status codes -3 and -1 are kept as the message. Other codes are ignored.
        if(i == -3 || i == -1){
            this$0.statusMessage = s;
        }
    }

    Audio472459$16(Audio472459 audio472459, AudioItem audioitem){
        this$0 = audio472459;
        item = audioitem;
    }
}
