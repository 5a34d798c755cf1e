package com.rentevex.acc;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app file of that
 * name on a worker thread. Started as a foreground service. Broadcasts SAVED, CANCELLED (no such
 * map) or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.rentevex.acc.AudioCacheSaver.";
	private static final String EXTRA_FILENAME = "com.rentevex.acc.extra.FILENAME";
	private static final String EXTRA_ERROR_MESSAGE = "com.rentevex.acc.extra.ERROR_MESSAGE";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		showSavingNotification(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	/** Puts a service started with startForegroundService in the foreground while it saves. */
	static void showSavingNotification(Service service, int id)
	{
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setOngoing(true)
				.build();
		service.startForeground(id, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		String name = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(name);
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		if (map == null) {
			result.setAction(PREFIX + "broadcast.CANCELLED");
		} else {
			try {
				map.write(getFileStreamPath(name));
				result.setAction(PREFIX + "broadcast.SAVED");
			} catch (IOException | IllegalArgumentException e) {
				result.setAction(PREFIX + "broadcast.ERROR");
				result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
