/*
 * An IntentService that downloads the URL in FROM_URI to the file at TO_PATH, one request at a
 * time. A refusal or I/O failure deletes the target file and broadcasts ERROR with ERROR_MESSAGE;
 * a success broadcasts DOWNLOADED. Every broadcast copies the request's extras.
 */
package com.Zalreno.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH. It broadcasts DOWNLOADING, PROGRESS as the bytes arrive, then
 * DOWNLOADED or ERROR, each with the extras it was given.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Set in onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager	broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		File toFile = new File(intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.TO_PATH"));

		// Without OVERWRITE an existing file counts as downloaded.
		if (!toFile.exists() || intent.getBooleanExtra("com.Zalreno.songs.PrincessShahrzad.extra.OVERWRITE", false))
		{
			// Sent before connecting, so receivers can mark the item as downloading.
			broadcastManager.sendBroadcast(broadcast(intent, "com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING"));
			String errorMessage;
			try
			{
				// A refusal message and an exception's text both end in the same ERROR path.
				errorMessage = download(intent, toFile);
			}
			catch (IOException e)
			{
				errorMessage = e.toString();
			}

			if (errorMessage != null)
			{
				// The target is deleted on every error, including an older file when OVERWRITE was
				// set.
				toFile.delete();
				broadcastManager.sendBroadcast(broadcast(intent, "com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR")
					.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.ERROR_MESSAGE", errorMessage));
				// Returning here skips DOWNLOADED.
				return;
			}
		}

		// Also reached without any transfer when the file exists and OVERWRITE is off.
		broadcastManager.sendBroadcast(broadcast(intent, "com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED"));
	}

	/** Returns null once the file is written, else why it was refused.
	 */
	private String download(Intent intent, File toFile) throws IOException
	{
		// FROM_URI has to be a URL that java.net.URL accepts.
		URLConnection connection = new URL(intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI")).openConnection();
		String accept = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.ACCEPT_HEADER");
		if (accept != null)
		{
			connection.setRequestProperty("Accept", accept);
		}

		// Any status of 400 or above is refused before the body is read; a 404 gives "HTTP 404"
		// followed by the server's message.
		if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400)
		{
			HttpURLConnection http = (HttpURLConnection) connection;
			return "HTTP " + http.getResponseCode() + " " + http.getResponseMessage();
		}

		String type = connection.getContentType();
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.Zalreno.songs.PrincessShahrzad.extra.UNACCEPTABLE_MIME_TYPES");
		// Parameters are cut and case is lowered, so "Audio/MPEG; charset=x" is compared as
		// "audio/mpeg"; list entries have to be lower case to match.
		if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase()))
		{
			return "Unacceptable content type " + type;
		}

		// getContentLength returns -1 when the length is unknown, so TOTAL_BYTES can be -1.
		long totalBytes = connection.getContentLength();
		long progressBytes = 0;
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(toFile);
		try
		{
			byte[] buffer = new byte[8192];
			// One PROGRESS broadcast follows each read of up to 8192 bytes, with the running
			// total.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
				progressBytes += n;
				broadcastManager.sendBroadcast(broadcast(intent, "com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS")
					.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.PROGRESS_BYTES", progressBytes)
					.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.TOTAL_BYTES", totalBytes));
			}
		}
		finally
		{
			in.close();
			out.close();
		}

		return null;
	}

	/**
	 * Copying all request extras lets receivers tell which download a broadcast belongs to.
	 */
	private static Intent broadcast(Intent request, String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}
}
