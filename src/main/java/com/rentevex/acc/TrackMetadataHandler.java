package com.rentevex.acc;

final class TrackMetadataHandler implements TrackTagsCallback
{
    final AudioPlayerActivity outer;
    final AudioItem item;

    TrackMetadataHandler(AudioPlayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackTags trackMetadata)
    {
        outer.removeDialog(3);
        outer.stopAnimation();
        outer.trackTitle = item.title;
        // Null metadata still shows the dialog, with year, artist and album blanked so values
        // from an earlier track do not remain.
        if (trackMetadata != null)
        {
            outer.trackYear = trackMetadata.year;
            outer.trackArtist = trackMetadata.artist;
            outer.trackAlbum = trackMetadata.album;
        }
        else
        {
            outer.trackYear = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.adjustImageView();
        // Every info field is filled before showDialog(2) is called.
        outer.trackInfoAvailable = true;
        outer.enableTrackNavigation();
        outer.showDialog(2);
    }
}
