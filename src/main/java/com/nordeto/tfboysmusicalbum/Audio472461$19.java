package com.nordeto.tfboysmusicalbum;

import android.widget.Toast;

final class Audio472461$19 implements Runnable {
    final Audio472461 audio;

    Audio472461$19(final Audio472461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
