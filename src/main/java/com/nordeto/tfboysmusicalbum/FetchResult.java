package com.nordeto.tfboysmusicalbum;

/**
 * What ItemFetcher answers for one track: the path of its file in the audio cache, or null when
 * the fetch failed.
 */
final class FetchResult {
    final String path;

    FetchResult(String path) {
        this.path = path;
    }
}
