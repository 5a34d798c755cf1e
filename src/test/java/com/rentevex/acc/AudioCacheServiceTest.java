package com.rentevex.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.rentevex.acc.CacheItem.CacheEntryState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The audio cache as the app runs it: the bound service, its started helpers run as the host would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name built here; for example P + "extra.FROM_URI" gives
     * "com.rentevex.acc.extra.FROM_URI".
     */
    private static final String P = "com.rentevex.acc.";
    /**
     * Body served for a.mp3 and b.mp3: 40000 zero bytes, compared byte for byte with the
     * downloaded file.
     */
    private static final byte[] SONG = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by recorder as broadcasts are delivered while the main looper idles; got and awaitNth
     * read it after idling.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Keyed by class name so every start of a class reaches the instance already created; it also
     * holds the bound AudioCacheService controller, so tearDown destroys that too.
     */
    private final Map<String, ServiceController<? extends Service>> hosted = new HashMap<>();
    /**
     * A cached pool, so the slow.mp3 writer can keep streaming while other requests are answered
     * on other threads.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    /**
     * Accept header of the latest request, written on a server thread and read on the test thread,
     * hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Incremented for every startCommand so each start gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // Only these AudioCache actions reach recorder; AudioCacheLoader's LOADED has a different
        // prefix and is added on its own below.
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        // A broadcast whose categories are not all listed in the filter does not match, so this
        // lets through broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Bound directly rather than through bindService, so the test holds the service object
        // itself.
        service = startService();
    }

    @After
    public void tearDown() {
        // The local broadcast manager is a singleton that outlives the test: leave no receiver in it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Includes helpers created by runStartedServices, so no service outlives the test.
        for (ServiceController<? extends Service> c : hosted.values()) {
            c.destroy();
        }
        server.stop(0);
        // shutdownNow interrupts a slow.mp3 writer still sleeping between chunks.
        serverThreads.shutdownNow();
    }

    /** The app's start: create the service and bind it. */
    private AudioCacheService startService() {
        // Only create runs here; onStartCommand comes later through command or runStartedServices.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        hosted.put(AudioCacheService.class.getName(), controller);
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) controller.get().onBind(new Intent());
        return binder.getService();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        accept = exchange.getRequestHeaders().getFirst("Accept");
        // Announces 1 << 20 bytes (1 MiB) and sends 1024 chunks of 1024 bytes 20 ms apart, about
        // 20 seconds in all, so the download is still running when the test cancels it.
        if (path.equals("/slow.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1024; i++, Thread.sleep(20)) {
                    out.write(new byte[1024]);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
            return;
        }
        // page.mp3 answers HTML with status 200, so it can only be refused by its Content-Type,
        // not by its status.
        boolean page = path.equals("/page.mp3");
        boolean found = page || path.equals("/a.mp3") || path.equals("/b.mp3");
        byte[] body = page ? "<html></html>".getBytes() : found ? SONG : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
        // Found paths always have a body and get 200; an unknown path gets 404 with length -1,
        // which tells the server that no body follows.
        exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The host's part: runs each recorded service start on the one instance of its class. */
    private void runStartedServices() throws ReflectiveOperationException {
        Intent next;
        // Each recorded start intent is taken only once; starts recorded while a command runs are
        // picked up by the same loop.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> c = hosted.get(name);
            if (c == null) {
                // First start of this class: build the service from the intent and keep it for
                // later starts.
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                hosted.put(name, c);
            }
            c.withIntent(next).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Ten seconds from now; the assertion below fails the test once that has passed.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round runs pending service starts before idling the looper, so a broadcast sent
            // by a helper service is delivered in the same round.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Matches only the AudioCache.broadcast prefix, so AudioCacheLoader's LOADED never counts
     * here.
     */
    private List<Intent> got(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : received) {
            if (i.getAction().equals(P + "AudioCache.broadcast." + action)) {
                list.add(i);
            }
        }
        return list;
    }

    private Intent awaitNth(String action, int n) throws Exception {
        // n counts from 1 across the whole test; for example awaitNth("SAVED", 2) waits for the
        // second save reported since setUp.
        await(() -> got(action).size() >= n);
        return got(action).get(n - 1);
    }

    private void command(String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        // A Boolean goes in as a boolean extra and any other non-null value as a String; with null
        // the action is sent without an extra.
        if (value instanceof Boolean) {
            intent.putExtra(P + "extra." + extra, (boolean) value);
        } else if (value != null) {
            intent.putExtra(P + "extra." + extra, (String) value);
        }
        // Goes straight to the bound service's controller, as a startService would reach its
        // onStartCommand.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private String downloaded(String name) throws Exception {
        // Waits for the first DOWNLOADED, so it only fits a test in which nothing else has been
        // downloaded before.
        assertTrue(service.download(base + name));
        awaitNth("DOWNLOADED", 1);
        return base + name;
    }

    @Test
    public void downloadFetchesIntoTheCacheThenAnswersAlreadyInCache() throws Exception {
        String key = base + "a.mp3";
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD");
        download.putExtra(P + "extra.FROM_URI", key);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        // AUTOPLAY with a PendingIntent: the test expects the service to fire test.PLAY once the
        // file is in place.
        controller.withIntent(download).startCommand(0, ++startId);
        // Checked right after the command, before any byte can have arrived: the entry is already
        // queued.
        assertEquals(CacheEntryState.QUEUED, service.getItem(key).state);

        Intent done = awaitNth("DOWNLOADED", 1);
        String path = service.getFilePath(key);
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(path, got("DOWNLOADING").get(0).getStringExtra(P + "extra.TO_PATH"));
        // The path is the cache directory joined with the service's file name for the URI.
        assertEquals(new File(service.getCacheDirectory(), service.getFileName(key)).getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(key));
        assertEquals(CacheEntryState.DOWNLOADED, service.getItem(key).state);
        assertEquals("audio/*", accept);
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Foreground has ended once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download of a cached URI does not fetch again; it answers ALREADY_IN_CACHE with
        // the same URI.
        assertTrue(service.download(key));
        assertEquals(key, awaitNth("ALREADY_IN_CACHE", 1).getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        String running = base + "slow.mp3";
        String queued = base + "b.mp3";
        service.download(running);
        service.download(queued);
        // slow.mp3 is asked for first; b.mp3 is expected to stay queued while it runs, so only one
        // download runs at a time.
        await(() -> service.getItem(running).state == CacheEntryState.DOWNLOADING);
        assertEquals(CacheEntryState.QUEUED, service.getItem(queued).state);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification's progress maximum equals the 1 << 20 length the server
        // announced.
        await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 1 << 20);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The text is split at its first "-" and the part after it must be the file name.
        assertEquals("slow.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().split("-", 2)[1]);

        service.cancelDownload(running);
        service.cancelDownload(queued);
        await(() -> service.getItem(running).state == CacheEntryState.CANCELLED
                && service.getItem(queued).state == CacheEntryState.CANCELLED);
        // Neither the partly written running file nor the queued one is left on disk.
        assertFalse(new File(service.getFilePath(running)).exists());
        assertFalse(new File(service.getFilePath(queued)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String key = downloaded("a.mp3");
        String path = service.getFilePath(key);

        command("DELETE", "FROM_URI", key);
        assertEquals(path, awaitNth("DELETED", 1).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(key));
        // After deletion the entry stays in the cache, moved back to READY.
        assertEquals(CacheEntryState.READY, service.getItem(key).state);
    }

    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String key = downloaded("a.mp3");
        String path = service.getFilePath(key);

        assertTrue(service.deleteCachedFile(key));
        // The service is destroyed right after the delete is accepted; the DELETED broadcast must
        // still arrive.
        controller.destroy();
        assertEquals(path, awaitNth("DELETED", 1).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void saveCacheAndLoadCacheRoundTrip() throws Exception {
        String key = base + "a.mp3";
        service.setCurrentCacheName("saved");
        // No file named saved exists yet, so switching to that name first reports ERROR.
        awaitNth("ERROR", 1); // no such file yet
        service.setItemAvailable(key, true);
        service.setItemProgressAndState(key, 7, CacheEntryState.DOWNLOADED);

        // Items changed since the switch, so this save with ONLY_IF_CHANGED runs and reports
        // SAVED.
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertEquals("saved", awaitNth("SAVED", 1).getStringExtra(P + "extra.FILENAME"));
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // Nothing changed since that save, so no service start is recorded.
        assertNull(shadowOf(app).getNextStartedService());
        // Without the extra the save runs even though nothing changed.
        command("SAVE_CACHE", null, null);
        awaitNth("SAVED", 2);

        // The app starts again: nothing in memory, the cache comes from its file.
        controller.destroy();
        // Destroying the service records no further start.
        assertNull(shadowOf(app).getNextStartedService());
        AudioCacheService.registerCache("saved", null);
        service = startService();
        // Switching to the name loads the entry back with its state, its progress of 7 and its
        // available flag.
        service.setCurrentCacheName("saved");
        awaitNth("LOADED", 1);
        CacheItem item = service.getItem(key);
        assertEquals(CacheEntryState.DOWNLOADED, item.state);
        assertEquals(7, item.progress);
        assertTrue(item.available);

        // LOAD_CACHE without a file name loads the current cache, saved, again.
        command("LOAD_CACHE", null, null);
        assertEquals("saved", awaitNth("LOADED", 2).getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void setCurrentCacheNameSavesTheOldAndLoadsTheNew() throws Exception {
        String one = base + "a.mp3";
        String two = base + "b.mp3";
        service.setCurrentCacheName("one");
        awaitNth("ERROR", 1);
        service.setItemState(one, CacheEntryState.READY);

        service.setCurrentCacheName("two");
        // Switching saves the old cache first, then tries to load two, which has no file yet and
        // reports the second ERROR.
        assertEquals("one", awaitNth("SAVED", 1).getStringExtra(P + "extra.FILENAME"));
        awaitNth("ERROR", 2);
        assertFalse(service.isInCache(one));
        service.setItemState(two, CacheEntryState.READY);

        AudioCacheService.registerCache("one", null);
        // Back to one: its entry comes back from the file and two's entry is gone from memory.
        service.setCurrentCacheName("one");
        assertEquals("one", awaitNth("LOADED", 1).getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isInCache(one));
        assertFalse(service.isInCache(two));

        // a load of a cache that is not the current one can be asked for again once it has ended
        awaitNth("SAVED", 2);
        command("LOAD_CACHE", "FILENAME", "two");
        await(() -> received.stream().anyMatch(i -> i.getAction().equals(P + "AudioCacheLoader.broadcast.LOADED")
                && "two".equals(i.getStringExtra(P + "extra.FILENAME"))));
        command("LOAD_CACHE", "FILENAME", "two");
        // The repeated request is recorded as a start of AudioCacheLoader.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loadCacheIfNeededMergesAndDeletesTheOtherCacheOnce() throws Exception {
        String old = base + "a.mp3";
        String current = base + "b.mp3";
        service.setCurrentCacheName("old");
        awaitNth("ERROR", 1);
        service.setItemState(old, CacheEntryState.READY);
        service.setCurrentCacheName("cur");
        awaitNth("SAVED", 1);
        awaitNth("ERROR", 2);
        service.setItemState(current, CacheEntryState.READY);

        // old is not the current cache: its entry is merged into cur and its file deleted.
        service.loadCacheIfNeeded("old");
        assertEquals("old", awaitNth("LOADED", 1).getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isInCache(old));
        assertTrue(service.isInCache(current));
        // The file's removal is waited for separately, after LOADED has been seen.
        await(() -> !app.getFileStreamPath("old").exists());

        // Asked again once old has been merged, no service start is recorded.
        service.loadCacheIfNeeded("old");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedByTheUpdater() throws Exception {
        String key = base + "a.mp3";
        service.setCurrentCacheName("x");
        awaitNth("ERROR", 1);
        // The download starts while x is current; the switch to y comes before it ends.
        service.download(key);
        service.setCurrentCacheName("y");

        // The download finishes after the switch to y.
        assertEquals(key, awaitNth("DOWNLOADED", 1).getStringExtra(P + "extra.FROM_URI"));
        awaitNth("SAVED", 1);
        // The finished entry is recorded in x, not in the current y.
        assertFalse(service.isInCache(key));

        AudioCacheService.registerCache("x", null);
        // Reloading x shows the entry downloaded and its file present on disk.
        service.setCurrentCacheName("x");
        awaitNth("LOADED", 1);
        assertTrue(service.isDownloaded(key));
        assertTrue(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void httpErrorAndHtmlAnswerEndInError() throws Exception {
        String missing = base + "gone.mp3";
        String page = base + "page.mp3";
        service.download(missing);
        Intent error = awaitNth("ERROR", 1);
        // The 404 status appears in the message, and FILE carries the URI.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheEntryState.ERROR, service.getItem(missing).state);

        service.download(page);
        // The 200 answer is refused because of its text/html content type, leaving the entry in
        // ERROR and no file on disk.
        assertTrue(awaitNth("ERROR", 2).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheEntryState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void undeletableFileIsAnError() throws Exception {
        String key = downloaded("a.mp3");
        File file = new File(service.getFilePath(key));
        // A directory with something in it cannot be deleted, not even by root.
        assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());

        // The call returns true because the delete is accepted; the failure is reported later as
        // an ERROR whose message is unable_to_delete_file formatted with the path.
        assertTrue(service.deleteCachedFile(key));
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                awaitNth("ERROR", 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The entry still counts as downloaded after the failed delete.
        assertTrue(service.isDownloaded(key));
    }

    @Test
    public void loadingAMissingCacheFileIsAnError() throws Exception {
        // nofile was never saved, so the load reports ERROR and no LOADED is ever sent.
        command("LOAD_CACHE", "FILENAME", "nofile");
        assertEquals("", awaitNth("ERROR", 1).getStringExtra(P + "extra.FILE"));
        assertTrue(got("LOADED").isEmpty());
    }
}
