/*
 * Shows the track info dialog for one AudioItem without any tags: it closes the loading dialog,
 * stops the animation and fills in only the title and description.
 */
package com.rentevex.acc;

final class AudioPlayerActivity$18 implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem item) {
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        activity.stopAnimation();
        activity.enableTrackNavigation();
        activity.trackTitle = item.title;
        // Clearing the tag fields overwrites whatever values were left from an earlier track, so
        // they do not appear in this dialog.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.adjustImageView();
        activity.trackInfoAvailable = true;
        activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
