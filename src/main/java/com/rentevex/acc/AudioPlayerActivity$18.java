package com.rentevex.acc;

final class AudioPlayerActivity$18 implements Runnable {
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    AudioPlayerActivity$18(AudioPlayerActivity audioPlayerActivity, AudioItem audioitem) {
        super();
        val$item = audioitem;
        this$0 = audioPlayerActivity;
    }

    @Override
    public final void run() {
        // Fallback with no tags: title and description come from the item, and the other fields
        // are cleared before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.stopAnimation();
        this$0.enableTrackNavigation();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        this$0.adjustImageView();
        this$0.trackInfoAvailable = true;
        this$0.showDialog(2);
    }
}
