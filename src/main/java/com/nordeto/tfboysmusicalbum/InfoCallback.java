package com.nordeto.tfboysmusicalbum;

/**
 * Takes a track's info once an album screen has read it from the track's file.
 */
interface InfoCallback {
    void onInfo(ItemInfo info);
}
