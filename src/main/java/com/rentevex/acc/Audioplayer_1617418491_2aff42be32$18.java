/*
 * Used when only the item itself is available: it closes the loading dialog, stops the animation
 * and enables navigation, then fills the track fields from the item's title and description before
 * showing the track info dialog.
 */
package com.rentevex.acc;

final class Audioplayer_1617418491_2aff42be32$18
implements Runnable
{
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1617418491_2aff42be32$18(AudioPlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        this.activity.stopAnimation();
        this.activity.enableTrackNavigation();
        // All metadata except title and description is empty here, as this path has no details
        // object.
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.adjustImageView();
        // Marked available even though most fields are empty, so the info dialog still opens with
        // the title and description.
        this.activity.trackInfoAvailable = true;
        this.activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
