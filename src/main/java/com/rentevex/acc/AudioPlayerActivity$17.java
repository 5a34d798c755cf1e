/*
 * Receives the tag result for one AudioItem, closes the loading dialog and stops the animation,
 * fills the activity's track fields, then opens the track info dialog.
 */
package com.rentevex.acc;

final class AudioPlayerActivity$17 implements TrackTagsCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem item) {
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void onResult(TrackTags tags) {
        activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        activity.stopAnimation();
        activity.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (tags != null) {
            activity.trackArtist = tags.artist;
            activity.trackAlbum = tags.album;
            activity.trackYear = tags.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // The comment is always cleared, and the title and description always come from the item,
        // never from the tags.
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.adjustImageView();
        activity.trackInfoAvailable = true;
        activity.enableTrackNavigation();
        activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
