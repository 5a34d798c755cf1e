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
        // Same sequence as TrackMetadataHandler with no metadata, except enableTrackNavigation()
        // runs before the fields are filled instead of after.
        outer.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        outer.stopAnimation();
        outer.enableTrackNavigation();
        outer.trackTitle = item.title;
        outer.trackYear = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.adjustImageView();
        outer.trackInfoAvailable = true;
        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
