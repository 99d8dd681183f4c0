package com.Zalreno.songs.PrincessShahrzad;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread safe map of the cache items by key, the URI of the track. It is stored as JSON in an
 * app-private file.
 */
public class AudioCacheMap
{
	public static final AudioCacheMap		EMPTY			= new AudioCacheMap(null);

	/**
	 * Told the result of deleting a downloaded file that a merge replaced.
	 */
	public interface DeleteListener
	{
		void onDeleteResult(String key, String filepath, boolean deleted);
	}

	public volatile AudioCacheApi.StatusListener	statusListener;

	public volatile DeleteListener					deleteListener;

	private final Map<String, CacheItem>			items			= new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	public boolean contains(String key)
	{
		return key != null && items.containsKey(key);
	}

	/** The item of the key, or an empty one for an unknown key.
	 */
	public CacheItem getItem(String key)
	{
		CacheItem item = (key != null) ? items.get(key) : null;
		return (item != null) ? item : CacheItem.empty();
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			CacheItem newItem = new CacheItem();
			item = items.putIfAbsent(key, newItem);
			if (item == null)
			{
				item = newItem;
			}
		}

		return item;
	}

	public boolean isDownloaded(String key)
	{
		return getItem(key).downloaded;
	}

	public String getPath(String key)
	{
		return getItem(key).path;
	}

	public void setPath(String key, String path)
	{
		item(key).path = path;
	}

	public void setDownloaded(String key, boolean downloaded)
	{
		item(key).downloaded = downloaded;
	}

	public void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	/** Sets the status, creating the item if needed, and tells the status listener.
	 */
	public void setStatus(String key, CacheItem.Status status)
	{
		item(key).status = status;
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	/** The folder of this app's tracks under the public Music directory.
	 */
	public String getFolder()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "PrincessShahrzad").getPath();
	}

	/** The folder followed by the last path segment of the key's URI.
	 */
	public String generatePath(String key)
	{
		return new File(getFolder(), Uri.parse(key).getLastPathSegment()).getPath();
	}

	/** The entries of the other map go in and win. A replaced entry's downloaded file at another
	 * path is deleted, and the delete listener is told the result.
	 */
	public void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			final String key = entry.getKey();
			CacheItem replaced = items.put(key, entry.getValue());
			if (replaced != null && replaced.downloaded && replaced.path.length() > 0 && !replaced.path.equals(entry.getValue().path))
			{
				final String filepath = replaced.path;
				new DeleteFileTask(new DeleteFileTask.Callback()
				{
					@Override
					public void onDone(boolean deleted)
					{
						DeleteListener listener = deleteListener;
						if (listener != null)
						{
							listener.onDeleteResult(key, filepath, deleted);
						}
					}
				}).execute(filepath);
			}
		}
	}

	/** Writes the items as one JSON object by key.
	 */
	void writeJson(File file) throws IOException, JSONException
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("path", item.path).put("status", item.status.name()).put("downloaded", item.downloaded));
		}

		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try
		{
			writer.write(json.toString());
		}
		finally
		{
			writer.close();
		}
	}

	/** Reads into this map the items that writeJson wrote. A missing file throws
	 * FileNotFoundException.
	 */
	void readJson(File file) throws IOException, JSONException
	{
		StringBuilder text = new StringBuilder();
		Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try
		{
			char[] buffer = new char[4096];
			for (int n; (n = reader.read(buffer)) > 0; )
			{
				text.append(buffer, 0, n);
			}
		}
		finally
		{
			reader.close();
		}

		JSONObject json = new JSONObject(text.toString());
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = item(key);
			item.path = entry.getString("path");
			item.status = CacheItem.Status.valueOf(entry.getString("status"));
			item.downloaded = entry.getBoolean("downloaded");
		}
	}
}
