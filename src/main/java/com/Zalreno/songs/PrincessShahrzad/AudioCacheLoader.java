package com.Zalreno.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map of the app-private file FILENAME and registers it under that name. It
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the extras it was given (FILENAME and
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME");
		Intent result = new Intent("com.Zalreno.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR");
		if (filename != null && filename.length() > 0)
		{
			File file = getFileStreamPath(filename);
			// A file that a merge deleted stays not found.
			if (AudioCacheService.isNotFound(this, filename) || !file.exists())
			{
				result.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			}
			else
			{
				try
				{
					AudioCacheMap map = new AudioCacheMap(null);
					map.readJson(file);
					AudioCacheService.putCacheMap(filename, map);
					result.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED");
				}
				catch (IOException | JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
