/*
 * An IntentService that runs load, expand and save requests one at a time on its worker thread.
 * Progress is kept as a PlaylistStatus, held both in a volatile field and in private
 * SharedPreferences, so other components can query it through readStatus and the is* helpers.
 * Results go out as local broadcasts, and a loaded or expanded playlist is stored in the static
 * current playlist before its broadcast is sent. Cancel requests are handled in onStartCommand on
 * the main thread, so they can flag a loader or expander while onHandleIntent is still busy with
 * it. Expanding builds a new playlist from the current one plus four string-array resources, and
 * can then go straight on to a save.
 */
package com.rentevex.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1617418491_02095df8c4_PlaylistManager extends IntentService
{

	/**
	 * Action and broadcast names are built from ACTION_PREFIX, while extras use the separate
	 * EXTRA_PREFIX; getActionPrefix exposes only the first.
	 */
	private static final String ACTION_PREFIX = "com.rentevex.acc.Audioplayer_1617418491_02095df8c4.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.rentevex.acc.PlaylistManager.";

	// IntentService actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// IntentService handler extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses a 24-hour default.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Broadcast receiver intents
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The status is stored in this preferences file under STATUS as the enum constant's name.
	 */
	private static final String SHAREDPREFS_NAME = "com.rentevex.acc.Audioplayer_1617418491_02095df8c4.PlaylistManager";
	private static final String SHAREDPREFS_STATUS_KEY = "STATUS";

	/**
	 * The intent names this class explicitly, so it reaches only this service, and startService
	 * queues it behind any request already running.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1617418491_02095df8c4_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);

		// Set maximum age of zero milliseconds so the playlist is always loaded regardless of age
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored name with
	 * valueOf, so the stored value must be a PlaylistStatus constant name, as setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(SHAREDPREFS_STATUS_KEY))
		{
			result = PlaylistStatus.valueOf(preferences.getString(SHAREDPREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each helper reads the preferences once; EXPANDING counts as true for both this check and
	 * isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Shared across requests: ACTION_EXPAND and ACTION_SAVE work on whatever a load, an expansion
	 * or a caller of setCurrentPlaylist last stored here.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; onDestroy reads it on the main thread while the
	 * worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Holds the current loader or saver so that onStartCommand and onDestroy can mark it
	 * cancelled; it is replaced on each load and save.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel request and never cleared, so once it is true, every later load or
	 * expansion in this instance ends up reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1617418491_02095df8c4_PlaylistManager()
	{
		// The name passed to super names the worker thread.
		super(Audioplayer_1617418491_02095df8c4_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcaster is only available after onCreate, and every broadcast below depends on
		// it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Don't cancel the playlist file while saving
		if (status != PlaylistStatus.SAVING)
		{
			// A pending or running load is marked CANCELLED, so the load branch of onHandleIntent
			// reports CANCELLED_LOADING.
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status is.
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so even a request without a
				// filename briefly shows LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is widened
				// to long; it applies only when the extra is missing.
				long defaultMaxAgeMillisecs = (24 * 60 * 60 * 1000);	// 24 hours
				final long presetPlaylistMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);

				if ((filename != null) && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, presetPlaylistMaxAgeMillisecs);

					// Any of the three cancel signals wins, even when loadPlaylist returned a
					// playlist, and that playlist is then dropped.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						handlePlaylistLoaded(filename, loadedPlaylist);
					}
					else
					{
						// Not found, stale or failed to load
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, for example STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename ends the load without any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// expand from existing loaded playlist

				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;

					// All four ids must be supplied, because a missing extra defaults to 0, which
					// is not a valid resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String saveAsPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = (!"".equals(saveAsPlaylistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = expandPlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					// expandPlaylist has already reported a cancel received before it began
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						return;
					}

					// Catches a cancel that reached the expander while it was building the
					// playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, before the current playlist
						// is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the expanded playlist as current before receivers are notified
							setCurrentPlaylist(expandedPlaylist);

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// The save uses the expanded playlist, so the status moves from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding)
						{
							savePlaylist(expandedPlaylist, saveAsPlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final Playlist currentPlaylist = getCurrentPlaylist();

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist or a missing filename makes savePlaylist broadcast
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{

		// Runs on the main thread as soon as the intent arrives, so it reaches work already in
		// progress; the cancel intent is still passed to super and later reaches onHandleIntent,
		// where it does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}

			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			// stopSelf() without a start id stops the service even when requests are still queued,
			// so onDestroy follows.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startid);
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		// A new loader for each call, stored in the field so a cancel can reach it while load() is
		// blocking.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is captured before reading, so age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					// Loading was cancelled (the caller reports it) or failed
					if (playlistFile.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Check if new/old according to how old we're allowed to load
					long age = now - playlistFile.date;

					// Example: maxAge 86,400,000 and a file dated 25 hours earlier gives age
					// 90,000,000 > maxAge, so STALE; a date in the future (age < 0) is also STALE;
					// maxAge 0 accepts any date.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Load the actual playlist
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before it becomes current and
						// before the loaded broadcast is sent.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void handlePlaylistLoaded(String filename, Playlist loadedPlaylist)
	{
		// Set the loaded playlist as current before receivers are notified
		setCurrentPlaylist(loadedPlaylist);

		if (loadedPlaylist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private Playlist expandPlaylist(Playlist parentPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		Playlist result = null;

		// A cancel that arrives before expansion is reported here, and onHandleIntent returns when
		// it sees CANCELLED_EXPANDING.
		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, parentPlaylist.id);
		}
		else if (parentPlaylist != null)
		{
			Resources resources = getResources();

			if (resources != null)
			{
				// Stored in the field so onStartCommand and onDestroy can cancel it while it
				// builds.
				playlistExpander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
				if (playlistExpander != null)
				{
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);

					// The parent's name, author and description are copied, so the expanded
					// playlist keeps the parent's metadata and id.
					playlistExpander.name = parentPlaylist.name;
					playlistExpander.author = parentPlaylist.author;
					playlistExpander.description = parentPlaylist.description;

					result = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
							.build();
				}
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = false;

		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces any loader in the field; onDestroy leaves it alone while the status is
			// SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);

					ok = true;

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the field and the preferences together, so each status is stored before the broadcast
	 * that follows it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(SHAREDPREFS_STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always included, while filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
