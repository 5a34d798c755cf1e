package com.rentevex.acc;

/**
 * Shows track info for one item once it arrives.
 */
final class Audioplayer_1617418491_7530f7c331$17 implements TrackInfoCallback {
    final Audioplayer_1617418491_7530f7c331 this$0;
    final AudioItem item;

    Audioplayer_1617418491_7530f7c331$17(Audioplayer_1617418491_7530f7c331 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

            @Override
			public final void onTrackInfo(TrackInfo trackinfo) {
				// Dialog 3 is removed before dialog 2 is shown.
				this$0.removeDialog(3);
				Audioplayer_1617418491_7530f7c331.access$5300(this$0);
				this$0.infoTitle = item.title;
				// A null trackinfo leaves artist, album and year blank. The comment field is blank
				// in both cases.
				if (trackinfo != null) {
					this$0.infoArtist = trackinfo.artist;
					this$0.infoAlbum = trackinfo.album;
					this$0.infoYear = trackinfo.year;
				} else {
					this$0.infoArtist = "";
					this$0.infoAlbum = "";
					this$0.infoYear = "";
				}
				this$0.infoComment = "";
				this$0.infoDescription = item.description;
				Audioplayer_1617418491_7530f7c331.access$5100(this$0);
				this$0.trackInfoShown = true;
				Audioplayer_1617418491_7530f7c331.access$5500(this$0);
				// Every info field is set before the dialog is shown.
				this$0.showDialog(2);
			}

		}
