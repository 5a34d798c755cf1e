package com.rentevex.acc;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {
    final AudioPlayerActivity activity;

    AudioPlayerActivity$19(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        // Dialog 3 is removed first so it does not stay open
        // behind the toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
