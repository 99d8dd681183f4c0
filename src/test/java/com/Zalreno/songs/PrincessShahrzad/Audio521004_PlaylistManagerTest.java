/*
 * Robolectric tests that drive Audio521004_PlaylistManager, an IntentService, with LOAD, SAVE,
 * EXPAND and CANCEL intents. Every broadcast it sends is recorded as "ACTION STATUS". The tests
 * check that list, the stored PlaylistStatus, and which Playlist the manager and AudioService then
 * hold. Each intent gets a new service instance, and the main looper is idled after handling so
 * that the local broadcasts arrive in order.
 */
package com.Zalreno.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class Audio521004_PlaylistManagerTest {
	/**
	 * PREFIX begins the manager's actions; EXTRA begins its extras and is the same STATUS key that
	 * PlaylistLoadListener reads.
	 */
	static final String PREFIX = "com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.";
	static final String EXTRA = "com.example.songs.PrincessShahrzad.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds entries such as "ERROR CANCELLED_LOADING"; "null" means the broadcast had no STATUS
	 * extra.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	
	@Before
	public void setUp() {
		// Each test has a new application, so the broadcast manager of the last one goes.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Both static playlists are cleared, so a test sees only what its own intents load or
		// save.
		Audio521004_PlaylistManager.setCurrentPlaylist(null);
		AudioService.onPlaylistLoaded(null);
		IntentFilter filter = new IntentFilter();
		// PLAYLIST_SAVED is recorded too, though PlaylistLoadListener does not listen for it.
		for(String action : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The action loses PREFIX plus "broadcast.": PREFIX + "broadcast.PLAYLIST_LOADED"
				// with no status gives "PLAYLIST_LOADED null".
				broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
	}
	
	private void run(IntentServiceController<Audio521004_PlaylistManager> manager) {
		// handleIntent runs the work for the controller's intent synchronously; the idle then
		// delivers the broadcasts it posted.
		manager.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private void run(Intent intent) {
		run(Robolectric.buildIntentService(Audio521004_PlaylistManager.class, intent).create());
	}
	
	private Intent intent(String action, String filename) {
		return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}
	
	private Intent expandIntent(String filename) {
		// SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED follow PLAYLIST_EXPANDED; the four ids are
		// the app's own track arrays.
		return intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.audio521004_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.audio521004_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio521004_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio521004_track_types);
	}
	
	private static Playlist playlist(String... files) {
		Playlist.Expander expander = new Playlist.Expander("list", new ArrayList<AudioItem>());
		// Each file name also serves as its track's title, description and type.
		return expander.addTracks(files, files, files, files).build();
	}
	
	@Test
	public void savedPlaylistLoadsBackWithItsPlaybackState() {
		Playlist saved = playlist("a.mp3", "b.mp3");
		saved.currentTrack = saved.tracks.get(1);
		saved.position = 1234;
		saved.shuffle = true;
		Audio521004_PlaylistManager.setCurrentPlaylist(saved);
		run(intent("SAVE", "list.bin"));
		Audio521004_PlaylistManager.setCurrentPlaylist(null);
		
		run(Audio521004_PlaylistManager.createLoadIntent(app, "list.bin"));
		
		Playlist loaded = Audio521004_PlaylistManager.getCurrentPlaylist();
		// Saving, then loading the same file, gives exactly these two broadcasts and the FRESH
		// status; current track, position and shuffle survive the round trip.
		assertEquals(Arrays.asList("PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), broadcasts);
		assertEquals(PlaylistStatus.FRESH, Audio521004_PlaylistManager.readStatus(app));
		assertEquals(2, loaded.tracks.size());
		assertEquals("b.mp3", loaded.currentTrack.file);
		assertEquals(1234, loaded.position);
		assertTrue(loaded.shuffle);
		assertFalse(loaded.repeat);
		assertSame(loaded, AudioService.getPlaylist());
	}
	
	@Test
	public void expansionAddsTheAppsTracksKeepsStateAndSaves() {
		String[] files = app.getResources().getStringArray(R.array.audio521004_files);
		// The old playlist already holds files[1], and after expansion the count is files.length,
		// not one more, so that track is not added twice.
		Playlist old = playlist(files[1]);
		old.currentTrack = old.tracks.get(0);
		old.repeat = true;
		Audio521004_PlaylistManager.setCurrentPlaylist(old);
		AudioService.onPlaylistLoaded(old);
		
		run(expandIntent("list.bin"));
		
		Playlist expanded = Audio521004_PlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), broadcasts);
		assertEquals(files.length, expanded.tracks.size());
		// assertSame: the old current track object itself is kept, not a copy.
		assertSame(old.currentTrack, expanded.currentTrack);
		assertTrue(expanded.repeat);
		assertSame(expanded, AudioService.getPlaylist());
		assertTrue(app.getFileStreamPath("list.bin").exists());
	}
	
	@Test
	public void cancelStopsLoadingAndExpanding() {
		Audio521004_PlaylistManager.setCurrentPlaylist(playlist("a.mp3"));
		run(intent("SAVE", "list.bin"));
		Intent cancel = new Intent(PREFIX + "action.CANCEL");
		for(Intent intent : Arrays.asList(Audio521004_PlaylistManager.createLoadIntent(app, "list.bin"), expandIntent("list.bin"))) {
			IntentServiceController<Audio521004_PlaylistManager> manager = Robolectric.buildIntentService(Audio521004_PlaylistManager.class, intent).create();
			// The cancel reaches the service before its queued load or expand is handled, so each
			// ends as a cancel; the stored status is the last one, CANCELLED_EXPANDING.
			manager.get().onStartCommand(cancel, 0, 1);
			run(manager);
		}
		assertEquals(Arrays.asList("PLAYLIST_SAVED null", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio521004_PlaylistManager.readStatus(app));
	}
	
	@Test
	public void failuresGiveTheirStatus() throws Exception {
		// In order, the runs below give: missing file, NOT_LOADED NOT_FOUND; empty name, ERROR
		// ERROR_LOADING; a 3-byte file, NOT_LOADED ERROR_LOADING; expand, ERROR_EXPANDING; save
		// with no playlist, ERROR_SAVING.
		run(Audio521004_PlaylistManager.createLoadIntent(app, "missing.bin"));
		run(Audio521004_PlaylistManager.createLoadIntent(app, ""));
		FileOutputStream out = app.openFileOutput("short.bin", Context.MODE_PRIVATE);
		out.write(new byte[] { 0, 0, 1 });
		out.close();
		run(Audio521004_PlaylistManager.createLoadIntent(app, "short.bin"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio521004_PlaylistManager.readStatus(app));
		run(expandIntent("list.bin"));
		run(intent("SAVE", "list.bin"));
		
		Audio521004_PlaylistManager.setCurrentPlaylist(playlist("a.mp3"));
		// With a playlist, an empty name still gives ERROR_SAVING, while old.bin saves.
		run(intent("SAVE", ""));
		run(intent("SAVE", "old.bin"));
		// 5 ms of sleep makes old.bin older than the 1 ms MAX_AGE, so the load reports STALE.
		Thread.sleep(5);
		run(intent("LOAD", "old.bin").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_EXPANDING",
			"ERROR ERROR_SAVING", "ERROR ERROR_SAVING", "PLAYLIST_SAVED null", "PLAYLIST_NOT_LOADED STALE"), broadcasts);
		
		// Writing EXPANDING straight into the preferences shows that isLoading, isBusy and
		// isExpanding are all true for that one status.
		app.getSharedPreferences("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(Audio521004_PlaylistManager.isLoading(app) && Audio521004_PlaylistManager.isBusy(app) && Audio521004_PlaylistManager.isExpanding(app));
		assertNull(AudioService.getPlaylist().currentTrack);
	}
}
