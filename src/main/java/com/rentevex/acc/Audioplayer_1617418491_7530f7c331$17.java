/*
 * Finishes a track-info request once tags arrive. It closes the loading dialog, stops the
 * animation and copies the item's title and description and the tags' artist, album and year into
 * the activity. It then marks track info available, re-enables track navigation and opens the
 * track-info dialog last, so the dialog sees the filled fields.
 */
package com.rentevex.acc;

final class Audioplayer_1617418491_7530f7c331$17 implements TrackTagsCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1617418491_7530f7c331$17(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

            @Override
			public final void onResult(TrackTags tags) {
				activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
				activity.stopAnimation();
				activity.trackTitle = item.title;
				// Null tags leave artist, album and year blank. The comment field is blank
				// in both cases.
				if (tags != null) {
					activity.trackArtist = tags.artist;
					activity.trackAlbum = tags.album;
					activity.trackYear = tags.year;
				} else {
					activity.trackArtist = "";
					activity.trackAlbum = "";
					activity.trackYear = "";
				}
				activity.trackComment = "";
				activity.trackDescription = item.description;
				activity.adjustImageView();
				activity.trackInfoAvailable = true;
				activity.enableTrackNavigation();
				activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
			}

		}
