/*
 * Runs an Android service that owns the current audio cache map and answers commands from
 * onStartCommand or the bound API. It starts downloads, cache-file loads and saves through helper
 * services, and turns their local broadcasts into its own AudioCache broadcasts. Each queued
 * download raises activeDownloads and shows a foreground notification. The four receiver classes
 * lower that count on each final event; once it reaches zero, the service saves if anything
 * changed and leaves the foreground. The savingFileName, loadingFileName and pendingCacheName
 * fields keep one save and one load per name in flight. statusListener stamps lastModifiedTime,
 * which hasChangedSinceSave compares with lastSavedTime.
 */
package com.rentevex.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.rentevex.acc.CacheItem.CacheEntryState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Handles FileDownloader broadcasts. An event counts only when its cache filename is the
	 * current one or its key is already in the current cache. A DOWNLOADED event for another cache
	 * name is also passed on to AudioCacheUpdater, so that cache's file records the result.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isCurrent;
			String cacheName = intent.getStringExtra("com.rentevex.acc.extra.AUDIO_CACHE_FILENAME");
			// When the broadcast carries no cache filename, isCurrent is false, so the event
			// counts only if the key is already in the current cache.
			isCurrent = cacheName != null && cacheName.equals(currentCacheName);
			if ("com.rentevex.acc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.rentevex.acc.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent ||
						cache.isInCache(key))) {
					String path = intent.getStringExtra("com.rentevex.acc.extra.TO_PATH");
					cache.setState(key, CacheEntryState.DOWNLOADING);
					// Recording the key makes the later DOWNLOADED, CANCELLED or ERROR event treat
					// it as pending and lower activeDownloads. The count itself was raised
					// earlier, in showForegroundNotification.
					addPendingDownload(key);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.rentevex.acc.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.rentevex.acc.extra.FROM_URI", key);
					downloadingIntent.putExtra("com.rentevex.acc.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.rentevex.acc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.rentevex.acc.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.isInCache(key)) {
						String path = intent.getStringExtra("com.rentevex.acc.extra.TO_PATH");
						// The entry is marked available and DOWNLOADED before the DOWNLOADED
						// broadcast below goes out, so receivers that query the cache see the
						// finished state.
						cache.setAvailable(key, true);
						cache.setState(key,CacheEntryState.DOWNLOADED);

						// Autoplay fires only when the flag is set and an intent was supplied; a
						// PendingIntent that has been cancelled is silently skipped.
						if (intent.getBooleanExtra("com.rentevex.acc.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.rentevex.acc.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException err)
								{
								}
							}
						}

						// wasPending must be read before the key is removed below, because
						// afterwards isPendingDownload(key) returns false and the count would
						// never drop.
						boolean wasPending = isCurrent || isPendingDownload(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						// Example: two queued downloads leave activeDownloads at 2. The first
						// DOWNLOADED brings it to 1 and the notification stays. The second brings
						// it to 0, which starts a save if anything changed and removes the
						// foreground notification. Clamping at zero keeps stray extra events from
						// driving the count negative.
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Let updater service update non-active cache.
					if (!isCurrent) {
						// For a non-current cache, the updater gets all the downloader's extras
						// plus the cache filename, key and path. It is started as a foreground
						// service, so it must call startForeground itself.
						String path = intent.getStringExtra("com.rentevex.acc.extra.TO_PATH");
						if (cacheName != null && cacheName.length() > 0 && key != null && key.length() > 0
								&& path != null && path.length() > 0) {
							Intent updaterIntent = new Intent("com.rentevex.acc.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.rentevex.acc.extra.AUDIO_CACHE_FILENAME", cacheName);
							updaterIntent.putExtra("com.rentevex.acc.extra.KEY", key);
							updaterIntent.putExtra("com.rentevex.acc.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			// The notification title is the last path segment after '/' or, failing that, '\\'.
			// For example, "/x/audio/a.mp3" gives "a.mp3", and a null path gives an empty title.
			// The byte counts are cast to int for setProgress.
			if ("com.rentevex.acc.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.rentevex.acc.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.isInCache(key)) {
						long downloaded = intent.getLongExtra("com.rentevex.acc.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.rentevex.acc.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.rentevex.acc.extra.TO_PATH");
						String title = path;
						if (title != null) {
							int idx = title.lastIndexOf('/');
							if (idx < 0) {
								idx = title.lastIndexOf('\\');
							}
							if (idx >= 0) {
								title = title.substring(idx + 1);
							}
						} else {
							title = "";
						}
						Notification notification = getNotificationBuilder()
								.setContentText(title)
								.setProgress((int) total, (int) downloaded, false)
								.build();
						// This uses the same id as startForeground, so it replaces the foreground
						// notification's content instead of posting a second notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			// A cancel updates the entry state but sends no AudioCache broadcast. Only
			// current-cache or pending keys lower activeDownloads.
			if ("com.rentevex.acc.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.rentevex.acc.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.isInCache(key)) {
						cache.setState(key, CacheEntryState.CANCELLED);
						if (isCurrent || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.rentevex.acc.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.rentevex.acc.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.isInCache(key)) {
						cache.setState(key, CacheEntryState.ERROR);
						String errMsg = intent.getStringExtra("com.rentevex.acc.extra.ERROR_MESSAGE");
						// With a message, the message goes out under ERROR_MESSAGE and the key under
						// FILE. Without one, broadcastError sends an empty FILE.
						if (errMsg != null && errMsg.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.rentevex.acc.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.rentevex.acc.extra.ERROR_MESSAGE", errMsg);
							errorIntent.putExtra("com.rentevex.acc.extra.FILE", key);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}

						// Same bookkeeping as for CANCELLED: drop the pending key, lower the
						// count, and at zero save if changed and leave the foreground.
						if (isCurrent || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on saver results whose filename equals savingFileName, so results for any other
	 * save are ignored. Each outcome clears savingFileName and then starts the load that
	 * pendingCacheName deferred. Only SAVED advances lastSavedTime, so after CANCELLED or ERROR
	 * hasChangedSinceSave stays true and the next saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.rentevex.acc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String cacheName = intent.getStringExtra("com.rentevex.acc.extra.FILENAME");
				if (cacheName != null && cacheName.equals(savingFileName)) {
					// Setting lastSavedTime to now makes hasChangedSinceSave false until the next
					// status change stamps lastModifiedTime.
					lastSavedTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.rentevex.acc.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.rentevex.acc.extra.FILENAME", cacheName);
					localBroadcastManager.sendBroadcast(savedIntent);
					// Clearing the name lets startSavingCache accept a new save under the same
					// name.
					savingFileName = "";

					if (pendingCacheName != null && pendingCacheName.length() > 0) {
						loadCacheFile(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}

			if ("com.rentevex.acc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cacheName = intent.getStringExtra("com.rentevex.acc.extra.FILENAME");
				if (cacheName != null && cacheName.equals(savingFileName)) {
					broadcastCancelled(cacheName);
					savingFileName = "";

					if (pendingCacheName != null && pendingCacheName.length() > 0) {
						loadCacheFile(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}

			if ("com.rentevex.acc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String cacheName = intent.getStringExtra("com.rentevex.acc.extra.FILENAME");
				if (cacheName != null && cacheName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (pendingCacheName != null && pendingCacheName.length() > 0) {
						loadCacheFile(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. Plain loads come from loadCacheFile and are tracked by
	 * loadingFileName. Merge-and-delete loads come from loadCacheIfNeeded, carry MERGE_AND_DELETE,
	 * and are not tracked by loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.rentevex.acc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra("com.rentevex.acc.extra.FILENAME");
				if (cacheName != null && cacheName.length() > 0) {
					// The map loaded for another name takes over the listeners and, through merge,
					// the current entries. It then becomes the current cache under
					// currentCacheName. Its own file is deleted and marked not found, so
					// loadCacheIfNeeded never requests it again.
					if (intent.getBooleanExtra("com.rentevex.acc.extra.MERGE_AND_DELETE", false)) {
						// Merge into current cache and delete the file.
						if (cacheName != null && cacheName.length() > 0 &&
								!cacheName.equals(currentCacheName)) {
							// When no map is registered under the loaded name, nothing is merged,
							// deleted or broadcast.
							AudioCacheMap map = getCache(cacheName);
							if (map != null) {
								if (map != null) {
									map.deleteListener = deleteListener;
									map.statusListener = statusListener;
									if (map != cache && cache != null) {
										// map.merge receives the outgoing current cache before map
										// replaces it, so entries and states held only in memory
										// are carried over.
										map.merge(cache);
									}
									cache = map;
									// With an empty currentCacheName, registerCache ignores the
									// call, and the merged map is then current but not registered
									// under any name.
									registerCache(currentCacheName, cache);
								}

								// Delete the file.
								File file = getFileStreamPath(cacheName);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									// The callback ignores the result; the not-found mark below is
									// written whether or not the delete succeeds.
									AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
										public void onDeleted(final boolean success) {
										}
									});
									deleter.execute(path);
								}

								markNotFound(AudioCacheService.this, cacheName);

								// Discard the cache we just merged into the current cache.
								if (cacheName != null && cacheName.length() > 0) {
									if (cachesByName != null) {
										// Once removed, getCache(cacheName) returns null, so the
										// merged-away map cannot be picked up again by name.
										cachesByName.remove(cacheName);
									}
								}

								// Stamping lastModifiedTime marks the merged cache as unsaved, so
								// the next saveIfChanged writes it under the current name.
								lastModifiedTime = System.currentTimeMillis();
								broadcastLoaded(cacheName);
							}
						}
					} else {
						// setCurrentCache with keepState merges the in-memory cache into the
						// loaded map. If the loader registered no map, setCurrentCache makes an
						// empty one and calls loadCacheFile, which does nothing because
						// loadingFileName still holds this name. That is why loadingFileName is
						// cleared only afterwards.
						if (cacheName.equals(currentCacheName)) {
							setCurrentCache(cacheName, true);
							if (cacheName.equals(pendingCacheName)) {
								pendingCacheName = "";
							}
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(cacheName);
							loadingFileName = "";
						} else if (cacheName.equals(loadingFileName)) {
							loadingFileName = "";
						}
					}
				}
			}

			if ("com.rentevex.acc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cacheName = intent.getStringExtra("com.rentevex.acc.extra.FILENAME");
				if (cacheName != null && cacheName.equals(loadingFileName)) {
					broadcastCancelled(cacheName);
					loadingFileName = "";
				}
			}

			// For merge-and-delete loads, a missing file is remembered in preferences so the same
			// name is not requested again. For plain loads that are being tracked, it becomes an
			// error broadcast.
			if ("com.rentevex.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String cacheName = intent.getStringExtra("com.rentevex.acc.extra.FILENAME");
				if (intent.getBooleanExtra("com.rentevex.acc.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, cacheName);
				} else {
					if (cacheName != null && cacheName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}

			if ("com.rentevex.acc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String cacheName = intent.getStringExtra("com.rentevex.acc.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without a not-found mark, so a
				// later loadCacheIfNeeded for that name tries again.
				if (!intent.getBooleanExtra("com.rentevex.acc.extra.MERGE_AND_DELETE", false)) {
					if (cacheName != null && cacheName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that finished into non-current caches. SAVED
	 * broadcasts DOWNLOADED whether or not the key is pending, but activeDownloads falls only for
	 * keys in pendingDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.rentevex.acc.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.rentevex.acc.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.rentevex.acc.extra.PATH");

					// Autoplay fires here for downloads routed through the updater, matching the
					// downloader path for the current cache.
					if (intent.getBooleanExtra("com.rentevex.acc.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.rentevex.acc.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException err)
							{
							}
						}
					}

					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}

			if ("com.rentevex.acc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.rentevex.acc.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.rentevex.acc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.rentevex.acc.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * An empty name means no current cache yet; setCurrentCacheName then switches with keepState
	 * so in-memory entries survive.
	 */
	private String currentCacheName = "";
	/**
	 * Static, so registered maps outlive a single service instance. It is created lazily by
	 * registerCache and stays null until the first registration.
	 */
	private static Map<String, AudioCacheMap> cachesByName;
	private AudioCacheApi.CacheStatusListener listener;
	/**
	 * Name whose save is running, or empty when none is; startSavingCache refuses a second save of
	 * the same name.
	 */
	private String savingFileName;
	/**
	 * Name whose plain load is running, or empty when none is; loadCacheFile refuses to start a
	 * second load of it.
	 */
	private String loadingFileName;
	/**
	 * A cache load deferred until the running save finishes; each saver outcome starts it and
	 * clears it.
	 */
	private String pendingCacheName = "";
	/**
	 * Keys with a download this service counts in activeDownloads. It is null rather than empty:
	 * every removal site resets it to null once it empties.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of queued downloads not yet ended; each final event lowers it, and it is clamped so
	 * it never goes below zero.
	 */
	private int activeDownloads;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private long lastSavedTime;
	/**
	 * Wall-clock milliseconds; hasChangedSinceSave compares this with lastSavedTime.
	 */
	private long lastModifiedTime;

	/**
	 * Turns file-deletion results reported by the cache map into DELETED broadcasts, or into ERROR
	 * broadcasts with a formatted message.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		public void onFileDeleted(final String key, final String path, final boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Declared after deleteListener so the initializer gets a non-null listener. statusListener is
	 * initialized after this field, so onCreate attaches it.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Each entry state change stamps lastModifiedTime so a save becomes due. It then broadcasts
	 * STATUS_CHANGE with the state name and key, and forwards the change to listener when one is
	 * set.
	 */
	private AudioCacheApi.CacheStatusListener statusListener = new AudioCacheApi.CacheStatusListener() {
		public void onStateChanged(final String key, final CacheEntryState state) {
			lastModifiedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.rentevex.acc.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.rentevex.acc.extra.STATUS", state.name());
			intent.putExtra("com.rentevex.acc.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStateChanged(key, state);
			}
		}
	};

	/**
	 * Size argument given to every AudioCacheMap this class constructs.
	 */
	static int defaultCacheSize(){ return 1024; }

	/**
	 * Called once per queued download. The count it raises is lowered by the receivers'
	 * DOWNLOADED, CANCELLED, ERROR or updater events.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Registers a named cache that can be retrieved across service instances.
	public static void registerCache(final String theName, final AudioCacheMap theCache)
	{
		// A null or empty name is ignored. A null cache removes the entry instead, which matters
		// because ConcurrentHashMap rejects null values.
		if (theName != null && theName.length() > 0) {
			if (cachesByName == null) {
				cachesByName = new ConcurrentHashMap<>();
			}
			if (cachesByName != null) {
				if (theCache != null) {
					cachesByName.put(theName, theCache);
				} else {
					cachesByName.remove(theName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any cache has been registered, or when the
	 * name is unknown.
	 */
	public static AudioCacheMap getCache(final String theName)
	{
		AudioCacheMap ret = null;
		if (theName != null && theName.length() > 0) {
			if (cachesByName != null) {
				ret = cachesByName.get(theName);
			}
		}
		return ret;
	}

	/**
	 * Stores a "notfound_" plus name flag in the service's private preferences; loadCacheIfNeeded
	 * reads the flag and skips that name. apply writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, final String cacheName)
	{
		if (cacheName != null && cacheName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + cacheName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under the name before the saver starts, and the saver receives only
	 * the name. A request for the name already being saved is dropped.
	 */
	private void startSavingCache(final String cacheName, final AudioCacheMap theCache)
	{
		if (cacheName != null && cacheName.length() > 0 &&
				theCache != null &&
				!cacheName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(cacheName, theCache);
			intent.putExtra("com.rentevex.acc.extra.FILENAME", cacheName);
			savingFileName = cacheName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Without a registered map, a fresh empty map is registered and its file load is started; the
	 * loaded data arrives later through LOADED. With a registered map, the listeners move to it,
	 * and with keepState the outgoing cache is passed to its merge before it becomes current.
	 */
	private void setCurrentCache(final String theName, final boolean keepState)
	{
		AudioCacheMap map = getCache(theName);
		if (map == null) {
			this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
			this.cache.statusListener = this.statusListener;
			registerCache(theName, this.cache);
			loadCacheFile(theName);
		} else {
			map.deleteListener = this.deleteListener;
			map.statusListener = this.statusListener;
			if (keepState && this.cache != null && map != this.cache) {
				map.merge(this.cache);
			}
			this.cache = map;
		}
		this.currentCacheName = theName;
	}

	private void saveIfChanged()
	{
		if (hasChangedSinceSave()) {
			startSavingCache(this.currentCacheName, this.cache);
		}
	}

	private void saveCache(final String theName)
	{
		startSavingCache(theName, this.cache);
	}

	/**
	 * theName must be non-null. Example: switching from "a" to "b" registers and saves the
	 * outgoing map as "a", then makes "b" current without merging. Switching from an empty name
	 * keeps the in-memory entries by merging them into "b".
	 */
	public final void setCurrentCacheName(final String theName)
	{
		if (theName.length() > 0) {
			if (this.cache != null) {
				if (theName.equals(this.currentCacheName)) {
					return;
				}

				if (this.currentCacheName == null || this.currentCacheName.length() <= 0) {
					setCurrentCache(theName, true);
					return;
				} else {
					registerCache(this.currentCacheName, this.cache);
					saveCache(this.currentCacheName);
				}
			}
			setCurrentCache(theName, false);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients reach this service's API through the LocalBinder wrapper.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		ConnectivityChecker.init(this);
		// Sets the download folder for every cache map to an "audio" folder under the app cache
		// directory.
		AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Channel id "audio_cache" must exist on Android O and later before
		// getNotificationBuilder's notifications can show.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already made a map, so this only replaces a null or EMPTY_MAP
		// cache.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY_MAP) {
			this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
		}
		this.cache.statusListener = this.statusListener;

		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentevex.acc.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.rentevex.acc.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.rentevex.acc.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.rentevex.acc.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.rentevex.acc.FileDownloader.broadcast.ERROR");
			// The receivers are registered through LocalBroadcastManager, so only broadcasts sent
			// inside this app's process reach them.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}
		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentevex.acc.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.rentevex.acc.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.rentevex.acc.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
				this.savingFileName = "";
			}
		}
		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentevex.acc.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.rentevex.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.rentevex.acc.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.rentevex.acc.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFileName = "";
			}
		}
		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentevex.acc.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.rentevex.acc.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.rentevex.acc.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so any saver results that arrive after this point go
		// unseen.
		if (this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}
		if (this.updaterReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// The final save runs after the receivers are gone; startSavingCache registers the map
		// statically, so the saver can still reach it under the name.
		saveIfChanged();

		if (this.cache != null) {
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to the current cache name
		// when FILENAME is missing or empty, and SET_ITEM does nothing.
		String action = intent.getAction();
		if (action.equals("com.rentevex.acc.AudioCache.action.START")) {
			// Only starts the service.
		} else if (action.equals("com.rentevex.acc.AudioCache.action.SAVE_CACHE")) {
			String cacheName = intent.getStringExtra("com.rentevex.acc.extra.FILENAME");
			if ((cacheName == null || cacheName.length() == 0) && this.currentCacheName != null
					&& this.currentCacheName.length() > 0) {
				cacheName = this.currentCacheName;
			}
			// With ONLY_IF_CHANGED set, the save runs only if a status change happened after the
			// last successful save.
			if (!intent.getBooleanExtra("com.rentevex.acc.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
				saveCache(cacheName);
			}
		} else if (action.equals("com.rentevex.acc.AudioCache.action.LOAD_CACHE")) {
			String cacheName = intent.getStringExtra("com.rentevex.acc.extra.FILENAME");
			if ((cacheName == null || cacheName.length() == 0) && this.currentCacheName != null
					&& this.currentCacheName.length() > 0) {
				cacheName = this.currentCacheName;
			}
			loadCacheFile(cacheName);
		} else if (action.equals("com.rentevex.acc.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.rentevex.acc.AudioCache.action.DOWNLOAD")) {
			downloadFile(intent.getStringExtra("com.rentevex.acc.extra.FROM_URI"),
					intent.getBooleanExtra("com.rentevex.acc.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.rentevex.acc.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.rentevex.acc.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.rentevex.acc.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.rentevex.acc.extra.FROM_URI"));
		}
		// START_NOT_STICKY: the system will not recreate the service with a null intent,
		// which the getAction call above relies on.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	/**
	 * ArraySet ignores duplicates, so adding a key twice still leaves one entry.
	 */
	private void addPendingDownload(final String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	final boolean isPendingDownload(final String key) {
		return pendingDownloads != null && key != null &&
				pendingDownloads.contains(key);
	}

	/**
	 * Skips a null or empty name and the name already loading. loadingFileName is set before
	 * startService so the loader receiver can match the result.
	 */
	final void loadCacheFile(final String theName)
	{
		if (theName != null && theName.length() > 0 && !theName.equals(this.loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.rentevex.acc.extra.FILENAME", theName);
			this.loadingFileName = theName;
			startService(intent);

			if (theName.equals(this.pendingCacheName)) {
				this.pendingCacheName = "";
			}
		}
	}

	private void broadcastAlreadyInCache(final String key, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.rentevex.acc.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rentevex.acc.extra.FROM_URI", key);
		intent.putExtra("com.rentevex.acc.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String cacheFileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.rentevex.acc.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rentevex.acc.extra.FILENAME", cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String key, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.rentevex.acc.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rentevex.acc.extra.FROM_URI", key);
		intent.putExtra("com.rentevex.acc.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String key, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.rentevex.acc.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rentevex.acc.extra.FROM_URI", key);
		intent.putExtra("com.rentevex.acc.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR with an empty FILE and no message, so receivers cannot tell which item or
	 * file failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.rentevex.acc.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rentevex.acc.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String file, final String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.rentevex.acc.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rentevex.acc.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.rentevex.acc.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String cacheFileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.rentevex.acc.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rentevex.acc.extra.FILENAME", cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled. The count and state change later, when the
	 * downloader's CANCELLED broadcast arrives.
	 */
	@Override
	public final void cancelDownload(String key)
	{
		if (this.cache != null && key != null && key.length() > 0) {
			CacheEntryState state = this.cache.getState(key);
			if (state == CacheEntryState.QUEUED || state == CacheEntryState.DOWNLOADING) {
				Intent intent = new Intent("com.rentevex.acc.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.rentevex.acc.extra.FROM_URI", key);
				intent.putExtra("com.rentevex.acc.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.rentevex.acc.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true once connectivity is present and the key is downloaded, even if the path is
	 * empty or the asynchronous delete later fails. When the file is already gone, the entry is
	 * reset at once without a DELETED broadcast.
	 */
	public final boolean deleteCachedFile(final String key)
	{
		if (this.cache != null && key != null && key.length() > 0 &&
				ConnectivityChecker.isConnected() &&
				this.cache.isDownloaded(key)) {
			final String path = this.cache.getFilePath(key);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The callback may run after onDestroy has dropped this.cache.
					final AudioCacheMap map = this.cache;
					AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
						public void onDeleted(final boolean success) {
							if (success) {
								map.setAvailable(key, false);
								map.setState(key, CacheEntryState.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleter.execute(path);
				} else {
					this.cache.setAvailable(key, false);
					this.cache.setState(key, CacheEntryState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * A pending key returns true at once, without a second notification or count. A downloaded key
	 * whose file still exists becomes READY and is reported as ALREADY_IN_CACHE. If that file has
	 * vanished, the method falls through and downloads again.
	 */
	public final boolean downloadFile(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
	{
		if (isPendingDownload(key)) {
			return true;
		}

		if (this.cache != null && key != null && key.length() > 0) {
			if (!overwrite && this.cache.isDownloaded(key)) {
				String path = this.cache.getFilePath(key);
				File file = new File(path);
				if (file.exists()) {
					this.cache.setState(key, CacheEntryState.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}

			// Without connectivity, nothing is queued and the method returns false. Only a queued
			// download shows the foreground notification and raises the count.
			if (ConnectivityChecker.isConnected()) {
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				showForegroundNotification(notification);
				this.cache.setState(key,CacheEntryState.QUEUED);
				File folder = new File(this.cache.getDirectory());
				folder.mkdirs();

				// The download path is made and stored on the entry first, so getFilePath below
				// returns the destination handed to the downloader.
				String path = this.cache.makeDownloadPath(key);
				this.cache.setDownloadPath(key, path);

				final String contentType = "audio/*";
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.rentevex.acc.extra.FROM_URI", key);
				downloadIntent.putExtra("com.rentevex.acc.extra.TO_PATH", this.cache.getFilePath(key));
				downloadIntent.putExtra("com.rentevex.acc.extra.ACCEPT_HEADER", contentType);
				downloadIntent.putExtra("com.rentevex.acc.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("com.rentevex.acc.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
				downloadIntent.putExtra("com.rentevex.acc.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.rentevex.acc.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.rentevex.acc.extra.OVERWRITE", false);
				ArrayList<String> rejecters = new ArrayList<String>();
				rejecters.add("text/html");
				downloadIntent.putStringArrayListExtra("com.rentevex.acc.extra.UNACCEPTABLE_MIME_TYPES", rejecters);
				startService(downloadIntent);

				addPendingDownload(key);
				return true;
			}
		}
		return false;
	}

	/**
	 * One builder is shared and mutated. Content text or progress set by an earlier PROGRESS event
	 * therefore carries over until it is overwritten; for example, downloadFile resets the text to
	 * "" but not the progress bar.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * These accessors return "", false or CacheItem.empty() when cache is null, as it is after
	 * onDestroy.
	 */
	public final String getCacheDirectory()
	{
		return this.cache != null ? this.cache.getDirectory() : "";
	}

	public final CacheItem getItem(final String key)
	{
		return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
	}

	public final String getFilePath(final String key)
	{
		return this.cache != null ? this.cache.getFilePath(key) : "";
	}

	public final String getFileName(final String key)
	{
		return this.cache != null ? this.cache.getFileName(key) : "";
	}

	public final boolean isDownloaded(final String key)
	{
		return this.cache != null ? this.cache.isDownloaded(key) : false;
	}

	public final boolean isInCache(String key) {
		return this.cache != null ? this.cache.isInCache(key) : false;
	}

	/**
	 * theName must be non-null. Names flagged not found and the current name are skipped; any
	 * other name is loaded with MERGE_AND_DELETE so its entries fold into the current cache.
	 */
	public final void loadCacheIfNeeded(final String theName)
	{
		if (theName.length() > 0) {
			boolean notFound = false;
			if (theName != null && theName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + theName, false);
				}
			}
			if (!notFound) {
				if (!theName.equals(this.currentCacheName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.rentevex.acc.extra.FILENAME", theName);
					intent.putExtra("com.rentevex.acc.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Plain download: no overwrite, no autoplay.
	 */
	public final boolean download(final String key) {
		return downloadFile(key, false, false, null);
	}

	public final void setItemAvailable(String key, boolean available)
	{
		if (this.cache != null) {
			this.cache.setAvailable(key, available);
		}
	}

	public final void setItemProgress(String key, int progress)
	{
		if (this.cache != null) {
			this.cache.setProgress(key, progress);
		}
	}

	public final void setItemProgressAndState(String key, int progress, CacheEntryState state)
	{
		if (this.cache != null) {
			this.cache.setProgressAndState(key, progress, state);
		}
	}

	public final void setItemState(String key, CacheEntryState state)
	{
		if (this.cache != null) {
			this.cache.setState(key, state);
		}
	}

	/**
	 * Both times start at zero, so this is false until the first status change.
	 */
	private boolean hasChangedSinceSave()
	{
		return this.lastModifiedTime > this.lastSavedTime;
	}
}
