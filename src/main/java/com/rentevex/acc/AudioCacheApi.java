package com.rentevex.acc;

/**
 * What AudioCacheService offers besides its bound queries.
 */
public interface AudioCacheApi
{
	void cancelDownload(String key);

	interface CacheStatusListener
	{
		void onStateChanged(String key, CacheItem.CacheEntryState state);
	}
}
