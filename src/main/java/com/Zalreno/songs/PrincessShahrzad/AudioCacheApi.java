package com.Zalreno.songs.PrincessShahrzad;

/**
 * What the audio cache tells its users.
 */
public interface AudioCacheApi
{
	/**
	 * Told each time the status of a cache item is set.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
