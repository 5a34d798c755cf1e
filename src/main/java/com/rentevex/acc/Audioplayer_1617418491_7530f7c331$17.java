package com.rentevex.acc;

/**
 * Shows track info for one item once it arrives.
 */
final class Audioplayer_1617418491_7530f7c331$17 implements TrackTagsCallback {
    final AudioPlayerActivity this$0;
    final AudioItem item;

    Audioplayer_1617418491_7530f7c331$17(AudioPlayerActivity this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

            @Override
			public final void onResult(TrackTags trackinfo) {
				// Dialog 3 is removed before dialog 2 is shown.
				this$0.removeDialog(3);
				this$0.stopAnimation();
				this$0.trackTitle = item.title;
				// A null trackinfo leaves artist, album and year blank. The comment field is blank
				// in both cases.
				if (trackinfo != null) {
					this$0.trackArtist = trackinfo.artist;
					this$0.trackAlbum = trackinfo.album;
					this$0.trackYear = trackinfo.year;
				} else {
					this$0.trackArtist = "";
					this$0.trackAlbum = "";
					this$0.trackYear = "";
				}
				this$0.trackComment = "";
				this$0.trackDescription = item.description;
				this$0.adjustImageView();
				this$0.trackInfoAvailable = true;
				this$0.enableTrackNavigation();
				// Every info field is set before the dialog is shown.
				this$0.showDialog(2);
			}

		}
