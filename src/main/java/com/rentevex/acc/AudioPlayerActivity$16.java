/*
 * Callback that passes the TrackInfo loaded for one captured AudioItem to the activity's
 * readTrackTags, and records the message of some load errors.
 */
package com.rentevex.acc;

final class AudioPlayerActivity$16 implements TrackInfoLoader.LoadCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem item) {
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        activity.readTrackTags(item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the unreadable and file-not-found codes store the message; any other error code is
        // ignored.
        if (code == TrackInfoLoader.ERROR_UNREADABLE ||
                code == TrackInfoLoader.ERROR_FILE_NOT_FOUND) {
            activity.lastErrorMessage = message;
        }
    }
}
