package com.rentevex.acc;

/**
 * Track info callback that fills the outer instance's track fields from the result and then swaps
 * dialog 3 for dialog 2.
 */
final class Audioplayer_1617418491_7a9c0d948a$17 implements TrackInfoCallback
{
    Audioplayer_1617418491_7a9c0d948a$17(final Audioplayer_1617418491_7a9c0d948a outer, final AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.stopAnimation();

        outer.trackTitle = audioItem.title;

        // Without track info, artist, title and album are blanked so that values from an earlier
        // track are not shown.
        if (trackInfo != null)
        {
            outer.artist = trackInfo.artist;
            outer.title = trackInfo.title;
            outer.album = trackInfo.album;
        }
        else
        {
            outer.artist = "";
            outer.title = "";
            outer.album = "";
        }

        // The lyrics URI is always cleared. Artwork always comes from the audio item, not from the
        // track info.
        outer.lyricsURI = "";
        outer.artworkURI = audioItem.artworkURI;

        outer.adjustImageView();

        outer.currentPlaylistTrack = true;

        outer.enableTrackNavigation();
        outer.showDialog(2);
    }

    final AudioItem audioItem;
    final Audioplayer_1617418491_7a9c0d948a outer;
}
