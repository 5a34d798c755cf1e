package com.rentevex.acc;

final class ItemTrackInfoCallback implements TrackInfoListener
{
   final AudioplayerActivity owner;
   final AudioItem item;

   ItemTrackInfoCallback(AudioplayerActivity owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      // Dialog 3 is removed before dialog 2 is shown.
      this.owner.removeDialog(3);
      AudioplayerActivity.access$5300(this.owner);
      this.owner.infoTitle = item.title;
      // When info is null, artist, album and genre are set to empty strings rather than left as
      // earlier values.
      if(info != null) {
         this.owner.infoArtist = info.artist;
         this.owner.infoAlbum = info.album;
         this.owner.infoGenre = info.genre;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoGenre = "";
      }

      this.owner.infoComment = "";
      this.owner.infoDescription = item.description;
      AudioplayerActivity.access$5100(this.owner);
      // Set after every info field is filled, before dialog 2 opens.
      this.owner.infoReady = true;
      AudioplayerActivity.access$5500(this.owner);
      this.owner.showDialog(2);
   }
}
