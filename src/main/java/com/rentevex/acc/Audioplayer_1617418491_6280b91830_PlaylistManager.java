/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions begin with the class prefix.
 * Every step records a PlaylistStatus in a field and in private SharedPreferences, so the static
 * helpers such as readStatus and isExpanding can check progress from any context without binding
 * to the service. A successful load or expand replaces the static current playlist, which later
 * expand and save requests work on, so a load or setCurrentPlaylist must come first. A cancel
 * arrives through onStartCommand on the main thread and marks the flag, loader and expander that
 * the worker thread checks.
 */
package com.rentevex.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617418491_6280b91830_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.rentevex.acc.Audioplayer_1617418491_6280b91830.PlaylistManager.";
	private static final String ACTION = PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION + "LOAD";
	private static final String EXTRA = "com.rentevex.acc.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";

	private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST + "ERROR";
	private static final String EXTRA_STATUS = EXTRA + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	private static final String ACTION_EXPAND = ACTION + "EXPAND";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

	/**
	 * Loader and expander of the request in progress. They are volatile because onStartCommand and
	 * onDestroy read them and mark them cancelled on the main thread while onHandleIntent uses
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander m_expander;
	/**
	 * Set only by a CANCEL intent. A finished load checks it, and so does an expansion before it
	 * starts.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcast;

	private static final String PREFS_NAME = "com.rentevex.acc.Audioplayer_1617418491_6280b91830.PlaylistManager";

	private static final String STATUS = "STATUS";
	/**
	 * In-memory copy of the persisted status. broadcastError and the not-loaded broadcast copy its
	 * name into EXTRA_STATUS, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_CANCEL = ACTION + "CANCEL";

	private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives each service instance. Loads and expansions replace it, and expand
	 * and save requests read it.
	 */
	private static Playlist m_currentPlaylist;

	private static final String ACTION_SAVE = ACTION + "SAVE";
	
	public Audioplayer_1617418491_6280b91830_PlaylistManager() {
		super("Audioplayer_1617418491_6280b91830_PlaylistManager");
	}


	/**
	 * Convenience method for creating a load intent in activities.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1617418491_6280b91830_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so any readable file
		// is accepted.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns the playlist or null and sets the status to say why: FRESH on success, STALE for a
	 * file outside the age window, NOT_FOUND for a missing file and ERROR_LOADING for other
	 * failures. The status is left as it was after a cancelled read.
	 */
	private Playlist loadPlaylist(String filename, long max_age_msecs)
	{
		Playlist result = null;
		PlaylistStatus failure_status = PlaylistStatus.ERROR_LOADING;
		loader = new Playlist.PlaylistFile();
		if(loader == null)
            return result;
		
		try {
			// The start time is taken before reading, so the time spent loading does not count
			// toward the file's age.
			long start_msecs = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled read returns null without touching the status (the caller reports the
			// cancel); a failed one sets ERROR_LOADING.
			if(loader.isCancelled() || loader.hasFailed()) {
				if(loader.hasFailed())
					setStatus(failure_status);
				return result;
				}
			long file_msecs = loader.date;
			long age_msecs = start_msecs - file_msecs;
			// A positive maximum age rejects files older than it and files dated after the start
			// time. For example, with a maximum of 60000, a start of 100000 and a file date of
			// 30000, the age is 70000, so the status is STALE and the result is null.
			if(max_age_msecs > 0 && (age_msecs < 0 || age_msecs > max_age_msecs))
				{
					setStatus(PlaylistStatus.STALE);
					return result;
				}
			result = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist here, before onHandleIntent stores it as current
            // and broadcasts it.
            AudioService.onPlaylistLoaded(result);
			return result;
		} catch (FileNotFoundException e) {
			failure_status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Failed to load the file
		setStatus(failure_status);

		return result;
		}


    /**
	 * Reads the last recorded status.
	 * 
	 * @param ctx
	 * Context to get the Preferences from.
	 * @return 
	 * The last recorded status of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper ctx)
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN when no status has been stored yet, as before the first request.
		if(prefs != null && prefs.contains(STATUS))
			{
			String s = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
			}
		return status;
		}

	public static String getActionPrefix()
		{
		return PREFIX;
		}

	
	static void setCurrentPlaylist(Playlist m_currentPlaylist) {
		Audioplayer_1617418491_6280b91830_PlaylistManager.m_currentPlaylist = m_currentPlaylist;
	}


	/**
	 * Fails at once with ERROR_SAVING and an error broadcast when the playlist is null or the
	 * filename is null or empty. Otherwise the status goes from SAVING to SAVED with a saved
	 * broadcast, or to ERROR_SAVING with an error broadcast if writing throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
		{
		if(playlist == null || filename == null || "".equals(filename))
			{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
			}
		
		setStatus(PlaylistStatus.SAVING);

		
		loader = new Playlist.PlaylistFile(playlist);
		if(loader == null)
            return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Failed to save the file
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		}

	/**
	 * Sets the status and saves it for later reference.
	 * 
	 * @param status The current status of the PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status)
		{
		this.status = status;
		// The field and the stored value are kept together so that in-service checks and
		// readStatus callers in other components agree.
		saveStatus(STATUS, status);
		}


	private void broadcastPlaylistSaved(String filename) 
		{
		Intent saved_intent = new Intent();
		saved_intent.setAction(BROADCAST_PLAYLIST_SAVED);
		saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
		saved_intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(saved_intent);
		}


	/**
	 * Saves the given status with the given name.
	 * 
	 * @param name The name used to retrieve the status from the SharedPreferences.
	 * @param status The PlaylistStatus to save.
	 */
	private void saveStatus(String name, PlaylistStatus status)
		{
		android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs == null)
            return;

		android.content.SharedPreferences.Editor editor = prefs.edit();
		if(editor == null)
            return;

		editor.putString(name, status.name());
		// commit writes before returning, so the stored status is in place before the broadcast
		// that follows most calls.
		editor.commit();
		}


	/**
	 * Sends the current status name so receivers can tell which stage failed. The filename and the
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlist_id) 
		{
		Intent saved_intent = new Intent();
		saved_intent.setAction(BROADCAST_ERROR);
		saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
		saved_intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			saved_intent.putExtra(EXTRA_FILENAME, filename);
		if(playlist_id != null)
			saved_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		localBroadcast.sendBroadcast(saved_intent);
		}


	/**
	 * Returns the current playlist.
	 * 
	 * @return 
	 * The current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return m_currentPlaylist;
		}


	/**
	 * Check if the current PlaylistManager is expanding.
	 * 
	 * @param ctx The context used to retrieve the status.
	 * @return 
	 * True if the PlaylistManager is {@link PlaylistStatus#EXPANDING} the
	 * current {@link Playlist}.
	 */
	static boolean isExpanding(android.content.ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
		}


	/**
	 * Check if the current PlaylistManager is either loading or expanding.
	 * 
	 * @param ctx The context used to retrieve the status.
	 * @return 
	 * True if the PlaylistManager is {@link PlaylistStatus#LOADING} or 
	 * {@link PlaylistStatus#EXPANDING} the current {@link Playlist}.
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}


	static boolean isSavingOrExpanding(android.content.ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
		}


	@Override
	public void onDestroy()
		{
		// A save in progress is left to finish. Only a pending or running load, or a busy
		// expander, is cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Not saving and the loader is still busy, so cancel it.
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}

		if(m_expander != null && (m_expander.isPending() || m_expander.isRunning())) {
			// The expander is still busy, so cancel it.
			m_expander.cancel();
			}

		super.onDestroy();
		}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
            return;

		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation so that isLoadingOrExpanding reports true while
			// the file is read.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This default maximum age applies only when the extra is absent. createLoadIntent
			// puts 0, which disables the check.
			long max_age_msecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);

			// Make sure filename isn't null or empty!
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
				}
			
			final Playlist result = loadPlaylist(filename, max_age_msecs);
			// Any cancel mark overrides the load's own status with CANCELLED_LOADING, even if a
			// playlist was read.
			if(cancelled || loader != null && loader.isCancelled() || m_expander != null && m_expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
				}
			if(result != null) {
				// Report success!
				if(result != null) {
					Intent saved_intent = new Intent();
					saved_intent.setAction(BROADCAST_PLAYLIST_LOADED);
					saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so receivers that
					// call getCurrentPlaylist get the new one.
					m_currentPlaylist = result;
					saved_intent.putExtra(EXTRA_FILENAME, filename);
					saved_intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					localBroadcast.sendBroadcast(saved_intent);
					}
				return;
			} else {
				// Report failure!
				Intent saved_intent = new Intent();
				saved_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing loaded.
				saved_intent.putExtra(EXTRA_STATUS, status.name());
				saved_intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcast.sendBroadcast(saved_intent);
				return;
				}
		} 
		else if(ACTION_EXPAND.equals(action)) {
			// EXPANDING is stored at once so that isExpanding and isSavingOrExpanding report true
			// for the whole request.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist current = m_currentPlaylist;
			if(current == null) {
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
				}
			String current_playlist_id = current.id;
			// Four string-array resource ids, one each for files, titles, descriptions and track
			// types. They are read below and passed to addTracks in that order.
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(Audioplayer_1617418491_6280b91830_PlaylistManager.EXTRA_FILENAME);
			// An empty filename turns saving off. A null one does not, and savePlaylist then
			// reports ERROR_SAVING after the expansion succeeds.
			boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1617418491_6280b91830_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

			// Map the passed resource ids into name values.
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] track_types = null;
			
			Playlist expanded = null;

			if(cancelled) {
				// Cancelled, so don't expand the playlist
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
				}
			else if(current != null)
				{
				android.content.res.Resources resources = getResources();

				if(resources != null) {
					// The expander starts from the current playlist's id and name and copies its
					// author, description and category before the tracks are added.
					m_expander = new Playlist.PlaylistExpander(current.id, current.name);
					if(m_expander != null)
						{
						files = resources.getStringArray(files_res_id);
						titles = resources.getStringArray(titles_res_id);
						descriptions = resources.getStringArray(descriptions_res_id);
						track_types = resources.getStringArray(track_types_res_id);

						m_expander.name = current.name;
						m_expander.author = current.author;
						m_expander.description = current.description;
						m_expander.category = current.category;

						expanded = m_expander.addTracks(files, titles, descriptions, track_types).build();
						}
					}
					
				}
			// A cancel that reached the expander during the build wins over any result.
			if(m_expander != null && m_expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current_playlist_id);
				return;
				}
			else
				if(expanded != null) {
					// Report success!
					setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist before m_currentPlaylist is swapped.
                    AudioService.onPlaylistExpanded(expanded);
					if(expanded != null) {
						Intent saved_intent = new Intent();
						saved_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
						m_currentPlaylist = expanded;
						saved_intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						localBroadcast.sendBroadcast(saved_intent);
						}

					if(save_after_expanding) {
						// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING, with its own broadcast.
						savePlaylist(expanded, filename);
						}
					return;
				} 
				else
				{
					// Report failure!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, current_playlist_id);
					return;
					}
		} 
		else if(ACTION_SAVE.equals(action)) {
			// Writes whatever playlist is current. With none loaded, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(m_currentPlaylist, filename);
			return;
		} 
		else if(ACTION_CANCEL.equals(action)) {
			// Do nothing - the cancellation was already handled in onStartCommand.
			return;
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread so that it reaches a load or expansion already running
		// on the worker thread. super.onStartCommand still queues the CANCEL intent, which
		// onHandleIntent ignores.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			if(m_expander != null) {
				m_expander.cancel();
				}
			stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}
}
