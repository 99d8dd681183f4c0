package com.Zalreno.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache map of the file AUDIO_CACHE_FILENAME, which is not the
 * current one, and writes that file. It broadcasts SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.enterForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.KEY");
		Intent result = new Intent("com.Zalreno.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR");
		try
		{
			// The registered map of the file, else the one stored in it, else a new one.
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				map = new AudioCacheMap(null);
				if (file.exists())
				{
					map.readJson(file);
				}
			}

			map.setPath(key, intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.writeJson(file);
			result.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED");
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace();
		}

		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
