package com.rentevex.acc;

final class AudioPlayerActivity$17 implements TrackTagsCallback {
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    AudioPlayerActivity$17(AudioPlayerActivity bookmarkaudioplayer, AudioItem audioitem) {
        super();
        val$item = audioitem;
        this$0 = bookmarkaudioplayer;
    }

    @Override
    public final void onResult(TrackTags tags) {
        // Dialog 3 is removed before the track info dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.stopAnimation();
        this$0.trackTitle = val$item.title;
        if (tags != null) {
            this$0.trackArtist = tags.artist;
            this$0.trackAlbum = tags.album;
            this$0.trackYear = tags.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        this$0.adjustImageView();
        // Set before showDialog(2) so the dialog sees the info as available.
        this$0.trackInfoAvailable = true;
        this$0.enableTrackNavigation();
        this$0.showDialog(2);
    }
}
