package com.rentevex.acc;

final class AudioPlayerActivity$16 implements TrackInfoLoader.LoadCallback {
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    AudioPlayerActivity$16(AudioPlayerActivity audioPlayerActivity, AudioItem audioitem) {
        super();
        val$item = audioitem;
        this$0 = audioPlayerActivity;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo) {
        // Hands the loaded track info, together with the captured item, back to the activity.
        this$0.audioDetailsToParcelable(val$item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep their message in lastErrorMessage. Any other code is
        // dropped.
        if (i == -3 || i == -1) {
            this$0.lastErrorMessage = s;
        }
    }
}
