package com.rentevex.acc;

final class ItemInfoRunnable implements Runnable
{
   final AudioplayerActivity owner;
   final AudioItem item;

   ItemInfoRunnable(AudioplayerActivity owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // Shows the info dialog without any metadata lookup. Only the title and description come
      // from the item, and the other fields are blanked.
      this.owner.removeDialog(3);
      AudioplayerActivity.access$5300(this.owner);
      AudioplayerActivity.access$5500(this.owner);
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
      this.owner.infoComment = "";
      this.owner.infoDescription = this.item.description;
      AudioplayerActivity.access$5100(this.owner);
      this.owner.infoReady = true;
      this.owner.showDialog(2);
   }
}
