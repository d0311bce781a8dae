package com.nordeto.tfboysmusicalbum;

/**
 * Passes fetch results for one album item to the activity.
 */
final class Audio472452$16 implements ItemFetcher.ItemListener {
    final Audio472452 this$0;
    final AudioItem val$albumItem;

    Audio472452$16(Audio472452 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$albumItem = audioItem;
    }

    @Override
    public final void onResult(FetchResult result) {
        Audio472452.access$3300(this.this$0, this.val$albumItem, result);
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
