/*
 * Runs AudioPlayerActivity under Robolectric with a real AudioCacheService bound in place of the
 * system one, and with a local HTTP server serving one fake audio file. runUntil does the host's
 * work: it starts recorded services other than the cache, drains TrackInfoLoader's executor and
 * idles the main looper until a condition holds or 500 rounds pass. The tests check the track list
 * built from resources or from a saved playlist, download then playback on tap, the track-info
 * dialog and its failure toast, and the grid's column count in landscape.
 */
package com.rentevex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    /**
     * Served as song.mp3 and compared with the downloaded file; the bytes are never decoded,
     * because the player shadow is given media info for the path instead.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services built by start; runUntilStarted searches them and tearDown destroys them.
     */
    private final List<ServiceController<? extends Service>> started = new ArrayList<>();
    private ServiceController<AudioCacheService> cache;
    private HttpServer server;
    private ActivityController<AudioPlayerActivity> controller;
    private AudioPlayerActivity activity;
    private RecyclerView trackList;

    @Before
    public void setUp() {
        // A static setting that would otherwise carry over from an earlier test.
        PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(AudioPlayerActivity.CACHE_NAME, null);
        // the host's part: binding reaches the real service
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // bindService for this component then hands the activity this binder, so the activity and
        // the test share one cache instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Null when the test ended before startActivity ran.
        if (controller != null) {
            // Taken through its lifecycle in order, before the services it used are destroyed
            // below.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
        for (ServiceController<? extends Service> controller : started) {
            controller.destroy();
        }
        cache.destroy();
    }

    @Test
    public void start_showsTracksFromResources_andInfoOfTrackNotDownloaded() throws Exception {
        startActivity();
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        // The adapter count comes first, then the child views, which appear only after layout.
        runUntil(() -> trackList.getAdapter().getItemCount() == titles.length);
        runUntil(() -> trackList.getChildCount() == titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(i, R.id.track_title));
            assertEquals(app.getString(R.string.state_not_downloaded), text(i, R.id.track_state));
        }
        // The default portrait configuration gives two columns.
        assertEquals(2, ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount());

        activity.findViewById(R.id.next).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_track_info);
        runUntil(() -> activity.trackInfoAvailable);
        String description = app.getResources().getStringArray(R.array.track_descriptions)[0];
        // For a track that is not downloaded, the artist, album, year and fifth fields are empty
        // and only the title and description are filled.
        assertEquals(app.getString(R.string.track_info_message, titles[0], "", "", "", "", description),
                dialogMessage());
    }

    @Test
    public void tap_downloadsThenPlays() throws Exception {
        // With autoplay on, a finished download goes on to playback.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoplay", true).commit();
        String url = servePlaylist();
        startActivity();
        runUntil(() -> trackList.getChildCount() == 1);

        String path = tapToDownload(url);
        AudioService service = runUntilStarted(AudioService.class);
        // Waits for the player to exist and reach STARTED in the shadow's state machine.
        runUntil(() -> service.player != null
                && shadowOf(service.player).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());
        assertEquals(app.getString(R.string.state_downloaded), text(0, R.id.track_state));

        // a downloaded track plays at once
        trackList.getChildAt(0).performClick();
        // Tapping a downloaded track starts AudioService with the file's path at once, without a
        // new download.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(path, play.getStringExtra("com.rentevex.acc.extra.TO_PATH"));
    }

    @Test
    public void trackInfo_readsTags_andReportsFailure() throws Exception {
        String url = servePlaylist();
        startActivity();
        runUntil(() -> trackList.getChildCount() == 1);
        String path = tapToDownload(url);
        // Tags registered on the retriever shadow for the downloaded path and read back by the
        // info dialog.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        shadowOf(activity).clickMenuItem(R.id.menu_track_info);
        runUntil(() -> activity.trackInfoAvailable);
        assertEquals(app.getString(R.string.track_info_message, "Song", "Ann", "Songs", "1999", "", "About"),
                dialogMessage());

        // the file is gone: the loader fails and the screen says so
        assertTrue(new File(path).delete());
        shadowOf(activity).clickMenuItem(R.id.menu_track_info);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure shows a toast, and lastErrorMessage holds the path, which TrackInfoLoader
        // passes as its error message.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(path, activity.lastErrorMessage);
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscape_spansColumnsLikePortrait() throws Exception {
        // portrait: 1080 wide with 2 columns of 540; 1920 wide, 4 columns of 480 come closest
        startActivity();
        runUntil(() -> ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount() == 4);
        // At mdpi the list fills the whole 1920dp width.
        assertEquals(1920, trackList.getWidth());
        // attached again, the count is computed from the default 2 again, not from 4
        ViewGroup parent = (ViewGroup) trackList.getParent();
        parent.removeView(trackList);
        parent.addView(trackList);
        shadowOf(Looper.getMainLooper()).idle();
        // Still 4 after being attached again.
        assertEquals(4, ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount());
    }

    private void startActivity() {
        // setup takes the activity from create through to resumed and visible.
        controller = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        activity = controller.get();
        trackList = activity.findViewById(R.id.track_list);
    }

    /** A saved playlist of one track served from this machine; returns the track's URL. */
    private String servePlaylist() throws Exception {
        // Port 0 lets the system pick a free port; the URL is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem(url, "Song", "About", "audio/mpeg"));
        // Saved under the activity's playlist file name before the activity starts, so the list
        // shows this one track.
        new Playlist.PlaylistFile(playlist).save(app, AudioPlayerActivity.PLAYLIST_FILENAME);
        return url;
    }

    /** Taps the only track and waits for its download; returns the file's path. */
    private String tapToDownload(String url) throws Exception {
        runUntil(() -> !text(0, R.id.track_state).isEmpty()); // bound to the cache
        trackList.getChildAt(0).performClick();
        // The path is known before the download ends, so the player shadow can be given media info
        // for it ahead of playback.
        String path = cache.get().getFilePath(url);
        // Duration 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        runUntil(() -> cache.get().isDownloaded(url));
        assertTrue(java.util.Arrays.equals(AUDIO, Files.readAllBytes(new File(path).toPath())));
        return path;
    }

    private String text(int position, int id) {
        return ((TextView) trackList.getChildAt(position).findViewById(id)).getText().toString();
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Does the host's part until done: runs the recorded service starts, lets the worker threads
     * go on, and idles the main looper.
     */
    private void runUntil(BooleanSupplier done) throws Exception {
        // At most 500 rounds, each sleeping 10 ms when not done, after which the assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
            }
            // Waiting on an empty task makes every load already queued on the single executor
            // thread finish first, so its callbacks have run.
            TrackInfoLoader.EXECUTOR.submit(() -> { }).get();
            // Then idling the looper runs whatever those callbacks posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) {
                Thread.sleep(10);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private <T extends Service> T runUntilStarted(Class<T> cls) throws Exception {
        runUntil(() -> started.stream().anyMatch(c -> cls.isInstance(c.get())));
        // Returns the first started instance of cls.
        return started.stream().map(ServiceController::get).filter(cls::isInstance).map(cls::cast).findFirst().get();
    }

    private void start(Intent intent) throws Exception {
        Class<? extends Service> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (cls == AudioCacheService.class) {
            return; // started and bound by the screen: the bound service runs already
        }
        // A new instance for each start intent of this class, given the count of started services
        // as its start id.
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        started.add(controller);
        controller.startCommand(0, started.size());
    }
}
