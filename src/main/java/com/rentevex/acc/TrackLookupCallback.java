package com.rentevex.acc;

final class TrackLookupCallback implements StreamMetadataLoader.LoadCallback
{
    final Audioplayer_1617418491_b280473c29 outer;
    final AudioItem item;

    TrackLookupCallback(Audioplayer_1617418491_b280473c29 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata)
    {
        Audioplayer_1617418491_b280473c29.access$3300(outer, item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 record the URL in failedUrl; any other error code is ignored.
        if (errorCode == -3 ||
            errorCode == -1)
        {
            outer.failedUrl = url;
        }
    }
}
