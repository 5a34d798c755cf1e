/*
 * Receives the result of a track info load for one item: on success it passes the item and the
 * info to the activity's readTrackTags, and on failure it may record the error message on the
 * activity.
 */
package com.rentevex.acc;

final class Audioplayer_1617418491_2aff42be32$16
implements TrackInfoLoader.LoadCallback
{
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1617418491_2aff42be32$16(AudioPlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        this.activity.readTrackTags(this.item, trackInfo);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 record the message. Other codes leave lastErrorMessage unchanged.
        if (code == TrackInfoLoader.ERROR_UNREADABLE ||
                code == TrackInfoLoader.ERROR_FILE_NOT_FOUND) {
            this.activity.lastErrorMessage = error;
        }
    }
}
