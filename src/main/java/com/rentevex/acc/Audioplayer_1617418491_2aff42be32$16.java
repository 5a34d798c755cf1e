package com.rentevex.acc;

final class Audioplayer_1617418491_2aff42be32$16
implements TrackInfoLoader.LoadCallback
{
    final Audioplayer_1617418491_2aff42be32 activity;
    final AudioItem item;

    Audioplayer_1617418491_2aff42be32$16(Audioplayer_1617418491_2aff42be32 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audioplayer_1617418491_2aff42be32.access$3300(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onLoadError(String error, int code) {
        // Only codes -3 and -1 record the message. Other codes leave trackInfoError unchanged.
        if (code == -3 || code == -1) {
            this.activity.trackInfoError = error;
        }
    }
}
