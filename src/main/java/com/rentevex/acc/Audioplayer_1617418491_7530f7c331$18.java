package com.rentevex.acc;

/**
 * Shows the info dialog with only the item's own title and description, and blank track fields.
 */
final class Audioplayer_1617418491_7530f7c331$18 implements Runnable {
    final AudioPlayerActivity this$0;
    final AudioItem item;

    Audioplayer_1617418491_7530f7c331$18(AudioPlayerActivity this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

            @Override
			public final void run() {
				this$0.removeDialog(3);
				this$0.stopAnimation();
				// Unlike the TrackTagsCallback path, enableTrackNavigation() runs here before the fields are
				// filled.
				this$0.enableTrackNavigation();
				this$0.trackTitle = item.title;
				this$0.trackArtist = "";
				this$0.trackAlbum = "";
				this$0.trackYear = "";
				this$0.trackComment = "";
				this$0.trackDescription = item.description;
				this$0.adjustImageView();
				this$0.trackInfoAvailable = true;
				this$0.showDialog(2);
			}

		}
