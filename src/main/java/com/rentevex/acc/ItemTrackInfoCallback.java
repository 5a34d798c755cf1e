/*
 * Tag callback that closes the loading dialog, stops the animation, fills the owner's track fields
 * from the item and the optional tags, then re-enables navigation and shows the track info dialog.
 */
package com.rentevex.acc;

final class ItemTrackInfoCallback implements TrackTagsCallback
{
   final AudioPlayerActivity owner;
   final AudioItem item;

   ItemTrackInfoCallback(AudioPlayerActivity owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackTags info)
   {
      this.owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
      this.owner.stopAnimation();
      // The title always comes from the item, not from the tags.
      this.owner.trackTitle = item.title;
      // When info is null, artist, album and year are set to empty strings rather than left as
      // earlier values.
      if(info != null) {
         this.owner.trackArtist = info.artist;
         this.owner.trackAlbum = info.album;
         this.owner.trackYear = info.year;
      } else {
         this.owner.trackArtist = "";
         this.owner.trackAlbum = "";
         this.owner.trackYear = "";
      }

      // Comment is always cleared and the description always comes from the item, whatever the
      // tags hold.
      this.owner.trackComment = "";
      this.owner.trackDescription = item.description;
      this.owner.adjustImageView();
      // Set after all fields are filled, ahead of re-enabling navigation and opening the dialog.
      this.owner.trackInfoAvailable = true;
      this.owner.enableTrackNavigation();
      this.owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
   }
}
