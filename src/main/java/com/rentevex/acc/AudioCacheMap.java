package com.rentevex.acc;

import android.net.Uri;

import com.rentevex.acc.CacheItem.CacheEntryState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by key, least recently used first. Past its capacity the eldest entry is dropped
 * and its file deleted; deleteListener hears of it. State changes are told to statusListener.
 * Methods may be called from any thread.
 */
public class AudioCacheMap
{
	public interface CacheDeleteListener
	{
		void onFileDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	/** Where downloads go; AudioCacheService sets it from its context. */
	private static volatile String directory = "";

	public volatile AudioCacheApi.CacheStatusListener statusListener;
	public volatile CacheDeleteListener deleteListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	private final Object writeLock = new Object();

	public AudioCacheMap(int capacity, CacheDeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public static void setDirectory(String path)
	{
		directory = path;
	}

	public String getDirectory()
	{
		return directory;
	}

	public synchronized boolean isInCache(String key)
	{
		return key != null && items.containsKey(key);
	}

	public synchronized CacheEntryState getState(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.state : CacheEntryState.READY;
	}

	public synchronized boolean isDownloaded(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.available;
	}

	/** A copy of the entry, or CacheItem.empty() for an unknown key. */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? copy(item) : CacheItem.empty();
	}

	public synchronized String getFilePath(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.path != null ? item.path : "";
	}

	public String getFileName(String key)
	{
		String path = getFilePath(key);
		return path.length() > 0 ? new File(path).getName() : "";
	}

	/** A path in the cache directory, its name taken from the URL's last segment and made unique by the URL's hash. */
	public String makeDownloadPath(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		name = Integer.toHexString(key.hashCode()) + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), name).getPath();
	}

	public void setDownloadPath(String key, String path)
	{
		synchronized (this) {
			CacheItem item = entry(key);
			if (item != null) {
				item.path = path;
			}
		}
		evict();
	}

	public void setAvailable(String key, boolean available)
	{
		synchronized (this) {
			CacheItem item = entry(key);
			if (item != null) {
				item.available = available;
			}
		}
		evict();
	}

	public void setProgress(String key, int progress)
	{
		synchronized (this) {
			CacheItem item = entry(key);
			if (item != null) {
				item.progress = progress;
			}
		}
		evict();
	}

	public void setState(String key, CacheEntryState state)
	{
		setProgressAndState(key, -1, state);
	}

	/** A negative progress leaves the progress as it is. */
	public void setProgressAndState(String key, int progress, CacheEntryState state)
	{
		synchronized (this) {
			CacheItem item = entry(key);
			if (item == null) {
				return;
			}
			item.state = state;
			if (progress >= 0) {
				item.progress = progress;
			}
		}
		evict();
		AudioCacheApi.CacheStatusListener listener = statusListener;
		if (listener != null) {
			listener.onStateChanged(key, state);
		}
	}

	/** Copies the other map's entries in; they replace entries of the same key. */
	public void merge(AudioCacheMap other)
	{
		List<CacheItem> others = other.snapshot();
		synchronized (this) {
			for (CacheItem item : others) {
				items.put(item.key, item);
			}
		}
		evict();
	}

	/**
	 * Writes the entries as JSON, replacing the file only once it is complete. Writes of one map
	 * take turns, so the file ends up with the state of the last write begun.
	 */
	public void write(File file) throws IOException
	{
		synchronized (writeLock) {
			JSONArray array = new JSONArray();
			try {
				for (CacheItem item : snapshot()) {
					JSONObject entry = new JSONObject();
					entry.put("key", item.key);
					entry.put("path", item.path);
					entry.put("state", item.state.name());
					entry.put("progress", item.progress);
					entry.put("available", item.available);
					array.put(entry);
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
			File temp = File.createTempFile(file.getName() + ".tmp", null, file.getParentFile());
			try (OutputStream out = new FileOutputStream(temp)) {
				out.write(array.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (!temp.renameTo(file)) {
				temp.delete();
				throw new IOException("Cannot write " + file);
			}
		}
	}

	/**
	 * Reads a map written by write(File). A download that was queued or running when it was saved
	 * is no longer running, so it reads as READY.
	 */
	public static AudioCacheMap read(File file, int capacity) throws IOException
	{
		byte[] data;
		try (InputStream in = new FileInputStream(file)) {
			data = new byte[(int) file.length()];
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
		}
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		try {
			JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				CacheItem item = new CacheItem(entry.getString("key"));
				item.path = entry.optString("path", "");
				item.state = CacheEntryState.valueOf(entry.getString("state"));
				if (item.state == CacheEntryState.QUEUED || item.state == CacheEntryState.DOWNLOADING) {
					item.state = CacheEntryState.READY;
				}
				item.progress = entry.optInt("progress");
				item.available = entry.optBoolean("available");
				map.items.put(item.key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Bad cache file " + file, e);
		}
		map.evict();
		return map;
	}

	private synchronized List<CacheItem> snapshot()
	{
		List<CacheItem> list = new ArrayList<>(items.size());
		for (CacheItem item : items.values()) {
			list.add(copy(item));
		}
		return list;
	}

	/** The entry for the key, made when missing; null for no key. Call holding the lock. */
	private CacheItem entry(String key)
	{
		if (key == null || key.length() == 0) {
			return null;
		}
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	/** Drops the eldest entries past the capacity and deletes their files. */
	private void evict()
	{
		List<CacheItem> evicted = new ArrayList<>();
		synchronized (this) {
			Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
			while (items.size() > capacity && it.hasNext()) {
				evicted.add(it.next().getValue());
				it.remove();
			}
		}
		for (final CacheItem item : evicted) {
			if (item.path != null && item.path.length() > 0 && new File(item.path).exists()) {
				new AsyncFileDeleter(success -> {
					CacheDeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onFileDeleted(item.key, item.path, success);
					}
				}).execute(item.path);
			}
		}
	}

	private static CacheItem copy(CacheItem item)
	{
		CacheItem c = new CacheItem(item.key);
		c.path = item.path;
		c.state = item.state;
		c.progress = item.progress;
		c.available = item.available;
		return c;
	}
}
