package com.rentevex.acc;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
   final AudioplayerActivity owner;

   TrackInfoErrorRunnable(AudioplayerActivity owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      this.owner.removeDialog(3);
      // Removes dialog 3, then shows a long toast, since duration 1 is LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
