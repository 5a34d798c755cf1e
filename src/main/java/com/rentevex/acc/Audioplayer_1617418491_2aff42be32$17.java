/*
 * Fills the activity's track fields from the item and the tags result, closing the loading dialog
 * and stopping the animation first, then shows the track info dialog once the fields, image view
 * and navigation are updated.
 */
package com.rentevex.acc;

final class Audioplayer_1617418491_2aff42be32$17
implements TrackTagsCallback
{
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1617418491_2aff42be32$17(AudioPlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackTags tags) {
        this.activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        this.activity.stopAnimation();
        this.activity.trackTitle = this.item.title;
        // Without tags, the fields are set to empty strings so that values from an earlier
        // track are not shown.
        if (tags != null) {
            this.activity.trackArtist = tags.artist;
            this.activity.trackAlbum = tags.album;
            this.activity.trackYear = tags.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // The comment is cleared even when tags exist, because only artist, album and year are
        // taken from them.
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.adjustImageView();
        // Set after the fields are filled, just before navigation is enabled and the dialog opens.
        this.activity.trackInfoAvailable = true;
        this.activity.enableTrackNavigation();
        this.activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
