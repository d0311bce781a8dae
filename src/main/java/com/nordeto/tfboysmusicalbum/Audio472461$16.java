package com.nordeto.tfboysmusicalbum;

/**
 * Listener for fetching one item on behalf of the activity.
 */
final class Audio472461$16 implements ItemFetcher.ItemListener {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461$16(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; other codes are ignored.
        if (code == -3 || code == -1) {
            audio.errorText = message;
        }
    }

    @Override
    public final void onResult(FetchResult result) {
        Audio472461.handleFetchResult(audio, item, result);
    }
}
