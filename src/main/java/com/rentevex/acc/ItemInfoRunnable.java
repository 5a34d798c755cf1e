/*
 * Runnable that clears the loading dialog and animation, re-enables navigation, fills the owner's
 * track fields from the item's title and description with artist, album, year and comment blank,
 * then shows the track info dialog.
 */
package com.rentevex.acc;

final class ItemInfoRunnable implements Runnable
{
   final AudioPlayerActivity owner;
   final AudioItem item;

   ItemInfoRunnable(AudioPlayerActivity owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
      this.owner.stopAnimation();
      this.owner.enableTrackNavigation();
      this.owner.trackTitle = this.item.title;
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
      this.owner.trackComment = "";
      this.owner.trackDescription = this.item.description;
      this.owner.adjustImageView();
      // Marked available only after every field is filled, just before the dialog opens.
      this.owner.trackInfoAvailable = true;
      this.owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
   }
}
