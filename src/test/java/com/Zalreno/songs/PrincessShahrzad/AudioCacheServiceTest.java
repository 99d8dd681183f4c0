/*
 * Robolectric tests of AudioCacheService against a local HTTP server. Downloads, cache saves and
 * loads are queued as started IntentServices, which runStarted executes one by one like Android
 * would. A receiver keeps the last segment of every cache broadcast. The setup clears the static
 * cache maps for cache.json and other.json, so binding a service first fails to load its missing
 * file; that is the "ERROR" that opens several expected lists. runStarted is also used by
 * Audio521004Test.
 */
package com.Zalreno.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String EXTRA = "com.Zalreno.songs.PrincessShahrzad.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private HttpServer server;
	
	/**
	 * Serves 20000 bytes of audio/mpeg, text/html under /page and a 404 under /gone.
	 */
	@Before
	public void setUp() throws Exception {
		// Each test has a new application, so the broadcast manager of the last one goes.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Mounted storage lets downloads start; refusedDownloadsAreErrors unmounts it to see
		// download return false.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Clearing both static maps forces a new service to read the file, or to fail when it is
		// absent.
		AudioCacheService.putCacheMap("cache.json", null);
		AudioCacheService.putCacheMap("other.json", null);
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// "/page" answers text/html and "/gone" answers 404; both end as ERROR. Every answer
			// carries 20000 zero bytes, even the 404.
			exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, 20000);
			exchange.getResponseBody().write(new byte[20000]);
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for(String action : Arrays.asList("ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED")) {
			filter.addAction("com.Zalreno.songs.PrincessShahrzad.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the part after the last dot: "...AudioCache.broadcast.DOWNLOADED" gives
				// "DOWNLOADED".
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}
	
	@After
	public void tearDown() {
		// stop(0) closes at once and frees the port for the next test.
		server.stop(0);
	}
	
	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
	
	/**
	 * Runs up to count of the services that were started, as Android would, and delivers their
	 * broadcasts. AudioCacheService is left out: the test's bound one runs already, and its START
	 * does nothing more.
	 */
	static void runStarted(int count) throws Exception {
		// Idling first queues any service that main-looper callbacks start.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// count limits the rounds, skipped AudioCacheService starts included, and the loop ends
		// early when no started service is left.
		for(int i = 0; i < count && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; i++) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if(service != AudioCacheService.class) {
				// asSubclass throws if a started service is not an IntentService.
				Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
			}
			// Idling after each service delivers its broadcasts and queues any service they start,
			// ready for the next round.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	
	/**
	 * A new service that a client has bound and pointed at the file.
	 */
	@SuppressWarnings("unchecked")
	private AudioCacheService bind(String filename) throws Exception {
		// Every call builds a new service and takes it from its binder, as a bound client would.
		AudioCacheService service = ((ServiceBinder<AudioCacheService>) Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent())).getService();
		service.setCurrentFile(filename, false);
		// This runs the load that setCurrentFile starts; for a missing file it broadcasts ERROR.
		runStarted(1);
		return service;
	}
	
	@Test
	public void downloadLandsInTheCacheAndTheMapIsSavedWhenTheLastEnds() throws Exception {
		AudioCacheService service = bind("cache.json");
		assertTrue(service.download(url("/a.mp3")));
		service.onStartCommand(new Intent("com.Zalreno.songs.PrincessShahrzad.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/b.mp3")), 0, 1);
		// One round runs only a's downloader: a is cached at 20000 bytes, but cache.json is not
		// yet written while b is still pending.
		runStarted(1);
		
		File a = new File(service.getCachePath(url("/a.mp3")));
		assertEquals(20000, a.length());
		assertEquals(a.getPath(), service.cacheMap.generatePath(url("/a.mp3")));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url("/a.mp3")).status);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		assertFalse(app.getFileStreamPath("cache.json").exists());
		
		// The two rounds run b's downloader and then the save that follows the last download.
		runStarted(2);
		assertTrue(app.getFileStreamPath("cache.json").exists());
		// a is cached already, so download returns true and broadcasts ALREADY_IN_CACHE instead of
		// starting a service.
		assertTrue(service.download(url("/a.mp3")));
		assertTrue(shadowOf(service).isForegroundStopped());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR", "DOWNLOADED", "DOWNLOADED", "SAVED", "ALREADY_IN_CACHE"), broadcasts);
	}
	
	@Test
	public void refusedDownloadsAreErrors() throws Exception {
		AudioCacheService service = bind("cache.json");
		// Clearing drops the bind's ERROR, so both ERRORs below belong to the refused downloads.
		broadcasts.clear();
		service.download(url("/page.mp3"));
		service.download(url("/gone.mp3"));
		runStarted(2);
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("/page.mp3")).status);
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("/gone.mp3")).status);
		assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts);
		assertFalse(service.delete(url("/unknown.mp3")));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(service.download(url("/a.mp3")));
	}
	
	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		AudioCacheService service = bind("cache.json");
		service.download(url("/a.mp3"));
		runStarted(1);
		File a = new File(service.getCachePath(url("/a.mp3")));
		broadcasts.clear();
		
		assertTrue(service.delete(url("/a.mp3")));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.exists());
		assertFalse(service.isDownloaded(url("/a.mp3")));
		// After a delete the item stays in the map with status READY, and isDownloaded is false.
		assertEquals(CacheItem.Status.READY, service.getCacheItem(url("/a.mp3")).status);
		assertEquals(Arrays.asList("DELETED"), broadcasts);
	}
	
	@Test
	public void cacheFileIsSavedAndLoadedOnRequestAndByANewService() throws Exception {
		AudioCacheService service = bind("cache.json");
		Intent save = new Intent("com.Zalreno.songs.PrincessShahrzad.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		service.onStartCommand(save, 0, 1);
		// With ONLY_IF_CHANGED and nothing changed, no saver is started.
		assertNull(shadowOf(app).getNextStartedService());
		service.setDownloaded("key", true);
		service.setStatus("key", CacheItem.Status.DOWNLOADED);
		service.onStartCommand(save, 0, 2);
		runStarted(1);
		assertTrue(app.getFileStreamPath("cache.json").exists());
		
		service.onDestroy();
		// Dropping the static map makes the restarted service read cache.json from disk; expected
		// broadcasts: the first bind's ERROR, SAVED, then LOADED for the bind and for LOAD_CACHE.
		AudioCacheService.putCacheMap("cache.json", null);
		AudioCacheService restarted = bind("cache.json");
		assertTrue(restarted.isDownloaded("key"));
		restarted.onStartCommand(new Intent("com.Zalreno.songs.PrincessShahrzad.AudioCache.action.LOAD_CACHE"), 0, 1);
		runStarted(1);
		assertTrue(restarted.isDownloaded("key"));
		assertEquals(Arrays.asList("ERROR", "SAVED", "LOADED", "LOADED"), broadcasts);
	}
	
	@Test
	public void changesDuringASaveAndLoadsOfAnotherFileLeaveLaterRequestsWorking() throws Exception {
		AudioCacheService service = bind("cache.json");
		service.setStatus("key", CacheItem.Status.DOWNLOADED);
		Intent save = new Intent("com.Zalreno.songs.PrincessShahrzad.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		service.onStartCommand(save, 0, 1);
		Intent saving = shadowOf(app).getNextStartedService();
		// The saver runs directly and without an idle, so its SAVED result stays queued on the
		// main looper.
		Robolectric.buildIntentService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
		// The pause separates the change below from the write in time.
		Thread.sleep(5);
		// The saver has written the file, and its SAVED result is on its way: this change is still
		// to be saved.
		service.setStatus("key", CacheItem.Status.READY);
		shadowOf(Looper.getMainLooper()).idle();
		// The change made after the write still counts, so this save starts a second saver, which
		// gives the second SAVED.
		service.onStartCommand(save, 0, 2);
		runStarted(1);
		
		new AudioCacheMap(null).writeJson(app.getFileStreamPath("other.json"));
		Intent load = new Intent("com.Zalreno.songs.PrincessShahrzad.AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.json");
		// Loading other.json is a request to the service; it leaves a static map for that file and
		// adds nothing to the broadcast list.
		service.onStartCommand(load, 0, 3);
		runStarted(1);
		assertNotNull(AudioCacheService.getCacheMap("other.json"));
		service.onStartCommand(load, 0, 4);
		// Another LOAD_CACHE for the same file still starts a service.
		assertNotNull(shadowOf(app).getNextStartedService());
		assertEquals(Arrays.asList("ERROR", "SAVED", "SAVED"), broadcasts);
	}
	
	@Test
	public void downloadForAnotherFileGoesThroughTheUpdater() throws Exception {
		AudioCacheService service = bind("other.json");
		service.download(url("/a.mp3"));
		// The current file changes before a's downloader runs, so its result has to reach
		// other.json through another service.
		service.setCurrentFile("cache.json", false);
		broadcasts.clear();
		// The three rounds are the downloader, the service that records it in other.json, and the
		// load of cache.json, whose ERROR remains after the clear.
		runStarted(3);
		
		AudioCacheMap other = new AudioCacheMap(null);
		other.readJson(app.getFileStreamPath("other.json"));
		assertTrue(other.isDownloaded(url("/a.mp3")));
		// other.json stores the path the service generates, while the current map, for cache.json,
		// does not hold a.
		assertEquals(service.cacheMap.generatePath(url("/a.mp3")), other.getPath(url("/a.mp3")));
		assertFalse(service.isInCache(url("/a.mp3")));
		assertEquals(Arrays.asList("ERROR", "DOWNLOADED"), broadcasts);
	}
	
	@Test
	public void mergeAndDeleteTakesAnotherFileIn() throws Exception {
		AudioCacheService service = bind("other.json");
		service.download(url("/a.mp3"));
		// The two rounds are a's download and the save of other.json; the round below loads
		// cache.json.
		runStarted(2);
		service.setCurrentFile("cache.json", false);
		runStarted(1);
		
		Intent merge = new Intent().putExtra(EXTRA + "FILENAME", "other.json").putExtra(EXTRA + "MERGE_AND_DELETE", true);
		// With FILENAME and MERGE_AND_DELETE the loader merges other.json into the current map,
		// deletes the file and drops its static map.
		Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isDownloaded(url("/a.mp3")));
		assertFalse(app.getFileStreamPath("other.json").exists());
		assertTrue(AudioCacheService.isNotFound(app, "other.json"));
		assertNull(AudioCacheService.getCacheMap("other.json"));
	}
}
