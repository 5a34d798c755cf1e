package com.rentevex.acc;

final class TrackMetadataHandler implements TrackMetadataListener
{
    final Audioplayer_1617418491_b280473c29 outer;
    final AudioItem item;

    TrackMetadataHandler(Audioplayer_1617418491_b280473c29 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata)
    {
        outer.removeDialog(3);
        Audioplayer_1617418491_b280473c29.access$5300(outer);
        outer.infoName = item.name;
        // Null metadata still shows the dialog, with title, artist and album blanked so values
        // from an earlier track do not remain.
        if (trackMetadata != null)
        {
            outer.infoTitle = trackMetadata.title;
            outer.infoArtist = trackMetadata.artist;
            outer.infoAlbum = trackMetadata.album;
        }
        else
        {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoNote = "";
        outer.infoPath = item.path;
        Audioplayer_1617418491_b280473c29.access$5100(outer);
        // Every info field is filled before showDialog(2) is called.
        outer.trackInfoReady = true;
        Audioplayer_1617418491_b280473c29.access$5500(outer);
        outer.showDialog(2);
    }
}
