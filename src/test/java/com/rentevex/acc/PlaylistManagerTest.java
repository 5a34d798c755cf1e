/*
 * Runs PlaylistManager under Robolectric and checks the broadcasts it sends for each kind of
 * request: load, expand, save and cancel, plus the persisted status. A receiver records every
 * local broadcast in arrival order, and actions() and statuses() turn that record into short lists
 * to compare. start() hands each intent to the service controller and then drains the service's
 * worker looper and the main looper, so all work is finished before the asserts run. Pausing the
 * worker first keeps queued work waiting, so a later CANCEL is handled while a load or expand is
 * still pending.
 */
package com.rentevex.acc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the service reads and writes; the full key is this prefix plus a
     * name such as "STATUS".
     */
    private static final String EXTRA = "com.rentevex.acc.PlaylistManager.extra.";
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps each broadcast in the order it arrived, so a test can assert an exact sequence such as
     * EXPANDED followed by SAVED.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private ServiceController<PlaylistManager> controller;
    private Looper worker;
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static, so it is cleared here to stop one test's playlist
        // leaking into the next.
        PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so this lets broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(PlaylistManager.class).create();
        // The service's background looper, read by reflection so that tests can pause it and later
        // drain it.
        worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    @Test
    public void load_broadcastsLoadedWithId() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(app, "list.txt");
        start(PlaylistManager.createLoadIntent(app, "list.txt"));
        assertEquals(asList("PLAYLIST_LOADED"), actions());
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", loaded.name);
        assertEquals("http://localhost:8080/audio/a.mp3", loaded.tracks.get(0).url);
        // The loaded playlist is handed to AudioService as the same instance, not as a copy.
        assertSame(loaded, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void expandThenSave_broadcastsExpandedThenSaved() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist());
        start(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.txt")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "expanded.txt");
        Playlist saved = file.toPlaylist(app);
        // Expansion builds tracks from these resource arrays: one track for each file entry, and
        // entry 1's url and type must match the arrays, while the author carries over from the
        // current playlist.
        String[] urls = app.getResources().getStringArray(R.array.track_files);
        String[] types = app.getResources().getStringArray(R.array.track_types);
        assertEquals(urls.length, saved.tracks.size());
        assertEquals(urls[1], saved.tracks.get(1).url);
        assertEquals(types[1], saved.tracks.get(1).type);
        assertEquals("Author", saved.author);
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
    }

    @Test
    public void save_broadcastsSaved() {
        PlaylistManager.setCurrentPlaylist(playlist());
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.txt"));
        assertEquals(asList("PLAYLIST_SAVED"), actions());
        assertEquals("saved.txt", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("saved.txt").length() > 0);
    }

    @Test
    public void cancelDuringLoad_broadcastsCancelledLoading() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(app, "list.txt");
        // the worker holds the load while the cancel arrives on the main thread
        shadowOf(worker).pause();
        // Both intents are started before the worker runs, so the CANCEL is seen while the load is
        // still queued, and no playlist is set.
        start(PlaylistManager.createLoadIntent(app, "list.txt"), action("CANCEL"));
        assertEquals(asList("ERROR"), actions());
        assertEquals(asList("CANCELLED_LOADING"), statuses());
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusQueries_readPersistedStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
        SharedPreferences prefs = app.getSharedPreferences(
                "com.rentevex.acc.Audioplayer_1617418491_2aff42be32.PlaylistManager", Context.MODE_PRIVATE);
        // Writes the status straight into the service's preferences file; EXPANDING makes all
        // three queries true, whereas LOADING and SAVING each make only their own query true.
        prefs.edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isLoading(app) && PlaylistManager.isSaving(app) && PlaylistManager.isExpanding(app));
        prefs.edit().putString("STATUS", "LOADING").commit();
        assertTrue(PlaylistManager.isLoading(app));
        assertFalse(PlaylistManager.isSaving(app) || PlaylistManager.isExpanding(app));
        prefs.edit().putString("STATUS", "SAVING").commit();
        assertTrue(PlaylistManager.isSaving(app));
        assertFalse(PlaylistManager.isLoading(app) || PlaylistManager.isExpanding(app));
    }

    @Test
    public void loadFailures_broadcastNotLoadedWithReason() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(app, "old.txt");
        try (FileOutputStream out = app.openFileOutput("damaged.txt", Context.MODE_PRIVATE)) {
            out.write("not a playlist\n".getBytes("UTF-8"));
        }
        // Makes old.txt older than the 1 ms maximum age passed below, so that load reports STALE.
        Thread.sleep(10);
        // One failing load per reason: a missing file gives NOT_FOUND, a 1 ms age limit gives
        // STALE, and unparsable contents give ERROR_LOADING.
        start(PlaylistManager.createLoadIntent(app, "missing.txt"),
                PlaylistManager.createLoadIntent(app, "old.txt").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L),
                PlaylistManager.createLoadIntent(app, "damaged.txt"));
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), actions());
        assertEquals(asList("NOT_FOUND", "STALE", "ERROR_LOADING"), statuses());
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void missingInput_broadcastsErrors() {
        // empty file name, expand and save with no current playlist
        start(PlaylistManager.createLoadIntent(app, ""), expandIntent(),
                action("SAVE").putExtra(EXTRA + "FILENAME", "saved.txt"));
        assertEquals(asList("ERROR", "ERROR", "ERROR"), actions());
        assertEquals(asList("ERROR_LOADING", "ERROR_EXPANDING", "ERROR_SAVING"), statuses());
        // A save that fails for lack of a playlist leaves no file behind.
        assertFalse(app.getFileStreamPath("saved.txt").exists());
    }

    @Test
    public void cancelDuringExpand_broadcastsCancelledExpanding() {
        Playlist original = playlist();
        PlaylistManager.setCurrentPlaylist(original);
        shadowOf(worker).pause();
        start(expandIntent(), action("CANCEL"));
        assertEquals(asList("ERROR"), actions());
        assertEquals(asList("CANCELLED_EXPANDING"), statuses());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
        // After a cancel the current playlist is still the same instance it was before the expand.
        assertSame(original, PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Start the intents as the app does, hand each recorded start to the service as the host
     * would, then let the worker finish and deliver the broadcasts.
     */
    private void start(Intent... intents) {
        for (Intent intent : intents) {
            app.startService(intent);
            // Takes the start that startService recorded and runs it through the controller, with
            // a new, increasing start id for each intent.
            controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        }
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        // Local broadcasts are delivered on the main looper, so it is drained after the worker has
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String name) {
        // Explicit intent with no data; its action is the prefix plus "action." plus the name,
        // e.g. "action.SAVE".
        return new Intent(PlaylistManager.getActionPrefix() + "action." + name, null, app, PlaylistManager.class);
    }

    private Intent expandIntent() {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist("p1", "Mix");
        playlist.author = "Author";
        playlist.tracks.add(new AudioItem("http://localhost:8080/audio/a.mp3", "A", "First", "audio/mpeg"));
        return playlist;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Removes the prefix plus "broadcast.", so ".../broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring((PlaylistManager.getActionPrefix() + "broadcast.").length()));
        }
        return actions;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        return statuses;
    }
}
