/*
 * Robolectric tests that launch the Audio521004 screen against one real AudioCacheService and
 * check three things: the track list after a first and a later start, the info dialog or toast
 * shown on a click, and the download and delete done on a long click. The setup clears every
 * static holder the screen reads, so each test begins with no playlist and no cache map. Each
 * launch then runs the services the screen starts, which ends the playlist load and expansion
 * before anything is checked.
 */
package com.Zalreno.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches the screen as Android would: the bound cache service is the real one, and the
 * services that it starts run.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio521004Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final String[] files = app.getResources().getStringArray(R.array.audio521004_files);
	private AudioCacheService cacheService;
	
	@Before
	public void setUp() {
		// A fresh application per test means the singleton of the previous one must be dropped, or
		// broadcasts would go to receivers registered on it.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// With no playlist held here, in AudioService or in the cache map, the first launch has to
		// load from file and reports NOT_FOUND.
		Audio521004_PlaylistManager.setCurrentPlaylist(null);
		AudioService.onPlaylistLoaded(null);
		AudioCacheService.putCacheMap("audio521004.cache", null);
		// Mounted storage makes StorageState.isAvailable true, so the cache service allows
		// downloads.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run at once on the calling thread, so their results only wait for a looper
		// idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The service is created once and its binder is registered for the app, so the screen's
		// bind reaches this instance and the test can query it.
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
	}
	
	private Audio521004 launch() throws Exception {
		// setup() runs the screen's create, start and resume before the started services are run
		// below.
		Audio521004 activity = Robolectric.buildActivity(Audio521004.class).setup().get();
		// 99 is only an upper bound: runStarted stops when no started service is left.
		AudioCacheServiceTest.runStarted(99);
		return activity;
	}
	
	private static ListView list(Audio521004 activity) {
		return (ListView) activity.findViewById(R.id.tracks);
	}
	
	/**
	 * Clicks the track and waits until its info lookup has shown a dialog or a toast.
	 */
	private static Dialog click(Audio521004 activity, int position) throws Exception {
		// A ProgressDialog must show at once; the loop then polls about five seconds (500 rounds
		// of 10 ms), idling the main looper each round, until an alert replaces it or a toast
		// appears.
		list(activity).performItemClick(null, position, position);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		for(int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowDialog.getLatestDialog();
	}
	
	private static String message(Dialog dialog) {
		// This casts to AlertDialog, so it fails if the lookup never finished and the progress
		// dialog is still the latest.
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}
	
	@Test
	public void firstStartListsTheAppsTracksAndALaterOneSelectsTheCurrent() throws Exception {
		Audio521004 activity = launch();
		// No saved playlist exists yet, so the load fails with NOT_FOUND and expansion lists the
		// app's three tracks and writes the playlist file.
		assertEquals("NOT_FOUND", activity.loadErrorMessage);
		assertEquals(3, list(activity).getCount());
		assertEquals("Placeholder track 1", list(activity).getItemAtPosition(0));
		assertTrue(app.getFileStreamPath("audio521004.playlist").exists());
		
		Playlist playlist = AudioService.getPlaylist();
		// The playlist is shared with AudioService, so choosing row 1 here is what the second
		// launch shows as the checked item.
		playlist.currentTrack = playlist.tracks.get(1);
		Audio521004 later = launch();
		assertEquals(PlaylistStatus.SAVED, Audio521004_PlaylistManager.readStatus(app));
		assertEquals(3, list(later).getCount());
		assertEquals(1, list(later).getCheckedItemPosition());
	}
	
	@Test
	public void clickShowsTheTrackInfo() throws Exception {
		// One preset track with an empty source is followed by the app's three tracks after
		// expansion: row 0 is "Silence", and rows 1 to 3 are files[0] to files[2].
		Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("audio521004", new ArrayList<AudioItem>())
			.addTracks(new String[] { "" }, new String[] { "Silence" }, new String[] { "No file" }, new String[] { "audio/mpeg" }).build());
		// The empty header map matches the two-argument setDataSource call that TrackInfo.read
		// uses for sources not starting with "/", so the shadow finds these tags.
		DataSource tagged = DataSource.toDataSource(files[0], new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// Reading files[2], row 3, throws, so that click ends in the unable_to_get_track_info
		// toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2], new HashMap<String, String>()), new IllegalArgumentException());
		Audio521004 activity = launch();
		
		assertEquals("Placeholder track 1\n\nArtist: The Artist\nAlbum: The Album\nYear: 1999\n\nA placeholder track.", message(click(activity, 1)));
		assertTrue(activity.showingTrackInfo);
		// files[1] has no tags, yet the dialog still shows the three labels with empty values.
		assertEquals("Placeholder track 2\n\nArtist: \nAlbum: \nYear: \n\nA placeholder track.", message(click(activity, 2)));
		assertEquals("Silence\n\nArtist: \nAlbum: \nYear: \n\nNo file", message(click(activity, 0)));
		
		// Dismissing the last alert leaves the progress dialog as the latest one after the failing
		// click.
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(click(activity, 3) instanceof ProgressDialog);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.showingTrackInfo);
	}
	
	@Test
	public void longClickDownloadsATrackAndDeletesADownloadedOne() throws Exception {
		Audio521004 activity = launch();
		// AudioCacheMap(null).generatePath gives the same cache path the service uses for a URI,
		// so the file made here is the one the later delete removes.
		File track = new File(new AudioCacheMap(null).generatePath(files[0]));
		track.getParentFile().mkdirs();
		track.createNewFile();
		
		list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, 0, 0);
		// peek leaves the started FileDownloader queued, so runStarted(1) below still runs it.
		Intent download = shadowOf(app).peekNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(files[0], download.getStringExtra("com.Zalreno.songs.PrincessShahrzad.extra.FROM_URI"));
		AudioCacheServiceTest.runStarted(1);
		assertTrue(cacheService.isDownloaded(files[0]));
		
		// A second long click on the same, now downloaded row deletes it; the idle delivers the
		// result.
		list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(track.exists());
		assertFalse(cacheService.isDownloaded(files[0]));
	}
}
