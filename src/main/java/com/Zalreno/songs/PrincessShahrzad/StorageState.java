package com.Zalreno.songs.PrincessShahrzad;

import android.os.Environment;

/**
 * The state of the external storage that the cached tracks are stored on.
 */
final class StorageState
{
	private StorageState()
	{
	}

	/** True when the external storage is mounted for reading and writing.
	 */
	static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
