package com.rentevex.acc;

final class Audioplayer_1617418491_2aff42be32$17
implements TrackDetailsListener
{
    final Audioplayer_1617418491_2aff42be32 activity;
    final AudioItem item;

    Audioplayer_1617418491_2aff42be32$17(Audioplayer_1617418491_2aff42be32 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        this.activity.removeDialog(3);
        Audioplayer_1617418491_2aff42be32.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // Without details, the fields are set to empty strings so that values from an earlier
        // track are not shown.
        if (trackDetails != null) {
            this.activity.infoArtist = trackDetails.artist;
            this.activity.infoAlbum = trackDetails.album;
            this.activity.infoGenre = trackDetails.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1617418491_2aff42be32.access$5100(this.activity);
        // The flag is set before dialog 2 is shown.
        this.activity.trackInfoLoaded = true;
        Audioplayer_1617418491_2aff42be32.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
