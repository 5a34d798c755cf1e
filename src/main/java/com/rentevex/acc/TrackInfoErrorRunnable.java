/*
 * Runnable that closes the activity's track-info loading dialog and shows a long toast reporting
 * that track info could not be obtained.
 */
package com.rentevex.acc;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final AudioPlayerActivity outer;

    TrackInfoErrorRunnable(AudioPlayerActivity outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
