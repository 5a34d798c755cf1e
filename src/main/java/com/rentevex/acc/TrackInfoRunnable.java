package com.rentevex.acc;

final class TrackInfoRunnable implements Runnable
{
    final Audioplayer_1617418491_b280473c29 outer;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1617418491_b280473c29 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same sequence as TrackMetadataHandler with no metadata, except access$5500 runs before
        // the fields are filled instead of after.
        outer.removeDialog(3);
        Audioplayer_1617418491_b280473c29.access$5300(outer);
        Audioplayer_1617418491_b280473c29.access$5500(outer);
        outer.infoName = item.name;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoNote = "";
        outer.infoPath = item.path;
        Audioplayer_1617418491_b280473c29.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
