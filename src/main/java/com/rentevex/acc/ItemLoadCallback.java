package com.rentevex.acc;

final class ItemLoadCallback implements TrackLoader.Listener
{
   final AudioplayerActivity owner;
   final AudioItem item;

   ItemLoadCallback(AudioplayerActivity owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackResult result)
   {
      // Receives the finished load result for this item.
      AudioplayerActivity.access$3300(this.owner, this.item, result);
   }

   @Override
   public final void onStatus(String message, int code)
   {
      // Only codes -1 and -3 are kept as the error message. Other codes are ignored.
      if(code == -1 || code == -3) {
         this.owner.errorMessage = message;
      }

   }
}
