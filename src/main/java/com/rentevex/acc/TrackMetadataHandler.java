/*
 * Tag-lookup callback that fills the activity's track-info fields from the item and its tags, then
 * shows the track-info dialog. It first dismisses the loading dialog and stops the animation, and
 * only after all fields and the image view are updated does it mark info available and re-enable
 * navigation.
 */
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
    public final void onResult(TrackTags tags)
    {
        outer.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        outer.stopAnimation();
        outer.trackTitle = item.title;
        // Null tags still show the dialog, with year, artist and album blanked so values
        // from an earlier track do not remain.
        if (tags != null)
        {
            outer.trackYear = tags.year;
            outer.trackArtist = tags.artist;
            outer.trackAlbum = tags.album;
        }
        else
        {
            outer.trackYear = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        // The comment is cleared on every result; tags never supply it here.
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.adjustImageView();
        outer.trackInfoAvailable = true;
        outer.enableTrackNavigation();
        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
