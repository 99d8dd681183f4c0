package com.Zalreno.songs.PrincessShahrzad;

/**
 * One entry of the audio cache: where the track is stored, how far its download is and whether it
 * is complete.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public volatile String	path		= "";

	public volatile Status	status		= Status.READY;

	public volatile int		progress;

	public volatile boolean	downloaded;

	/** An item with no path, READY and not downloaded.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
