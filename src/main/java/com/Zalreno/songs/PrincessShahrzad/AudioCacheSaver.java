/*
 * An IntentService that writes a registered cache map to the app-private file of the same name as
 * JSON. It then broadcasts SAVED, or ERROR with the file name.
 */
package com.Zalreno.songs.PrincessShahrzad;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that app-private file as JSON, and broadcasts
 * SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Enters the foreground on creation, before any intent is handled.
		enterForeground(this);
	}

	/** Services started through ContextCompat.startForegroundService have to enter the
	 * foreground.
	 */
	static void enterForeground(Service service)
	{
		// The notification uses the audio_cache channel and the app name as its title.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(service.getString(R.string.app_name)).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME");
		// A name with no registered map gives null, and the handler goes straight to the ERROR
		// broadcast without writing.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		Intent result = new Intent("com.Zalreno.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR");
		if (map != null)
		{
			try
			{
				// The map's registry name is also its file name in app-private storage.
				map.writeJson(getFileStreamPath(filename));
				result.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED");
			}
			catch (IOException | JSONException e)
			{
				// A failed write leaves the action as ERROR.
				e.printStackTrace();
			}
		}

		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the file name is carried back, not the request's other extras.
		result.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
