package com.rentevex.acc;

final class Audioplayer_1617418491_2aff42be32$18
implements Runnable
{
    final Audioplayer_1617418491_2aff42be32 activity;
    final AudioItem item;

    Audioplayer_1617418491_2aff42be32$18(Audioplayer_1617418491_2aff42be32 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1617418491_2aff42be32.access$5300(this.activity);
        Audioplayer_1617418491_2aff42be32.access$5500(this.activity);
        // All metadata except title and path is empty here, because this path has no details
        // object.
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1617418491_2aff42be32.access$5100(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
