package com.rentevex.acc;

/**
 * One entry of an AudioCacheMap: the key (the track's URL), where its file is, and how far it got.
 */
public class CacheItem
{
	public enum CacheEntryState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String key;
	public String path;
	public CacheEntryState state;
	public int progress;
	public boolean available;

	public CacheItem(String key)
	{
		this.key = key;
		this.path = "";
		this.state = CacheEntryState.READY;
	}

	/** An item for a key the cache does not hold. */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
