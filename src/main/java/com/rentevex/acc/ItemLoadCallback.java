/*
 * Load callback that passes loaded tags to the owner's readTrackTags for this item and records the
 * error message only for file-not-found or unreadable errors.
 */
package com.rentevex.acc;

final class ItemLoadCallback implements TrackInfoLoader.LoadCallback
{
   final AudioPlayerActivity owner;
   final AudioItem item;

   ItemLoadCallback(AudioPlayerActivity owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackInfo result)
   {
      this.owner.readTrackTags(this.item, result);
   }

   @Override
   public final void onError(String message, int code)
   {
      // Other error codes are dropped, leaving any earlier lastErrorMessage in place.
      if(code == TrackInfoLoader.ERROR_FILE_NOT_FOUND || code == TrackInfoLoader.ERROR_UNREADABLE) {
         this.owner.lastErrorMessage = message;
      }

   }
}
