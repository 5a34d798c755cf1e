/*
 * Downloads are queued on one worker thread and run one at a time, in arrival order.
 * onStartCommand records each key in pending before queueing it. The task removes the key when
 * download returns, and stopIfIdle stops the service once pending is empty. Cancelling works by
 * flag: CANCEL puts the key in cancelled, and download checks that set before it starts and before
 * each read. Bytes go to a ".part" file, which is renamed onto TO_PATH only after the stream has
 * ended without a cancel.
 */
package com.rentevex.acc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time on a worker thread, and tells how it
 * goes by local broadcasts that carry the request's extras. The action CANCEL stops a queued or
 * running download of FROM_URI.
 */
public class FileDownloader extends Service
{
	private static final String PREFIX = "com.rentevex.acc.FileDownloader.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FROM_URI = "com.rentevex.acc.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.rentevex.acc.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.rentevex.acc.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.rentevex.acc.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.rentevex.acc.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.rentevex.acc.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.rentevex.acc.extra.ERROR_MESSAGE";
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * One thread, so a second request waits for the first to finish. shutdownNow in onDestroy
	 * interrupts the running task and drops the queued ones.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/** Keys queued or running, and those of them asked to cancel. */
	private final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Volatile because the worker thread reads it in stopIfIdle. stopSelf(int) with the newest
	 * start id stops nothing if a later start has arrived since.
	 */
	private volatile int lastStartId;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// Recorded first, so every stopIfIdle call uses the id of the latest request.
		lastStartId = startId;
		String key = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
		if (key == null || key.length() == 0) {
			stopIfIdle();
		} else if (ACTION_CANCEL.equals(intent.getAction())) {
			// While the key is pending, the worker sees the flag before it starts or between
			// reads, and it sends CANCELLED itself.
			if (pending.contains(key)) {
				cancelled.add(key);
			} else {
				// Nothing here runs it (any more): tell so, that the entry leaves its download state.
				broadcast(BROADCAST_CANCELLED, intent);
				stopIfIdle();
			}
		} else {
			pending.add(key);
			// A new request for a key clears any earlier cancel for that key.
			cancelled.remove(key);
			executor.execute(() -> {
				download(intent);
				// Runs after every outcome of download, whether success, error or cancel.
				pending.remove(intent.getStringExtra(EXTRA_FROM_URI));
				stopIfIdle();
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		executor.shutdownNow();
		super.onDestroy();
	}

	private void stopIfIdle()
	{
		if (pending.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	private void download(Intent request)
	{
		String key = request.getStringExtra(EXTRA_FROM_URI);
		// remove consumes the flag, so a later request for the same key is not cancelled by it.
		if (cancelled.remove(key)) {
			broadcast(BROADCAST_CANCELLED, request);
			return;
		}
		String path = request.getStringExtra(EXTRA_TO_PATH);
		if (path == null || path.length() == 0) {
			error(request, "No file to download " + key + " to");
			return;
		}
		broadcast(BROADCAST_DOWNLOADING, request);
		File file = new File(path);
		File temp = new File(path + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(key).openConnection();
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Only 2xx responses go on. A 404, for example, gives an ERROR broadcast with "HTTP
			// 404 ..." and the key.
			if (code < 200 || code >= 300) {
				error(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + key);
				return;
			}
			String type = connection.getContentType();
			// "audio/mpeg; charset=x" becomes "audio/mpeg" and is compared with each refused type,
			// ignoring case. A missing type becomes "".
			String mime = type != null ? type.split(";")[0].trim() : "";
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (refused != null) {
				for (String r : refused) {
					if (r.equalsIgnoreCase(mime)) {
						error(request, "Unacceptable content type " + mime + ": " + key);
						return;
					}
				}
			}
			// getContentLength gives -1 when the length is unknown, so a total of 0 here means
			// unknown.
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			// Starting at 0 makes the first chunk always send a progress broadcast. After that, at
			// most one is sent per 250 ms.
			long lastReport = 0;
			File folder = file.getParentFile();
			if (folder != null) {
				folder.mkdirs();
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[16384];
				int n;
				// The flag is checked before each read, so a cancel takes effect within one 16 KiB
				// buffer.
				while (!cancelled.contains(key) && (n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
						lastReport = now;
						progress(request, done, total);
					}
				}
			}
			// The loop ends at end of stream or on a cancel. remove tells the two apart and
			// consumes the flag.
			if (cancelled.remove(key)) {
				temp.delete();
				broadcast(BROADCAST_CANCELLED, request);
				return;
			}
			if (!temp.renameTo(file)) {
				temp.delete();
				error(request, "Cannot write " + path);
				return;
			}
			// With an unknown length, the final report gives done as the total, e.g. 5000 of 5000,
			// so receivers see completion.
			progress(request, done, total > 0 ? total : done);
			broadcast(BROADCAST_DOWNLOADED, request);
		} catch (IOException | RuntimeException e) {
			// Any failure deletes the partial file and reports the exception's text.
			temp.delete();
			error(request, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void progress(Intent request, long done, long total)
	{
		Intent intent = message(BROADCAST_PROGRESS, request);
		intent.putExtra(EXTRA_PROGRESS_BYTES, done);
		intent.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcastManager.sendBroadcast(intent);
	}

	private void error(Intent request, String message)
	{
		Intent intent = message(BROADCAST_ERROR, request);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcast(String action, Intent request)
	{
		broadcastManager.sendBroadcast(message(action, request));
	}

	/** The broadcast carries all the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY...). */
	private static Intent message(String action, Intent request)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the extras lets receivers match a broadcast to its request by FROM_URI.
		if (request.getExtras() != null) {
			intent.putExtras(request.getExtras());
		}
		return intent;
	}
}
