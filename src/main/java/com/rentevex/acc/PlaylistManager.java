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
 * This class deals with performing actions on playlists in a background working thread,
 *  such as saving, loading and expanding; any long-running action that might stall the UI while the action is in progress.
 * To identify that an action has been completed, listen for broadcasts from this service.
 */
public class PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds the persisted status under the key "STATUS". The static
     * queries read it here, so they work even when no instance of this service is running.
     */
    private static final String SHARED_PREFS = "com.rentevex.acc.Audioplayer_1617418491_2aff42be32.PlaylistManager"; // use reverse-domain package-naming convention
    // action prefix
    private static final String ACTION_PREFIX = "com.rentevex.acc.Audioplayer_1617418491_2aff42be32.PlaylistManager.";
    // INTENTS
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Cancel current operation action.
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // BROADCASTS
    private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    // no playlist was loaded
    private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = "com.rentevex.acc.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.rentevex.acc.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.rentevex.acc.PlaylistManager.extra.STATUS";
    // Maximum age of loaded playlist (in milliseconds). If the loaded playlist is older,
    // it is considered stale and a playlist not loaded broadcast sent
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rentevex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Resource identifier for an array of file names
    private static final String EXTRA_FILES_RES_ID = "com.rentevex.acc.PlaylistManager.extra.FILES_RES_ID";
    // Resource identifier for an array of title names
    private static final String EXTRA_TITLES_RES_ID = "com.rentevex.acc.PlaylistManager.extra.TITLES_RES_ID";
    // Resource identifier for an array of description strings
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentevex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentevex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentevex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
     * The volatile fields make each change visible across the two threads.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Convenience method to create an intent to load a playlist.
     *
     * @param context  the context
     * @param filename the file name of the playlist to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component routes the intent to this service, and the action selects the
        // branch in onHandleIntent.
        Intent intent = new Intent(PlaylistManager.ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        // zero age means don't do staleness test
        intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Query the playlist status.
     *
     * @return true if the playlist status is {@link PlaylistStatus#EXPANDING}
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus persistedStatus = readStatus(contextWrapper);
        return persistedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Query the playlist status.
     *
     * @return true if the playlist status is LOADING or EXPANDING
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        // read persisted status to make sure it is up to date
        PlaylistStatus persistedStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading. It also counts as saving, because an expand may finish with
        // a save.
        return (persistedStatus == PlaylistStatus.LOADING || persistedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        // read persisted status to make sure it is up to date
        PlaylistStatus persistedStatus = readStatus(contextWrapper);
        return (persistedStatus == PlaylistStatus.SAVING || persistedStatus == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultStatus;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS,
                Context.MODE_PRIVATE);
        String statusNameIfExists = defaultStatus.name();
        if (prefs != null) {
            // A missing key yields UNKNOWN. A stored name that matches no PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException.
            if (prefs.contains("STATUS")) {
                statusNameIfExists = prefs.getString("STATUS", defaultStatus.name());
                status = PlaylistStatus.valueOf(statusNameIfExists);
            }

        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    
    public PlaylistManager() {
        super("Audioplayer_1617418491_2aff42be32_PlaylistManager");
    }

    /**
     * Load the playlist from the specified filename and return it.
     *
     * @param filename       the file name of the playlist to load
     * @param maxAgeMillisec the maximum age of the loaded playlist in
     *                       milliseconds
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        Context context = this;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is sampled before load, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                playlistFile.load(context, filename);
                // only use the file if it was neither cancelled nor failed
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!playlistFile.isCancelled()) {
                    long date = playlistFile.date;
                    long age = now - date;

                    // A maxAgeMillisec of 0 or less skips the test. A negative age, meaning the
                    // file date is after the clock sample, also counts as stale. Example: with
                    // 86,400,000 ms allowed, a file dated 90,000,000 ms earlier is STALE and null
                    // is returned.
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                        // set stale and return no playlist
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(context);
                        setStatus(PlaylistStatus.FRESH);
                        // COMPLETED SUCCESSFULLY!
                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // error loading
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null unless the file loaded and passed the age test.
        return playlist;
    }

    /**
     * Persist the name of the specified status under the specified key.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // Commit the edits!
                edit.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        Context context = this;
        // A missing playlist or an empty filename is reported as ERROR_SAVING, with no playlist
        // id.
        if (playlist == null || filename == null || "".equals(filename)) {
            // return error
            setStatus(PlaylistStatus.ERROR_SAVING);
            String playlistId = null;
            broadcastError(filename, playlistId);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(context, filename);
                setStatus(PlaylistStatus.SAVED);
                // COMPLETED SUCCESSFULLY!
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                // error saving
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                String playlistId = null;
                broadcastError(filename, playlistId);
            }
        }
    }

    /**
     * Every change is persisted so the static isLoading, isSaving and isExpanding see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", this.status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            // cancel file loading
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true for the whole time the request is being
                // handled.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisec = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation can arrive before or during the load, so both the flag and the
                    // loader and builder states are checked.
                    if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))) {
                        // operation was cancelled by external call
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        String playlistId = null;
                        broadcastError(filename, playlistId);
                    } else {
                        // operation either completed succesfully or failed
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared current playlist is replaced only after a successful
                            // load.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing was loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // return error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    final String playlistId = null;
                    broadcastError(filename, playlistId);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist current = getCurrentPlaylist();
                String currentPlaylistId = null;
                boolean saveAfterExpanding = false;
                if (current != null) {
                    currentPlaylistId = current.id;
                    // All four ids must be supplied. The default 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this point skips reading resources and building.
                    if (cancelled) {
                        // operation was cancelled by external call
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and name of the current playlist, so the
                            // expanded playlist keeps the same id. The metadata below is copied
                            // across too.
                            playlistBuilder = new Playlist.PlaylistExpander(current.id, current.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.author = current.author;
                                playlistBuilder.version = current.version;
                                playlistBuilder.description = current.description;
                                playlistBuilder.category = current.category;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    String playlistId = null;
                    broadcastError(playlistId, playlistId);
                    return;
                }
                // The builder can be cancelled from onStartCommand while build runs, so this is
                // checked after building.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    // operation was cancelled by external call
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    String playlistId = null;
                    broadcastError(playlistId, currentPlaylistId);
                } else {
                    // operation either completed succesfully or failed
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // COMPLETED SUCCESSFULLY!
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // save if necessary
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            final String filename = intent.getStringExtra(EXTRA_FILENAME);
                            savePlaylist(playlist, filename);
                        }
                    } else {

                        // return error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        String filename = null;
                        broadcastError(filename, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here so isSaving is true at once. savePlaylist then sets it again or
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect at once instead of
        // waiting in the queue behind the running job. The cancelled flag is never cleared on this
        // instance.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores its action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Create and broadcast a custom {@link Intent} with the specified
     * information about the {@link PlaylistManager} status.
     *
     * @param playlistId The id of the playlist if known
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PlaylistManager.ACTION_PREFIX
                + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set just before this call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX
                + PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


}
