package com.nordeto.tfboysmusicalbum;

import android.widget.Toast;

/**
 * This class shows a toast message if an error occurs while attempting
 *  to get track information.
**/
final class ErrorToastRunnable implements Runnable {
    private final Audio472457 owner;
    
    ErrorToastRunnable(final Audio472457 handle) {
        this.owner = handle;
    }
    
    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
