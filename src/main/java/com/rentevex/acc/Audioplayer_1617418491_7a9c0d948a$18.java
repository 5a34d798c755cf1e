package com.rentevex.acc;

/**
 * Same end state as the track info callback with no info: fields blanked, description from the
 * item, dialog 3 replaced by dialog 2.
 */
final class Audioplayer_1617418491_7a9c0d948a$18 implements Runnable
{

    public final void run()
    {
        outer.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        outer.stopAnimation();

        outer.enableTrackNavigation();

        outer.trackTitle = audioItem.title;

        outer.trackArtist = "";
        outer.trackYear = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.trackDescription = audioItem.description;

        outer.adjustImageView();

        outer.trackInfoAvailable = true;

        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1617418491_7a9c0d948a$18(final AudioPlayerActivity outer, final AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    final AudioItem audioItem;
    final AudioPlayerActivity outer;
}
