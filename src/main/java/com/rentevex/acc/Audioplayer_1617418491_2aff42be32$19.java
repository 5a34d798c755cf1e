package com.rentevex.acc;

import android.widget.Toast;

final class Audioplayer_1617418491_2aff42be32$19
implements Runnable
{
    final AudioPlayerActivity activity;

    Audioplayer_1617418491_2aff42be32$19(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The info fields and trackInfoAvailable are left unchanged here. Only the dialog is closed.
        this.activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
