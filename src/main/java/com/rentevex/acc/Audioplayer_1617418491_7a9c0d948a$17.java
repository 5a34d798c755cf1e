package com.rentevex.acc;

/**
 * Track info callback that fills the outer instance's track fields from the result and then swaps
 * dialog 3 for dialog 2.
 */
final class Audioplayer_1617418491_7a9c0d948a$17 implements TrackTagsCallback
{
    Audioplayer_1617418491_7a9c0d948a$17(final AudioPlayerActivity outer, final AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final TrackTags tags)
    {
        outer.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        outer.stopAnimation();

        outer.trackTitle = audioItem.title;

        // Without tags, artist, year and album are blanked so that values from an earlier
        // track are not shown.
        if (tags != null)
        {
            outer.trackArtist = tags.artist;
            outer.trackYear = tags.year;
            outer.trackAlbum = tags.album;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackYear = "";
            outer.trackAlbum = "";
        }

        // The comment is always cleared; the description always comes from the audio item, not the
        // track info.
        outer.trackComment = "";
        outer.trackDescription = audioItem.description;

        outer.adjustImageView();

        outer.trackInfoAvailable = true;

        outer.enableTrackNavigation();
        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }

    final AudioItem audioItem;
    final AudioPlayerActivity outer;
}
