package com.nordeto.tfboysmusicalbum;

import android.widget.Toast;

final class Audio472459$19 implements Runnable {

    final Audio472459 this$0;

    @Override
    public final void run(){
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio472459$19(Audio472459 audio472459){
        this$0 = audio472459;
    }
}
