package com.nordeto.tfboysmusicalbum;

/**
 * Passes fetch results for one album item to the activity.
 */
final class Audio471013$16 implements ItemFetcher.ItemListener {
    final Audio471013 this$0;
    final AudioItem val$albumItem;

    Audio471013$16(Audio471013 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$albumItem = audioItem;
    }

    @Override
    public final void onResult(FetchResult result) {
        Audio471013.access$3300(this.this$0, this.val$albumItem, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in errorMessage; any other code is dropped
        // without effect.
        switch (code) {
            case -3:
            case -1:
                this.this$0.errorMessage = message;
                return;
            default:
                return;
        }
    }
}
