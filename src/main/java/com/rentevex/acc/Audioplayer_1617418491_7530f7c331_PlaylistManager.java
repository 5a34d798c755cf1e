/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through the static
 * readStatus-based checks. A loaded or expanded playlist becomes the static current playlist,
 * which later expand and save intents work on, so a load (or setCurrentPlaylist) has to come
 * first. A cancel intent is caught in onStartCommand on the main thread, and it flags the running
 * loader or expander through volatile fields that the worker checks after each job.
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

public class Audioplayer_1617418491_7530f7c331_PlaylistManager extends IntentService
{
    public Audioplayer_1617418491_7530f7c331_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1617418491_7530f7c331_PlaylistManager");
    }

    /**
     * Builds a load intent for this service. Its maximum age of 0 makes loadPlaylist accept a
     * stored playlist however old it is, unlike an intent without that extra, which gets a one-day
     * limit.
     */
    static Intent createLoadIntent(final Context packageContext, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1617418491_7530f7c331_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file into a new PlaylistFile kept in the storage field, so that onStartCommand and
     * onDestroy can cancel it. It returns the playlist only when the load neither failed nor was
     * cancelled and the playlist passes the age check; otherwise it returns null, and the status
     * tells why. On success, AudioService is told before onHandleIntent sends its broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        storage = new Playlist.PlaylistFile();

        if (storage != null)
            try
            {
                // now is taken before load, so the time spent reading is not added to the
                // playlist's age.
                final long now = System.currentTimeMillis();

                storage.load(this, filename);

                // After a cancelled open the status stays LOADING (the caller reports the cancel);
                // a failed one sets ERROR_LOADING. Either returns null.
                if (storage.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else if (!storage.isCancelled())
                {
                    // Example: a maxAgeMillis of 86,400,000 and a file dated 7,200,000 ms before
                    // now give an age of 7,200,000, which is FRESH. A date later than now gives a
                    // negative age, which is STALE unless the maximum is non-positive.
                    final long age = now - storage.date;

                    // A non-positive maximum age accepts a stored playlist of any age
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (final FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND separately from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    /**
     * Reads the persisted status rather than a service field, so it works from any component even
     * when no service instance exists. With no stored value it returns UNKNOWN. A stored string
     * that is not an enum constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);

        if ((sharedPreferences != null) && sharedPreferences.contains(PREFERENCE_STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix()
    {
        return PREFIX + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        Audioplayer_1617418491_7530f7c331_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the file and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty filename, or an IOException ends at ERROR_SAVING with an error broadcast that carries
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistFile(playlist);

            if (storage == null)
                return;

            try
            {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                // Returning here keeps a successful save from reaching the ERROR_SAVING lines
                // below.
                return;
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds broadcastError and the NOT_LOADED extra, and the preference feeds
     * readStatus. saveStatus uses commit, which writes synchronously, so a poller sees the new
     * status once this returns.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences sharedPreferences = getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The extra carries the current status field, so callers set the status before calling this.
     * The filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last step recorded, not whether
     * a service is still running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to be set here before
        // onHandleIntent runs. LocalBroadcastManager delivers only within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless a save is in progress, a pending loader is marked cancelled. The expander is
        // cancelled whenever it is running or pending.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isPending()))
            storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling one queued intent at a time. A cancel intent that
     * reaches this point does nothing, because onStartCommand already acted on it.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 1000*60*60*24 = 86,400,000 ms, which is
                // one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // onStartCommand may set the flag or cancel the loader or expander while
                    // loadPlaylist runs, so all three are checked. Any one of them turns the
                    // result into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && ((storage == null) || !storage.isCancelled()) && ((expander == null) || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent i = new Intent();
                                i.setAction(ACTION_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // The loaded playlist becomes the one that later expand and save
                                // intents use.
                                Audioplayer_1617418491_7530f7c331_PlaylistManager.currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(i);
                            }
                        }
                        else
                        {
                            // The status here is whatever loadPlaylist left, such as NOT_FOUND,
                            // STALE or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;

                // Each outcome inside this labeled block breaks out of it, so the ERROR_EXPANDING
                // at its end is reached only when there is no current playlist.
                playlist: {
                    final Playlist unexpandedPlaylist = currentPlaylist;
                    Playlist expandedPlaylist = null;

                    if (unexpandedPlaylist != null)
                    {
                        playlistId = unexpandedPlaylist.id;
                        // A missing resource-id extra defaults to 0, and getStringArray throws
                        // Resources.NotFoundException for that id, so all four extras must be
                        // supplied.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving after expansion is requested by the boolean extra and refused for
                        // an empty filename. A null filename passes through, and savePlaylist then
                        // reports ERROR_SAVING.
                        final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                        // A cancel that arrived before expansion started ends the job without
                        // building anything.
                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, unexpandedPlaylist.id);
                            break playlist;
                        }
                        else if (unexpandedPlaylist != null)
                        {
                            final Resources resources = getResources();

                            if (resources != null)
                            {
                                // The expander is held in a field so that onStartCommand and
                                // onDestroy can cancel it mid-build. It takes the id and name
                                // here, and the lines below copy description, category and author
                                // from the unexpanded playlist.
                                expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);

                                if (expander != null)
                                {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descs = resources.getStringArray(descriptionsResId);
                                    final String[] types = resources.getStringArray(trackTypesResId);

                                    expander.description = unexpandedPlaylist.description;
                                    expander.category = unexpandedPlaylist.category;
                                    expander.author = unexpandedPlaylist.author;

                                    expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
                                }
                            }
                        }

                        // A cancellation during addTracks or build is reported as
                        // CANCELLED_EXPANDING, and the result is not published, even when build
                        // returned a playlist.
                        if ((expander != null) && expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            break playlist;
                        }

                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Receives the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null)
                            {
                                final Intent i = new Intent();
                                i.setAction(ACTION_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the current one, so a following
                                // save intent writes the expanded form.
                                Audioplayer_1617418491_7530f7c331_PlaylistManager.currentPlaylist = expandedPlaylist;
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcaster.sendBroadcast(i);
                            }

                            if (saveAfterExpanding)
                            {
                                // The save runs in the same worker pass, so its SAVED or
                                // ERROR_SAVING status replaces EXPANDED.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }

                        break playlist;
                    }

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                // Setting SAVING here means that inputs savePlaylist rejects still move the status
                // from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // do nothing
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // a job is still running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // The flag is never reset, so any later load or expand handled by this instance
            // reports cancellation.
            cancelled = true;

            if (storage != null)
                storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Stopping the service leads to onDestroy, which cancels pending work again.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions, broadcasts and the preferences file name are built from PREFIX; the extra keys use
     * a fixed prefix of their own instead.
     */
    public static final String PREFIX = "com.rentevex.acc.Audioplayer_1617418491_7530f7c331.PlaylistManager";

    // Actions

    public final static String ACTION_LOAD = PREFIX + ".action.LOAD";
    public final static String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    public final static String ACTION_SAVE = PREFIX + ".action.SAVE";
    public final static String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    // Broadcasts

    public final static String ACTION_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_ERROR = PREFIX + ".broadcast.ERROR";

    // Parameters

    public final static String EXTRA_FILENAME = "com.rentevex.acc.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.rentevex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.rentevex.acc.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.rentevex.acc.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.rentevex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.rentevex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_PLAYLIST_ID = "com.rentevex.acc.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.rentevex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = "com.rentevex.acc.PlaylistManager.extra.STATUS";

    // Other constants

    public static final String STATUS_STORE = PREFIX;
    /**
     * The key under which saveStatus stores the status name in the STATUS_STORE preferences.
     */
    public static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * storage and expander below are shared the same way.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts at UNKNOWN. broadcastError and the NOT_LOADED broadcast read it, so it must reflect
     * the step just taken.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
