/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by the intent
 * action. A load reads a Playlist.PlaylistFile and checks its age. An expand builds the tracks
 * with a Playlist.PlaylistExpander from string-array resources named in the extras. A save writes
 * a playlist back to a file. The static currentPlaylist carries the result of a load or expand
 * into later expand and save requests. Each status change goes through setStatus, which keeps it
 * in a volatile field and in shared preferences, so static helpers such as readStatus can query it
 * without reaching the service. A cancel intent is intercepted in onStartCommand and marks the
 * running file or expander as cancelled.
 */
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
 * A background {@link IntentService} that loads, expands and saves playlists, intended to be called from
 * {@link #startService}. Requests are handled one at a time.
 *
 * <p>
 * This service is a wrapper for {@link Playlist.PlaylistFile} and {@link Playlist.PlaylistExpander},
 * running them asynchronously in a background {@link IntentService}.
 * </p>
 *
 * <p>
 * A helper method is provided for constructing an {@link android.content.Intent} for asking the service
 * to load a new playlist, which gets passed on to {@link #onHandleIntent}.
 * </p>
 *
 * <p>
 * Once a request has been handled, a broadcast is sent with a status {@link android.content.Intent}.
 * </p>
 *
 * @see android.content.Intent
 * @see IntentService
 *
 */
public class Audioplayer_1617418491_e8e1bbda63_PlaylistManager extends IntentService {
        /**
         * Scopes action and broadcast names to this class; getPrefix returns it to other classes.
         */
        private static final String PREFIX = "com.rentevex.acc.Audioplayer_1617418491_e8e1bbda63.PlaylistManager.";
        private static final String PACKAGE_PREFIX = "com.rentevex.acc.";
        private static final String ACTION_PREFIX = PREFIX + "action.";
        private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
        private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
        private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
        /**
         * Checked in onStartCommand, which runs on the main thread, so it can take effect while
         * another request is still running on the worker thread.
         */
        private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
        /**
         * Extras use the shorter package prefix, while actions and broadcasts start with
         * PREFIX. Senders and receivers must use these constants rather than literal
         * strings.
         */
        private static final String INTENT_EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
        private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
        private static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
        private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        /**
         * Any value of 0 or less turns the age check in loadPlaylist off, because that check only
         * applies when the value is greater than 0.
         */
        private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        /**
         * These four extras each name a string-array resource that the expand branch reads; a
         * missing extra is read as 0.
         */
        private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
        private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
        private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
        private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
        /**
         * Name of the private preferences file; the status is stored in it under PREF_NAME_STATUS
         * as the enum constant's name.
         */
        private static final String PLAYLIST_MANAGER_PREFERENCES = "com.rentevex.acc.Audioplayer_1617418491_e8e1bbda63.PlaylistManager";
        private static final String PREF_NAME_STATUS = "STATUS";
        /**
         * Static, so it outlives a single service instance and is shared with callers through
         * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it, and
         * expand and save read it.
         */
        private static Playlist currentPlaylist = null;
        private LocalBroadcastManager broadcastManager;
        /**
         * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
         */
        private volatile
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Holds the loader or saver in use, so onStartCommand and onDestroy can mark it cancelled
         * from the main thread.
         */
        private volatile
        Playlist.PlaylistFile playlistFile;
        private volatile
        Playlist.PlaylistExpander expander;
        /**
         * Set by onStartCommand when a cancel intent arrives; onHandleIntent checks it after a
         * load and before an expand.
         */
        private volatile
        boolean cancelled;
        public Audioplayer_1617418491_e8e1bbda63_PlaylistManager() {
            // IntentService uses this name for its worker thread.
            super(Audioplayer_1617418491_e8e1bbda63_PlaylistManager.class.getSimpleName());
        }

        /**
         * Creates an intent that starts this service to load a playlist file in the background.
         *
         * @param context the context from which to send the intent
         * @param filename the name of the playlist file
         * @return Intent
         */
        static Intent createLoadIntent(Context context, String filename) {
            // Explicit intent that targets this service class, with ACTION_LOAD and no data URI.
            Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617418491_e8e1bbda63_PlaylistManager.class);

            intent.putExtra(EXTRA_FILENAME, filename);
            // A maximum age of 0 disables the age check.
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            return intent;
        }

        /**
         * Load a playlist from a file, unless the file is older than the given maximum age.
         *
         * @param filename the name of the file
         * @param maxAgeMilliSecs the maximum age of the file, or 0 for no limit
         * @return the playlist, or null if it could not be loaded
         */
        private Playlist loadPlaylist(String filename,
                                      long maxAgeMilliSecs) {
            // Stays null on every failure path, so the caller treats null as "not loaded" and
            // reads the reason from status.
            Playlist playlist = null;

            //
            // Load playlist.
            //

            playlistFile = new Playlist.PlaylistFile();
            if (playlistFile == null) {
                return null;
            }
            try {
                // The time is taken before reading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled read returns null without changing the status, so it stays as the
                // caller set it. A failed one sets ERROR_LOADING.
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!playlistFile.isCancelled()) {
                    // Example: now 1,000,000 and a file date of 900,000 give an age of 100,000 ms,
                    // which passes a limit of 86,400,000 but is STALE under a limit of 50,000; a
                    // file dated in the future gives a negative age, which also counts as stale
                    // while the check is on.
                    long age = now - playlistFile.date;
                    if (maxAgeMilliSecs > 0L
                            && (age < 0L || age > maxAgeMilliSecs)) {
                        // Playlist file too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistFile.toPlaylist(this);
                    // FRESH is stored before AudioService is told, so any status query it makes
                    // already sees the new state.
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ignored) {
                // onHandleIntent then sends PLAYLIST_NOT_LOADED with NOT_FOUND in EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }

        /**
         * Reads the status last written by any instance of this service and returns UNKNOWN when
         * none is stored; a stored string that is not a PlaylistStatus name makes valueOf throw
         * IllegalArgumentException.
         */
        static PlaylistStatus readStatus(ContextWrapper context) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            SharedPreferences preferences =
                    context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
            if (preferences != null
                    && preferences.contains(PREF_NAME_STATUS)) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
            return status;
        }

        public static String getPrefix() {
            return PREFIX;
        }

        /**
         * Sets the playlist that the next expand or save request will work on.
         */
        static void setCurrentPlaylist(Playlist playlist) {
            currentPlaylist = playlist;
        }

        /**
         * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
         * broadcast; a successful save returns early after the SAVED broadcast.
         */
        private void savePlaylist(Playlist playlist, String filename) {
            if (playlist != null
                    && filename != null && !"".equals(filename)) {
                // Set here as well because the expand branch calls this method directly, without
                // going through the SAVING step of ACTION_SAVE.
                setStatus(PlaylistStatus.SAVING);
                playlistFile = new Playlist.PlaylistFile(playlist);
                if (playlistFile == null) {
                    return;
                }
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            // Reached both for invalid arguments and after an IOException during the save.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here, and broadcastError then leaves that extra out.
            broadcastError(filename, null);
        }

        /**
         * The field is written first because broadcastError reads it to fill EXTRA_STATUS.
         */
        private void setStatus(PlaylistStatus status) {
            this.status = status;
            saveStatus(PREF_NAME_STATUS, status);
        }

        /**
         * Broadcast the intent that is sent when a playlist has been saved.
         * To get the saved playlist's name, extract the {@link #EXTRA_FILENAME} extra from the intent.
         *
         * @param filename the name of the saved playlist file
         */
        private void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // LocalBroadcastManager delivers only to receivers registered in this app's process.
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * The name argument is the preference key; every call shown passes PREF_NAME_STATUS.
         */
        private void saveStatus(String name, PlaylistStatus status) {
            SharedPreferences preferences =
                    getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
            if (preferences == null) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) {
                return;
            }
            editor.putString(name, status.name());
            // commit writes synchronously on the calling worker thread, so readStatus sees the new
            // value once setStatus returns.
            editor.commit();
        }

        /**
         * Broadcast the intent that is sent when the PlaylistManager encounters an error.
         * To get the expanded playlist's identifier, extract the {@link #EXTRA_PLAYLIST_ID} extra
         * from the intent.
         *
         * @param filename the playlist's filename
         * @param playlistId the expanded playlist's identifier
         */
        private void broadcastError(String filename, String playlistId) {
            // EXTRA_STATUS comes from the field, so callers call setStatus before this method to
            // report the right reason.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            broadcastManager.sendBroadcast(intent);
        }

        static Playlist getCurrentPlaylist() {
            return currentPlaylist;
        }

        /**
         * These helpers read the persisted status rather than the instance field, so they need no
         * running service and report the last status written.
         */
        static boolean isExpanding(ContextWrapper context) {
            return readStatus(context) == PlaylistStatus.EXPANDING;
        }

        static boolean isLoadingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return (status == PlaylistStatus.LOADING
                    || status == PlaylistStatus.EXPANDING);
        }

        static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return (status == PlaylistStatus.SAVING
                    || status == PlaylistStatus.EXPANDING);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // Created before any request is handled, since IntentService calls onCreate before it
            // delivers intents to onHandleIntent.
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
            // A pending or running load is marked cancelled, but while status is SAVING the file
            // object is left as it is.
            if (status != PlaylistStatus.SAVING
                    && playlistFile != null
                    && (playlistFile.isPending()
                    || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null
                    && (expander.isPending()
                    || expander.isRunning())) {
                expander.cancel();
            }
            super.onDestroy();
        }

        /**
         * Handles load, expand and save requests.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
            Intent broadcastIntent;
            // A null intent is ignored.
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_LOAD.equals(action)) {
                    // Stored first, so isLoadingOrExpanding reports true while the file is being
                    // read.
                    setStatus(PlaylistStatus.LOADING);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Defaults to one day.
                    final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            86400000L);

                    if (filename == null || "".equals(filename)) {
                        //
                        // No playlist file specified
                        //

                        setStatus(PlaylistStatus.ERROR_LOADING);
                        // No filename extra is sent here, because the filename is null or empty.
                        broadcastError(filename, null);
                        return;
                    }

                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Checked before the null result, so a cancel from the flag, the file loader
                    // or the expander is reported as CANCELLED_LOADING instead of
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist == null) {
                        //
                        // Loading failed, broadcast the failure.
                        //

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point status holds the reason that loadPlaylist stored:
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }

                    //
                    // Loading succeeded.
                    //

                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so a receiver that calls getCurrentPlaylist
                    // gets the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                } else if (ACTION_EXPAND.equals(action)) {
                    Playlist expandedPlaylist = null;

                    //
                    // Expand the current unexpanded playlist.
                    //
                    setStatus(PlaylistStatus.EXPANDING);
                    // Uses the playlist left by the last load or expand, or the one given to
                    // setCurrentPlaylist.
                    Playlist unexpandedPlaylist = getCurrentPlaylist();
                    if (unexpandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;

                    // Each id must name an existing string-array resource, since getStringArray
                    // throws Resources.NotFoundException for an unknown id.
                    final int resIdOfFilesList = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdOfTitlesList = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdOfDescriptionsList = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdOfTrackTypesList = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the extra says.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that onStartCommand can cancel it while
                            // addTracks is running.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                    unexpandedPlaylist.name);
                            if (expander != null) {
                                final String unexpandedFileNames[] = resources.getStringArray(resIdOfFilesList);
                                final String unexpandedTitles[] = resources.getStringArray(resIdOfTitlesList);
                                final String unexpandedDescriptions[] =
                                        resources.getStringArray(resIdOfDescriptionsList);
                                final String unexpandedTrackTypes[] =
                                        resources.getStringArray(resIdOfTrackTypesList);
                                // The id and name go to the constructor and the remaining metadata
                                // is copied here, so the expanded playlist keeps the same identity
                                // and details.
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.category = unexpandedPlaylist.category;
                                // The four arrays are passed in the same order as their resource
                                // extras; build returns the expanded playlist.
                                expandedPlaylist = expander.addTracks(unexpandedFileNames,
                                        unexpandedTitles,
                                        unexpandedDescriptions,
                                        unexpandedTrackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived during addTracks or build; it takes precedence
                    // over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // EXPANDED is stored before AudioService is told and before the broadcast
                        // goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastExpandedIntent = new Intent();
                            broadcastExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced so that a later save request writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastExpandedIntent);
                        }
                        // Runs on the same worker thread after the expanded broadcast, so
                        // receivers get PLAYLIST_EXPANDED before the save's own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again; setting it here first makes
                    // isSavingOrExpanding true before the playlist is read.
                    setStatus(PlaylistStatus.SAVING);

                    // Saves whatever currentPlaylist holds when this request runs, not when it was
                    // queued.
                    final Playlist playlist = currentPlaylist;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(playlist, filename);

                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand.
                }
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Runs on the main thread before the intent is queued, so a cancel reaches the request
            // already in progress; the intent is still passed to super and later reaches
            // onHandleIntent, where it does nothing.
            if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancelling of
                // pending work.
                stopSelf();
            }
            return super.onStartCommand(intent, flags, startId);
        }
    }
