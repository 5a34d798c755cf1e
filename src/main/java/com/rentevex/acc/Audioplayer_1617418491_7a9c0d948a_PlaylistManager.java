package com.rentevex.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that loads, expands and saves playlists away from the user interface thread.
 * Valid messages are the {@code LOAD}, {@code EXPAND}, {@code SAVE} and {@code CANCEL} actions. Results are
 * reported through local broadcasts.
 * <p>The service operates as follows:</p>
 * <ul>
 *      <ul>
 *          <li>
 *              {@code LOAD} command: loads the {@link Playlist} stored under the given filename, unless it is
 *              older than the given maximum age.
 *          </li>
 *          <li>
 *              {@code SAVE} command: it tries to save the current Playlist with the given filename.
 *          </li>
 *          <li>
 *              {@code EXPAND} command: current Playlist is expanded given resource IDs for
 *              filenames, titles, descriptions and track types. After expansion, it can optionally save the
 *              instance under the given filename.
 *          </li>
 *          <li>
 *              {@code CANCEL} command: it stops any current operation.
 *          </li>
 *      </ul>
 * </ul>
 * <p>Only one playlist is managed at once by the service.</p>
 *
 * @see Playlist
 */
public class Audioplayer_1617418491_7a9c0d948a_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread; all four fields are read across both.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelRequested;

    private static final String BROADCAST_BASE = "com.rentevex.acc.Audioplayer_1617418491_7a9c0d948a.PlaylistManager.broadcast.";
    private static final String ACTION_BASE = "com.rentevex.acc.Audioplayer_1617418491_7a9c0d948a.PlaylistManager.action.";
    private static final String EXTRA_BASE = "com.rentevex.acc.PlaylistManager.extra.";
    private static final String PREFERENCES_NAME = "com.rentevex.acc.Audioplayer_1617418491_7a9c0d948a.PlaylistManager";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the current playlist outlives each service instance, since an IntentService stops
     * once its queue is empty. Only the broadcast helpers and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist; // only one playlist at a time

    public Audioplayer_1617418491_7a9c0d948a_PlaylistManager() {
        super("Audioplayer_1617418491_7a9c0d948a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_BASE.concat("CANCEL").equals(action)) {
                // Nothing here resets this flag, so every later LOAD or EXPAND handled by this
                // same instance also reports cancellation.
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load unless a save is in progress.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // Stop any running expansion as well.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_BASE.concat("LOAD").equals(action)) {
                // Status is set before any work so readStatus from other components reports
                // LOADING for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_BASE.concat("FILENAME"));
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_BASE.concat("MAX_AGE_MILLISECS"),
                        86400000L);
                // A null or empty filename ends with ERROR_LOADING, and the error broadcast then
                // has no FILENAME extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Canceled
                    if (cancelRequested ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation wins even when a playlist was read; that playlist is
                        // dropped and currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Besides broadcasting, this makes the loaded playlist the current one.
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // The STATUS extra carries whatever loadPlaylist left, e.g. STALE or
                        // NOT_FOUND.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_BASE.concat("EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy so a concurrent setCurrentPlaylist cannot change the source during
                // expansion.
                final Playlist referencePlaylist = currentPlaylist;
                if (referencePlaylist != null) {
                    Playlist playlist;
                    final String playlistId = referencePlaylist.id;
                    final int filesResource = intent.getIntExtra(EXTRA_BASE.concat("FILES_RES_ID"), 0);
                    final int titlesResource = intent.getIntExtra(EXTRA_BASE.concat("TITLES_RES_ID"), 0);
                    final int descriptionsResource = intent.getIntExtra(EXTRA_BASE.concat("DESCRIPTIONS_RES_ID"),
                            0);
                    final int trackTypesResource = intent.getIntExtra(EXTRA_BASE.concat("TRACK_TYPES_RES_ID"),
                            0);
                    final String filenameAfterExpanding = intent.getStringExtra(EXTRA_BASE.concat("FILENAME"));
                    // An empty filename turns saving off. A null filename passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filenameAfterExpanding) && intent.getBooleanExtra(
                            EXTRA_BASE.concat("SAVE_AFTER_EXPANDING"), false);
                    if (!cancelRequested) {
                        if (referencePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The result keeps the reference playlist's id and name;
                                // description, author and category are copied below.
                                playlistExpander = new Playlist.PlaylistExpander(referencePlaylist.id,
                                        referencePlaylist.name);
                                if (playlistExpander != null) {
                                    final String[] fileNames = resources.getStringArray(filesResource);
                                    final String[] titles = resources.getStringArray(titlesResource);
                                    final String[] descriptions = resources.getStringArray(descriptionsResource);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResource);
                                    playlistExpander.description = referencePlaylist.description;
                                    playlistExpander.author = referencePlaylist.author;
                                    playlistExpander.category = referencePlaylist.category;
                                    playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes)
                                            .build();
                                }
                                else {
                                    playlist = null;
                                }
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // Cancelled?
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is stored before the broadcast, and any save comes after it, so
                        // receivers see EXPANDED before SAVING or SAVED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which becomes current
                        // through broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filenameAfterExpanding);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist the error carries neither filename nor playlist id.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_BASE.concat("SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_BASE.concat("FILENAME"));
                // Saves whatever playlist is current when this request is dequeued; a null
                // playlist or null or empty filename gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            // "CANCEL" command is handled in onStartCommand()
            else if (ACTION_BASE.concat("CANCEL").equals(action)) {
            }
        }
    }

    /**
     * Returns null on every failure. The stored status then tells which case applied, except after
     * a cancelled load(), where it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Captured before load(), so time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long age = now - playlistLoader.date;
                // A timestamp in the future (negative age) counts as stale. Example: saved 2 days
                // ago with the default maxAge of 1 day gives an age of 172 800 000 ms, above 86
                // 400 000, so STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else {
                    Playlist playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The playlist is not made current here; only broadcastPlaylistLoaded does
                    // that.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Also called from EXPAND, where status is EXPANDED, so SAVING is set again here. The new
     * writer replaces playlistLoader, and onDestroy skips cancelling it while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is also persisted, so readStatus works from other components without
     * binding to the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so the stored status is current before any broadcast that
        // follows.
        storeStatus("STATUS", this.status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_BASE.concat("PLAYLIST_LOADED"));
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_BASE.concat("FILENAME"), filename);
            broadcastIntent.putExtra(EXTRA_BASE.concat("PLAYLIST_ID"), playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_BASE.concat("PLAYLIST_NOT_LOADED"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_BASE.concat("STATUS"), status.name());
        broadcastIntent.putExtra(EXTRA_BASE.concat("FILENAME"), filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_BASE.concat("PLAYLIST_SAVED"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_BASE.concat("FILENAME"), filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_BASE.concat("PLAYLIST_EXPANDED"));
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_BASE.concat("PLAYLIST_ID"), playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_BASE.concat("ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_BASE.concat("STATUS"), status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_BASE.concat("FILENAME"), filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_BASE.concat("PLAYLIST_ID"), id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        final SharedPreferences storage = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads and returns the status of the playlist manager from a storage location.
     * @param caller The calling context
     * @return The current status of the playlist manager.
     */
    static PlaylistStatus readStatus(final ContextWrapper caller) {
        // UNKNOWN until the first status is stored. Stored values come only from name(), so
        // valueOf maps them back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences storage = caller.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (storage != null && storage.contains("STATUS")) {
            status = PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Creates and returns an {@link Intent} to run the PlaylistManager service to load a file.
     * @param caller The calling context
     * @param filename Name of the file to load
     * @return An intent to load a PlaylistFile
     */
    static Intent createLoadIntent(final Context caller, final String filename) {
        // A max age of 0 turns off the staleness check, so this load ignores the file's age.
        final Intent intent = new Intent(ACTION_BASE.concat("LOAD"), null,
                caller, Audioplayer_1617418491_7a9c0d948a_PlaylistManager.class);
        intent.putExtra(EXTRA_BASE.concat("FILENAME"), filename);
        intent.putExtra(EXTRA_BASE.concat("MAX_AGE_MILLISECS"), 0L);
        return intent;
    }

    /**
     * Prefix common to the action and broadcast names of this service.
     * @return The standard base prefix for the PlaylistManager service.
     */
    public static String getActionPrefix() {
        // Must stay the common start of ACTION_BASE and BROADCAST_BASE.
        return "com.rentevex.acc.Audioplayer_1617418491_7a9c0d948a.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether the service is expanding any playlist or not.
     * @param callerContext The context from a calling object. (Usually the caller itself)
     * @return True if the PlaylistManager is currently expanding the active playlist at any time; False otherwise.
     */
    static boolean isExpanding(final ContextWrapper callerContext) {
        final PlaylistStatus status;
        // Reflects the last stored status, not whether the service is actually running.
        return ((status = readStatus(callerContext)) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the service is currently loading or expanding.
     * @param callerContext The context from a calling object. (Usually the caller itself)
     * @return True if the PlaylistManager is currently attending a {@code LOAD} or {@code EXPAND} request; False otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper callerContext) {
        final PlaylistStatus status;
        return ((status = readStatus(callerContext)) == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the service is currently saving or expanding.
     * @param callerContext The context from a calling object. (Usually the caller itself)
     * @return True if the PlaylistManager is currently attending a {@code SAVE} or {@code EXPAND} request; False otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper callerContext) {
        final PlaylistStatus status;
        return ((status = readStatus(callerContext)) == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

}
