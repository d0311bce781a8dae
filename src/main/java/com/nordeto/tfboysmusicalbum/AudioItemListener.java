/*
 * Forwards fetch results to Audio472455.handleFetchResult for the item it was built with, and
 * keeps an error message only for codes -3 and -1.
 */
package com.nordeto.tfboysmusicalbum;

final class AudioItemListener implements ItemFetcher.ItemListener {
    final Audio472455 activity;
    final AudioItem item;

    AudioItemListener(Audio472455 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult fetchResult) {
        Audio472455.handleFetchResult(this.activity, this.item, fetchResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Any other code leaves lastErrorMessage unchanged.
        if (code == -3) {
            this.activity.lastErrorMessage = message;
        } else if (code == -1) {
            this.activity.lastErrorMessage = message;
        }
    }
}
