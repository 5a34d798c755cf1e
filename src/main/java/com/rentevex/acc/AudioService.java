package com.rentevex.acc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that plays the tracks. {@link PlaylistManager} hands it each playlist it loads or
 * expands, from its worker thread.
 */
public class AudioService extends Service {
    // static, like PlaylistManager's current playlist: it is handed over whether or not the
    // service runs
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
