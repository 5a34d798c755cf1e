package com.rentevex.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.rentevex.acc.CacheItem.CacheEntryState;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache named AUDIO_CACHE_FILENAME (its
 * registered map, else its file) and saves that cache to its file, on a worker thread. Started as a
 * foreground service. Broadcasts SAVED, CANCELLED (no such cache, or no key or path) or ERROR, with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "com.rentevex.acc.AudioCacheUpdater.";
	private static final String ACTION_SET_DOWNLOADED = PREFIX + "action.SET_DOWNLOADED";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.rentevex.acc.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.rentevex.acc.extra.KEY";
	private static final String EXTRA_PATH = "com.rentevex.acc.extra.PATH";
	private static final String EXTRA_ERROR_MESSAGE = "com.rentevex.acc.extra.ERROR_MESSAGE";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.showSavingNotification(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		try {
			AudioCacheMap map = AudioCacheService.getCache(name);
			File file = name != null && name.length() > 0 ? getFileStreamPath(name) : null;
			if (map == null && file != null && file.exists()) {
				map = AudioCacheMap.read(file, AudioCacheService.defaultCacheSize());
			}
			if (map == null || key == null || key.length() == 0 || path == null || path.length() == 0) {
				result.setAction(PREFIX + "broadcast.CANCELLED");
			} else {
				map.setDownloadPath(key, path);
				map.setAvailable(key, true);
				map.setState(key, CacheEntryState.DOWNLOADED);
				map.write(file);
				result.setAction(PREFIX + "broadcast.SAVED");
			}
		} catch (IOException | IllegalArgumentException e) {
			result.setAction(PREFIX + "broadcast.ERROR");
			result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
