/*
 * Callback for a track-info load. On success it passes the info and the audio item to the
 * activity's readTrackTags; on error it records the message only for unreadable or missing files,
 * and ignores other error codes.
 */
package com.rentevex.acc;

final class Audioplayer_1617418491_7a9c0d948a$16 implements TrackInfoLoader.LoadCallback
{
    Audioplayer_1617418491_7a9c0d948a$16(final AudioPlayerActivity outer, final AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(final TrackInfo trackInfo)
    {
        outer.readTrackTags(audioItem, trackInfo);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode)
    {
        if ((errorCode == TrackInfoLoader.ERROR_UNREADABLE) ||
                (errorCode == TrackInfoLoader.ERROR_FILE_NOT_FOUND))
            outer.lastErrorMessage = errorMessage;
    }

    final AudioItem audioItem;
    final AudioPlayerActivity outer;
}
