package com.rentevex.acc;

import android.widget.Toast;

/**
 * Runnable that closes the track-info loading dialog and shows a long toast saying the track info
 * could not be obtained.
 */
final class Audioplayer_1617418491_7a9c0d948a$19 implements Runnable {
    Audioplayer_1617418491_7a9c0d948a$19(final AudioPlayerActivity outer) {
        this.outer = outer;
    }

    public final void run() {
        outer.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final AudioPlayerActivity outer;
}
