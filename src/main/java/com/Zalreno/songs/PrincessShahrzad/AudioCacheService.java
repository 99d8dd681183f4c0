package com.Zalreno.songs.PrincessShahrzad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the current audio cache map, starts downloads, saves and loads through
 * separate services, and relays their results as local broadcasts. It runs in the foreground while
 * it is downloading, and leaves it each time activeDownloads drops to zero.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/** Views and screens that use an instance of AudioCacheMap are allowed to put
	 * it here.
	 *
	 * @param	filename		The file name.
	 *
	 * @param	map				The AudioCacheMap instance.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map)
	{
		// Null or empty names are ignored. A null map removes the entry. The registry is created
		// on first use.
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (map != null)
			{
				cacheMaps.put(filename, map);
			}
			else
			{
				cacheMaps.remove(filename);
			}
		}
	}

	/** View and screens that use an instance of AudioCacheMap can get from here
	 * the saved one.
	 *
	 * @param	filename		Requested file name.
	 *
	 * @return				The AudioCacheMap instance if any, otherwise null.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap map = null;

		// Returns null for a null or empty name, before any map has been registered, or when none
		// is stored under the name.
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			map = cacheMaps.get(filename);
		}

		return map;
	}

	/**
	 * Thread safe cache maps collection.
	 */
	private static Map<String, AudioCacheMap>	cacheMaps		= null;

	/**
	 * The file name of the current cache map.
	 */
	String									currentFile		= "";

	/**
	 * The file to be loaded as soon as the current save is finished.
	 */
	private String							pendingLoadFile	= "";

	/**
	 * Saver receiver. The service listens the cache saver broadcasts.
	 */
	private AudioCacheSaverReceiver			saverReceiver;

	/**
	 * The file currently being saved from the cache map.
	 */
	private String							savingFile;

	private AudioCacheLoaderReceiver		loaderReceiver;

	/**
	 * The file currently being loaded in the cache map.
	 */
	private String							loadingFile;

	private AudioCacheUpdaterReceiver		updaterReceiver;

	/**
	 * Downloader receiver. The service must listen the downloader broadcasts to do its housekeep
	 * jobs.
	 */
	private FileDownloaderReceiver			downloaderReceiver;

	private NotificationManager				notificationManager;

	private NotificationCompat.Builder		notificationBuilder;

	/**
	 * Counts downloads started by this service that have not yet finished, been cancelled or
	 * failed. It is kept from going below zero, and reaching zero saves the map and leaves the
	 * foreground.
	 */
	private int								activeDownloads;

	/**
	 * If this time is after the time of the last cache map save then the cache map has changed and
	 * has to be saved when an idle situation comes and there isn't any active download.
	 */
	private long								lastChangeTime;

	/**
	 * Specifies when the last save to disk has been done and if it is after the lastChangeTime then
	 * there are no unsaved changes and there isn't any need to save the cache map.
	 */
	private long								lastSaveTime;

	/**
	 * When the running save started. A SAVED result makes it the lastSaveTime, so changes made
	 * while the saver runs still count as unsaved.
	 */
	private long								savingStartTime;

	/**
	 * Pending downloads. Downloads are added here before a new download begins and removed when
	 * succeed or interrupted by any reason.
	 */
	private Set<String>						pendingDownloads;

	private AudioCacheApi.StatusListener	listener;

	/**
	 * Reports the map's own delete results as DELETED, or as a cache error naming the path.
	 */
	private AudioCacheMap.DeleteListener	cacheMapListener				= new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleteResult(String key, String filepath, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(key, filepath);
			}
			else
			{
				broadcastCacheError(key, getString(R.string.unable_to_delete_file, filepath));
			}
		}
	};

	private AudioCacheApi.StatusListener		cacheItemListener				= new AudioCacheApi.StatusListener()
	{
		@Override public void onStatusChanged(String key, CacheItem.Status status)
		{
			// The change time is stamped before anything else runs, so a listener that triggers
			// saveIfChanged already sees the change.
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		}
	};

	AudioCacheMap			 cacheMap						= new AudioCacheMap(cacheMapListener);

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * Broadcast manager for app-wide notification of events rather than loosely broadcasting to the
	 * device.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Called by the system when the service is first created. Do not call this method directly.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channel initialization
		String channelId = "audio_cache";
		// Notification channels exist from API 26. The id must match the one given to the builder
		// in getNotificationBuilder. Low importance with no lights, vibration or badge keeps the
		// progress notification quiet.
		if (Build.VERSION.SDK_INT >= 26)
		{
			String name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel mChannel =
				new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// The EMPTY instance is replaced by a fresh map, so listeners are never attached to it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(cacheMapListener);
		}

		// Without this listener, status changes would neither be broadcast nor mark the map as
		// changed.
		cacheMap.statusListener = cacheItemListener;

		/* Creates an intent filter in order to capture the downloader broadcasts: finished,
		 * started, progress, cancelled and error.
		 */
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR");
			// An intent matches only if the filter holds each of its categories, so broadcasts
			// that add CATEGORY_DEFAULT need it listed here.
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			// register the receiver to capture download updates.
			broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.Zalreno.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.Zalreno.songs.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.Zalreno.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			// register the receiver to capture save updates.
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			savingFile = "";
		}

		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.Zalreno.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.Zalreno.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.Zalreno.songs.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.Zalreno.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			// register the receiver to capture load updates.
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFile = "";
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.Zalreno.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.Zalreno.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.Zalreno.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			// register the receiver to capture cache update results.
			broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Called by the system when the service is destroyed. Do not call this method directly.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Receivers are unregistered before this final save, so its result is not seen by this
		// service and lastSaveTime is not updated.
		saveIfChanged();

		if (cacheMap != null)
		{
			// The map can outlive the service in the static registry, so its listeners are cleared
			// to stop it calling back into this instance.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * This is called if the system has determined that you are running low on memory.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * An existing service object was used to start the service. We just extract the action of the
	 * intent and do the jobs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		String filename;
		if (action.equals("com.Zalreno.songs.PrincessShahrzad.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.Zalreno.songs.PrincessShahrzad.AudioCache.action.SAVE_CACHE"))
		{
			filename = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME");

			// A missing or empty name falls back to the current file. If both are empty,
			// startSaving ignores the request.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
			{
				filename = currentFile;
			}

			// With ONLY_IF_CHANGED set, nothing is saved unless a change happened after the last
			// completed save.
			if (!intent.getBooleanExtra("com.Zalreno.songs.PrincessShahrzad.extra.ONLY_IF_CHANGED", false) || hasChanged())
			{
				saveCache(filename);
			}
		}
		else if (action.equals("com.Zalreno.songs.PrincessShahrzad.AudioCache.action.LOAD_CACHE"))
		{
			filename = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME");

			// Same fallback as for saving. loadFile ignores a name that is still empty.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
			{
				filename = currentFile;
			}

			loadFile(filename);
		}
		else if (action.equals("com.Zalreno.songs.PrincessShahrzad.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.Zalreno.songs.PrincessShahrzad.AudioCache.action.DOWNLOAD"))
		{
			downloadFile(intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI"),
				intent.getBooleanExtra("com.Zalreno.songs.PrincessShahrzad.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.Zalreno.songs.PrincessShahrzad.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.Zalreno.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.Zalreno.songs.PrincessShahrzad.AudioCache.action.DELETE"))
		{
			delete(intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI"));
		}

		// START_NOT_STICKY means not restarting if the service is shut down by the system:
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Called by the system when all clients have disconnected from a particular interface
	 * published by the service. Do not call this method directly.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when new clients bind after all of them
		// have unbound.
		return true;
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// Built once and reused, so each caller overwrites content text and progress on the
			// same builder. setOnlyAlertOnce keeps repeated progress updates from alerting again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
								.setContentTitle(getString(R.string.status_downloading))
								.setCategory(NotificationCompat.CATEGORY_SERVICE)
								.setSmallIcon(android.R.drawable.stat_sys_download)
								.setTicker("")
								.setOnlyAlertOnce(true)
								.setOngoing(true)
								.setShowWhen(false);
		}

		return notificationBuilder;
	}

	private void saveIfChanged()
	{
		if (hasChanged())
		{
			startSaving(currentFile, cacheMap);
		}
	}

	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(key);
	}

	private boolean hasChanged()
	{
		// Both times start at zero, so nothing counts as changed until a status change stamps
		// lastChangeTime. Only a SAVED result moves lastSaveTime, so after a cancelled or failed
		// save this stays true and the next idle moment saves again.
		return lastChangeTime > lastSaveTime;
	}

	private void startSaving(String filename, AudioCacheMap map)
	{
		// A save for the file already being saved is dropped, so repeated requests while the saver
		// runs start only one. The map is registered under the file name before the saver starts,
		// so the saver can find it through getCacheMap. savingFile is set here so the saver's
		// result broadcast is matched to this request.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile))
		{
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, map);
			saveIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME", filename);
			savingFile = filename;
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/** This tells if the cache file has been marked as not found.
	 *
	 * @param	context	The context to access the SharedPreferences.
	 *
	 * @param	filename	Requested file name.
	 *
	 * @return				True if the cache file has been marked as not found.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		// The name must not be null, since its length is read. An empty name returns false, and so
		// does a name with no stored flag.
		boolean notFound = false;
		if (filename.length() > 0)
		{
			SharedPreferences sharedPref =
				context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPref != null)
			{
				notFound = sharedPref.getBoolean("notfound_" + filename, false);
			}
		}

		return notFound;
	}

	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences sharedPref =
				context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPref != null)
			{
				SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
				if (sharedPreferencesEditor != null)
				{
					sharedPreferencesEditor.putBoolean("notfound_" + filename, true);
					// apply() writes to disk asynchronously, but the in-memory value is visible to
					// isNotFound at once.
					sharedPreferencesEditor.apply();
				}
			}
		}
	}

	final void saveCache(String filename)
	{
		startSaving(filename, cacheMap);
	}

	final void loadFile(String filename)
	{
		// Requests for the file already loading are dropped. Starting this file also satisfies a
		// pending load of the same name.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME", filename);
			loadingFile = filename;
			startService(loadIntent);
			if (filename.equals(pendingLoadFile))
			{
				pendingLoadFile = "";
			}
		}
	}

	/**
	 * Makes filename the current cache file. With no registered map, an empty one is created,
	 * registered, and a load is started; the LOADED result then calls this again and finds the
	 * registered map. An existing map gets this service's listeners, since it may have been put
	 * through putCacheMap without them.
	 */
	final void setCurrentFile(String filename, boolean assignForMultiOp)
	{
		AudioCacheMap newCache = getCacheMap(filename);

		if (newCache == null)
		{
			cacheMap = new AudioCacheMap(cacheMapListener);
			cacheMap.statusListener = cacheItemListener;
			putCacheMap(filename, cacheMap);
			loadFile(filename);
		}
		else
		{
			newCache.deleteListener = cacheMapListener;
			newCache.statusListener = cacheItemListener;
			if (assignForMultiOp && cacheMap != null && newCache != cacheMap)
			{
				newCache.merge(cacheMap);
			}

			cacheMap = newCache;
		}

		currentFile = filename;
	}

	final boolean isPending(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/** Downloads the file at the given URI into the cache.
	 */
	public final boolean download(String from)
	{
		return downloadFile(from, false, false, null);
	}

	/** Downloads the file at the given URI into the cache, unless it is already there and
	 * overwrite is false.
	 */
	public final boolean downloadFile(final String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		boolean downloading = true;

		// A URI that is already pending is reported as downloading, without starting a second
		// download or counting it again.
		if (isPending(fromUri))
		{
			return downloading;
		}

		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// Without overwrite, an entry marked downloaded whose file still exists is only set
			// READY and announced as already in cache. A missing file falls through to a new
			// download.
			if (!overwrite && cacheMap.isDownloaded(fromUri))
			{
				String filepath = cacheMap.getPath(fromUri);
				File toFile = new File(filepath);
				if (toFile.exists())
				{
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);

					Intent intent = new Intent();
					intent.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI", fromUri);
					intent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.TO_PATH", filepath);
					broadcastManager.sendBroadcast(intent);

					return downloading;
				}
			}

			if (!StorageState.isAvailable())
			{
				return false;
			}

			Notification progressNotification =
				getNotificationBuilder().setContentText("").build();

			++activeDownloads;

			// Uses the same id as the progress notifications, so they all update this one
			// notification.
			startForeground(R.id.audio_download_notification, progressNotification);

			// This sets the status to queued.
			cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

			//Create a new folder if there's no folder created.
			File folder = new File(cacheMap.getFolder());
			folder.mkdirs();

			// This generates the filepath for the downloaded file.
			String filepath = cacheMap.generatePath(fromUri);

			// The path is stored in the map first and read back for TO_PATH, so the map and the
			// downloader use the same path.
			cacheMap.setPath(fromUri, filepath);

			/* The downloading itself is done by FileDownloader service. This service just
			 * starts the one that's downloading the file. Then the
			 * FileDownloaderReceiver included in this service listens to the broadcast
			 * notifications and continues managing the notifications and updating the
			 * cache map info and so on.
			 */
			Intent downloaderIntent = new Intent(this, FileDownloader.class);
			downloaderIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI", fromUri);
			downloaderIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.TO_PATH", cacheMap.getPath(fromUri));
			downloaderIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.ACCEPT_HEADER", "audio/*");
			downloaderIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.AUTOPLAY", autoPlay);
			// The downloader echoes this name in its broadcasts. The receivers use it to tell
			// whether a result belongs to the current file.
			downloaderIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", currentFile);
			downloaderIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoPlayIntent != null)
			{
				downloaderIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT", autoPlayIntent);
			}
			// The downloader is always told not to overwrite. The overwrite argument only decides
			// whether the cache check above is skipped.
			downloaderIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.OVERWRITE", false);
			ArrayList<String> unacceptableTypes = new ArrayList<>();
			unacceptableTypes.add("text/html");
			downloaderIntent.putStringArrayListExtra("com.Zalreno.songs.PrincessShahrzad.extra.UNACCEPTABLE_MIME_TYPES",
				unacceptableTypes);
			startService(downloaderIntent);
			// The URI is marked pending only after the downloader is started. Later requests for
			// it return at the isPending check.
			addPendingDownload(fromUri);
		}
		else
		{
			// No cache map or no URI: nothing is downloaded.
			downloading = false;
		}

		return downloading;
	}


	/**
	 * This class implements the broadcast listener for the downloader broadcasts.
	 * It updates the cache map, broadcasts the changes and leaves the foreground state when
	 * there are no more active downloads.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
			super();
		}

		@Override public void onReceive(Context context, Intent intent)
		{
			// Extracts from the intent object the cache file the download belongs to.

			String action = intent.getAction();

			String filename = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME");
			// The downloader echoes back the cache file name given when the download started. If
			// the current file has changed since then, results are handled here only when the map
			// in use already holds the key. A DOWNLOADED result for another file is also handed to
			// the updater.
			boolean	isCurrent = filename != null && filename.equals(currentFile);

			if ("com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri)))
				{
					String filepath = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fromUri);

					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.TO_PATH", filepath);

					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						String filepath = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.TO_PATH");

						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						if (intent.getBooleanExtra("com.Zalreno.songs.PrincessShahrzad.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent =
								intent.getParcelableExtra("com.Zalreno.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						boolean decrementDownloads = isCurrent;
						if (!isCurrent && isPending(fromUri))
						{
							decrementDownloads = true;
						}

						// When the pending entry is removed here, the updater's later SAVED
						// broadcast for the same key finds it no longer pending and does not
						// decrement activeDownloads a second time. If this block was skipped, that
						// broadcast does the decrement instead.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, filepath);

						if (decrementDownloads)
						{
							--activeDownloads;
							// The counter is clamped at zero. When the last download ends, the map
							// is saved if it changed, and leaving the foreground removes the
							// progress notification.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					if (!isCurrent)
					{
						// The download belongs to another cache file: let the updater store it there.
						String filepath = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.TO_PATH");
						// Forwards to AudioCacheUpdater with all of the downloader's extras,
						// including autoplay. It adds the file name, key and path needed to update
						// the map of that other file.
						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && filepath != null && !filepath.isEmpty()) {
							Intent setIntent = new Intent("com.Zalreno.songs.PrincessShahrzad.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							setIntent.putExtras(intent.getExtras());
							setIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", filename);
							setIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.KEY", fromUri);
							setIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.PATH", filepath);
							ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
						}
					}
				}
			}

			if ("com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri)))
				{
					long bytesRead = intent.getLongExtra("com.Zalreno.songs.PrincessShahrzad.extra.PROGRESS_BYTES", 0);
					long contentLength = intent.getLongExtra("com.Zalreno.songs.PrincessShahrzad.extra.TOTAL_BYTES", 0);
					String filepath = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.TO_PATH");
					String shortName = "";
					if (filepath != null)
					{
						shortName = filepath;
						// Keeps the part after the last '/' or, if there is none, after the last
						// '\\'. For example "/music/a/song.mp3" shows as "song.mp3", and a path
						// with neither separator is shown whole.
						int i = filepath.lastIndexOf('/');
						if (i < 0)
						{
							i = filepath.lastIndexOf('\\');
						}
						if (i >= 0)
						{
							shortName =  filepath.substring(i + 1);
						}
					}

					// Byte counts go to setProgress as maximum and current value. For example
					// 512000 of 2048000 bytes fills a quarter of the bar. A missing TOTAL_BYTES
					// gives a maximum of 0.
					Notification progressNotification =
						getNotificationBuilder().setContentText(shortName)
														.setProgress((int) contentLength, (int) bytesRead, false)
														.build();
					// Same id as startForeground, so this replaces the foreground notification
					// instead of adding another one.
					notificationManager.notify(R.id.audio_download_notification,
						progressNotification);
				}
			}

			if ("com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri)))
				{
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

					boolean decrementDownloads = isCurrent;

					if (isCurrent || isPending(fromUri))
					{
						decrementDownloads = true;
					}

					if (decrementDownloads)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.Zalreno.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri)))
				{
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

					String errorMessage =
						intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.ERROR_MESSAGE");

					// A message from the downloader is forwarded in the FILE extra. Without one,
					// broadcastError sends an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}

					boolean decrementDownloads = isCurrent;

					if (isCurrent || isPending(fromUri))
					{
						decrementDownloads = true;
					}

					if (decrementDownloads)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI", fromUri);
		intent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI", fromUri);
		intent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastStatusChange(String key, CacheItem.Status status)
	{
		Intent intent = new Intent();
		intent.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.STATUS", status.name());
		intent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCacheError(String key, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** This class implements the broadcast listener for saving completions.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
			super();
		}

		@Override public void onReceive(Context context, Intent intent)
		{
			// Handles the saver broadcasts for the file being saved.

			String action = intent.getAction();

			if ("com.Zalreno.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME");
				// Results for any file other than the one this service is saving are ignored.
				if (filename != null && filename.equals(savingFile))
				{
					lastSaveTime = savingStartTime;

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.Zalreno.songs.PrincessShahrzad.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);

					savingFile = "";
					// A load deferred until the save finished is started now. Cancel and error do
					// the same, so a failed save never holds it back.
					if (pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						loadFile(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			else if ("com.Zalreno.songs.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						loadFile(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			else if ("com.Zalreno.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						loadFile(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/** This class implements the broadcast listener for loader completions.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override public void onReceive(Context context, Intent intent)
		{
			// Extracts from the intent object what file has been loaded
			// to set the equivalent cache map

			String action = intent.getAction();

			if ("com.Zalreno.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// MERGE_AND_DELETE loads another cache file into the current one. The loaded
					// map absorbs the current entries and takes over as the current map under
					// currentFile. The source file is then deleted, marked not found and dropped
					// from the registry.
					if (intent.getBooleanExtra("com.Zalreno.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false))
					{
						if (!filename.equals(currentFile))
						{
							AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
							if (newCache != null)
							{
								newCache.deleteListener = cacheMapListener;
								newCache.statusListener = cacheItemListener;
								if (newCache != cacheMap && cacheMap != null)
								{
									newCache.merge(cacheMap);
								}

								cacheMap = newCache;
								putCacheMap(currentFile, cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, so that is where the merged source file is
								// deleted.
								File mapFile = getFileStreamPath(filename);
								String path = mapFile.getAbsolutePath();

								if (mapFile.exists())
								{
									DeleteFileTask
										deleteJsonFileAsyncTask =
										new DeleteFileTask(new DeleteFileTask.Callback()
									{
										@Override
										public void onDone(boolean success)
										{
											//TODO Manage the error.
										}
									});

									deleteJsonFileAsyncTask.execute(path);
								}

								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null)
								{
									cacheMaps.remove(filename);
								}

								// Stamping a change makes the merged map count as unsaved, so the
								// next idle save writes it under currentFile.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else if (filename.equals(currentFile))
					{
						// With assignForMultiOp true, the entries of the map in use are merged
						// into the loaded one before it replaces it.
						setCurrentFile(filename, true);
						if (filename.equals(pendingLoadFile))
						{
							pendingLoadFile = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						loadingFile = "";
					}
					else if (filename.equals(loadingFile))
					{
						// A file other than the current one was loaded on request: its load is over.
						loadingFile = "";
					}
				}
			}
			else if ("com.Zalreno.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME");
				// For a merge, a missing source file is only recorded as not found, and no error
				// is broadcast.
				if (intent.getBooleanExtra("com.Zalreno.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.Zalreno.songs.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.Zalreno.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FILENAME");
				// A failed merge load is ignored, leaving the current map as it is.
				if (intent.getBooleanExtra("com.Zalreno.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false))
				{
				}
				else if (filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Extracts from the intent object the file names and keys that have been saved
			// after a download

			String action = intent.getAction();

			if ("com.Zalreno.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String filepath = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.PATH");

					if (intent.getBooleanExtra("com.Zalreno.songs.PrincessShahrzad.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent =
							intent.getParcelableExtra("com.Zalreno.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// Only a key that is still pending counts toward activeDownloads. Otherwise
					// the download was already settled by the downloader receiver, and only the
					// DOWNLOADED broadcast is repeated.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, filepath);
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, filepath);
					}
				}
			}
			else if ("com.Zalreno.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.Zalreno.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/** Deletes the cached file of the given URI and marks it as not downloaded.
	 *
	 * This is only done if the cache key string is non null and isn't empty.
	 */
	public final boolean delete(final String fromUri)
	{
		// Returns false without a map, a key or available storage, and for an entry not marked
		// downloaded. True means the entry had no path, its file was already gone, or an
		// asynchronous delete was started whose result arrives later as a DELETED or error
		// broadcast.
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
		{
			return false;
		}

		if (!StorageState.isAvailable())
		{
			return false;
		}

		if (cacheMap.isDownloaded(fromUri))
		{
			File file;
			final String filepath = cacheMap.getPath(fromUri); // Audio filepath

			if (filepath == null || filepath.length() <= 0)
			{
				return true;
			}

			file = new File(filepath);

			if (file.exists())
			{
				DeleteFileTask deleteFileAsyncTask =
					new DeleteFileTask(new DeleteFileTask.Callback() {
						@Override public void onDone(boolean deleted)
						{
							if (deleted)
							{
								cacheMap.setDownloaded(fromUri, false);
								cacheMap.setStatus(fromUri, CacheItem.Status.READY);
								broadcastDeleted(fromUri, filepath);
							}
							else {
								broadcastCacheError(fromUri, getString(R.string.unable_to_delete_file, filepath));
							}
						}
					});
				deleteFileAsyncTask.execute(filepath);
			}
			else
			{
				// The file is already gone, so the flags are reset directly and no DELETED
				// broadcast is sent.
				cacheMap.setDownloaded(fromUri, false); //Cache availability put to false.
				cacheMap.setStatus(fromUri, CacheItem.Status.READY);
			}

			return true;
		}

		return false;
	}

	public final void setProgress(String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setStatus(String key, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	public final void setDownloaded(String key, boolean downloaded)
	{
		if (cacheMap != null)
		{
			cacheMap.setDownloaded(key, downloaded);
		}
	}

	public final CacheItem getCacheItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(key);
		}

		// Without a map, an empty item is returned.
		return CacheItem.empty();
	}

	public final boolean isInCache(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.contains(key);
		}

		return false;
	}

	public final boolean isDownloaded(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.isDownloaded(key);
		}

		return false;
	}

	/**
	 * Get audio file path in the cache folder.
	 */
	public final String getCachePath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getPath(key);
		}

		// Without a map, an empty path is returned.
		return "";
	}
}
