package com.rentevex.acc;

/**
 * Callback for a TrackInfoLoader request made for one AudioItem.
 */
final class Audioplayer_1617418491_7530f7c331$16 implements TrackInfoLoader.LoadCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1617418491_7530f7c331$16(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

            @Override
			public final void onLoaded(TrackInfo trackInfo) {
				activity.readTrackTags(item, trackInfo);
			}

			@Override
			public final void onError(String message, int code) {
				// Only error ids -3 and -1 are recorded; any other error leaves lastErrorMessage
				// unchanged.
				if (code == TrackInfoLoader.ERROR_UNREADABLE ||
						code == TrackInfoLoader.ERROR_FILE_NOT_FOUND)
					activity.lastErrorMessage = message;
			}

		}
