package com.rentevex.acc;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {
    final AudioPlayerActivity this$0;

    AudioPlayerActivity$19(AudioPlayerActivity audioPlayerActivity) {
        super();
        this$0 = audioPlayerActivity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open
        // behind the toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
