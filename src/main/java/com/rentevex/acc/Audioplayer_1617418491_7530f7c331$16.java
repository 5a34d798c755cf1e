package com.rentevex.acc;

/**
 * Callback for a TrackInfo2Loader request made for one AudioItem.
 */
final class Audioplayer_1617418491_7530f7c331$16 implements TrackInfo2Loader.LoadCallback {
    final Audioplayer_1617418491_7530f7c331 this$0;
    final AudioItem item;

    Audioplayer_1617418491_7530f7c331$16(Audioplayer_1617418491_7530f7c331 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

            @Override
			public final void onLoaded(TrackInfo2 trackinfo2) {
				Audioplayer_1617418491_7530f7c331.access$3300(this$0, item, trackinfo2);
			}

			@Override
			public final void onError(String error_code, int error_id) {
				// Only error ids -3 and -1 are recorded; any other error leaves lastError
				// unchanged.
				if (error_id == -3 || error_id == -1)
					this$0.lastError = error_code;
			}

		}
