/*
 * Ends a failed track-info request by closing the loading dialog and showing a long toast. The
 * activity's track fields are left unchanged.
 */
package com.rentevex.acc;

import android.widget.Toast;

final class Audioplayer_1617418491_7530f7c331$19 implements Runnable {
    final AudioPlayerActivity activity;

    Audioplayer_1617418491_7530f7c331$19(AudioPlayerActivity activity) {
        this.activity = activity;
    }

            @Override
			public final void run() {
				activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
				Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}

		}
