/*
 * Callback for a track-info lookup: a successful result goes, together with the item given at
 * construction, to the activity's readTrackTags, while some error codes store the failing URL in
 * the activity's lastErrorMessage.
 */
package com.rentevex.acc;

final class TrackLookupCallback implements TrackInfoLoader.LoadCallback
{
    final AudioPlayerActivity outer;
    final AudioItem item;

    TrackLookupCallback(AudioPlayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo)
    {
        outer.readTrackTags(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 record the URL in lastErrorMessage; any other error code is ignored.
        if (errorCode == TrackInfoLoader.ERROR_UNREADABLE ||
            errorCode == TrackInfoLoader.ERROR_FILE_NOT_FOUND)
        {
            // Overwrites any earlier message; nothing else is notified here.
            outer.lastErrorMessage = url;
        }
    }
}
