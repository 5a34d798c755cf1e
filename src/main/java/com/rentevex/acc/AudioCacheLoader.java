package com.rentevex.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file named FILENAME on a worker thread and registers the map under that name
 * (AudioCacheService.registerCache). Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (no name) or
 * ERROR, with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.rentevex.acc.AudioCacheLoader.";
	private static final String EXTRA_FILENAME = "com.rentevex.acc.extra.FILENAME";
	private static final String EXTRA_ERROR_MESSAGE = "com.rentevex.acc.extra.ERROR_MESSAGE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		String name = intent.getStringExtra(EXTRA_FILENAME);
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		if (name == null || name.length() == 0) {
			result.setAction(PREFIX + "broadcast.CANCELLED");
		} else {
			try {
				File file = getFileStreamPath(name);
				if (!file.exists()) {
					result.setAction(PREFIX + "broadcast.FILE_NOT_FOUND");
				} else {
					AudioCacheService.registerCache(name, AudioCacheMap.read(file, AudioCacheService.defaultCacheSize()));
					result.setAction(PREFIX + "broadcast.LOADED");
				}
			} catch (IOException | IllegalArgumentException e) {
				result.setAction(PREFIX + "broadcast.ERROR");
				result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
