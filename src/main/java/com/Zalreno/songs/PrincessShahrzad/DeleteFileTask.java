package com.Zalreno.songs.PrincessShahrzad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the callback whether all of them went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onDone(boolean deleted);
	}

	private final Callback	callback;

	public DeleteFileTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			deleted &= new File(path).delete();
		}

		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDone(deleted);
	}
}
