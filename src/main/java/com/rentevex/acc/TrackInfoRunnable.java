package com.rentevex.acc;

final class TrackInfoRunnable implements Runnable
{
    final AudioPlayerActivity outer;
    final AudioItem item;

    TrackInfoRunnable(AudioPlayerActivity outer, AudioItem item)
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
        AudioPlayerActivity.access$5300(outer);
        AudioPlayerActivity.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackYear = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        AudioPlayerActivity.access$5100(outer);
        outer.trackInfoAvailable = true;
        outer.showDialog(2);
    }
}
