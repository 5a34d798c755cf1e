/*
 * Finishes a track-info request from the item alone when there are no tags. It closes the loading
 * dialog, stops the animation and sets the title and description, leaving artist, album, year and
 * comment blank. It then marks track info available and shows the track-info dialog.
 */
package com.rentevex.acc;

final class Audioplayer_1617418491_7530f7c331$18 implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1617418491_7530f7c331$18(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

            @Override
			public final void run() {
				activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
				activity.stopAnimation();
				// Unlike the TrackTagsCallback path, enableTrackNavigation() runs here before the
				// fields are filled.
				activity.enableTrackNavigation();
				activity.trackTitle = item.title;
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
