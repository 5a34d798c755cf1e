package com.rentevex.acc;

/**
 * Shows the info dialog with only the item's own title and description, and blank track fields.
 */
final class Audioplayer_1617418491_7530f7c331$18 implements Runnable {
    final Audioplayer_1617418491_7530f7c331 this$0;
    final AudioItem item;

    Audioplayer_1617418491_7530f7c331$18(Audioplayer_1617418491_7530f7c331 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

            @Override
			public final void run() {
				this$0.removeDialog(3);
				Audioplayer_1617418491_7530f7c331.access$5300(this$0);
				// Unlike the TrackInfoCallback path, access$5500 runs here before the fields are
				// filled.
				Audioplayer_1617418491_7530f7c331.access$5500(this$0);
				this$0.infoTitle = item.title;
				this$0.infoArtist = "";
				this$0.infoAlbum = "";
				this$0.infoYear = "";
				this$0.infoComment = "";
				this$0.infoDescription = item.description;
				Audioplayer_1617418491_7530f7c331.access$5100(this$0);
				this$0.trackInfoShown = true;
				this$0.showDialog(2);
			}

		}
