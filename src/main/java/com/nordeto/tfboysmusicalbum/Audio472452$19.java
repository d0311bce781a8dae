package com.nordeto.tfboysmusicalbum;

import android.widget.Toast;

final class Audio472452$19 implements Runnable {
    final Audio472452 this$0;

    Audio472452$19(Audio472452 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is dismissed before the message. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
