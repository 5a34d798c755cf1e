package com.rentevex.acc;

/**
 * Receives the tags of a track, or null when they could not be read.
 */
interface TrackTagsCallback {
    void onResult(TrackTags tags);
}
