package com.rentevex.acc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The service that plays the tracks. {@link PlaylistManager} hands it each playlist it loads or
 * expands, from its worker thread.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.rentevex.acc.AudioService.action.PLAY";
    private static final String EXTRA_URL = "com.rentevex.acc.extra.FROM_URI";
    private static final String EXTRA_PATH = "com.rentevex.acc.extra.TO_PATH";
    private static final String EXTRA_CACHE_NAME = "com.rentevex.acc.extra.AUDIO_CACHE_FILENAME";

    // static, like PlaylistManager's current playlist: it is handed over whether or not the
    // service runs
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * An intent that plays a track: its downloaded file at path, or, with a null path, the file
     * that the audio cache named cacheName holds for url when the intent arrives.
     */
    static Intent createPlayIntent(Context context, String url, String cacheName, String path) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_CACHE_NAME, cacheName);
        if (path != null) {
            intent.putExtra(EXTRA_PATH, path);
        }
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            String path = intent.getStringExtra(EXTRA_PATH);
            if (path == null) {
                AudioCacheMap cache = AudioCacheService.getCache(intent.getStringExtra(EXTRA_CACHE_NAME));
                String url = intent.getStringExtra(EXTRA_URL);
                if (cache != null && url != null && cache.isDownloaded(url)) {
                    path = cache.getFilePath(url);
                }
            }
            if (path != null && path.length() > 0) {
                play(path);
            }
        }
        return START_NOT_STICKY;
    }

    private void play(String path) {
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(mp -> release());
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
