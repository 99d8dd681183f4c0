/*
 * An activity that lists one playlist's tracks, lets a click show a track's info and lets a long
 * click toggle that track in the audio cache. onCreate registers a receiver for playlist
 * broadcasts, then starts and binds the cache service. Once the service connects, the connection
 * sets the cache file and starts a playlist load and then an expansion; the results reach
 * showPlaylist through PlaylistCallback. A click runs one background lookup at a time, guarded by
 * the lookup field. That lookup shows progress dialog 3 and ends in info dialog 2, whose text
 * lives in the info fields and infoText.
 */
package com.Zalreno.songs.PrincessShahrzad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The song player screen: the cover and the playlist's tracks. A click on a track shows its info,
 * a long click downloads it to the cache, or deletes it from there.
 */
public class Audio521004 extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Used only as the id of the empty playlist made when the manager has no current one.
	 */
	private static final String PLAYLIST_ID = "audio521004";
	/**
	 * The same name is given to the load and, as FILENAME, to the expansion, so the expanded list
	 * is saved back to the file that was loaded.
	 */
	private static final String PLAYLIST_FILE = "audio521004.playlist";
	/**
	 * Made the service's current file as soon as it connects, before any download or delete can
	 * run.
	 */
	private static final String CACHE_FILE = "audio521004.cache";
	
	/**
	 * Read by showPlaylist every time a playlist is shown, so the empty view stays blank unless a
	 * -1 or -3 status came first.
	 */
	String loadErrorMessage = "";
	/**
	 * These six fields feed composeTrackInfo in its format order, and are written on the UI thread
	 * by TrackInfoCallback or NoSourceRunnable.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	/**
	 * True from just before dialog 2 is shown until it is dismissed, and decides whether
	 * onSaveInstanceState keeps infoText.
	 */
	boolean showingTrackInfo;
	private String infoText;
	private ListView listView;
	private TextView emptyView;
	/**
	 * Replaced by showPlaylist; list positions index it, so its order has to match the adapter's
	 * titles.
	 */
	private List<AudioItem> tracks = new ArrayList<>();
	private PlaylistLoadListener loadListener;
	/**
	 * Volatile because the lookup thread reads it; it is null before the connection and after a
	 * disconnect.
	 */
	private volatile AudioCacheService cacheService;
	/**
	 * The running track info lookup, one at a time.
	 */
	private volatile Thread lookup;
	
	/**
	 * Once the cache service is bound, its file is set and the playlist is loaded, then expanded
	 * with the app's tracks and saved.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is taken to be a ServiceBinder of AudioCacheService.
			cacheService = ((ServiceBinder<AudioCacheService>) service).getService();
			cacheService.setCurrentFile(CACHE_FILE, false);
			// An existing current playlist is kept; only a missing one is replaced by an empty
			// list under PLAYLIST_ID.
			if(Audio521004_PlaylistManager.getCurrentPlaylist() == null) {
				Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(PLAYLIST_ID, new ArrayList<AudioItem>()).build());
			}
			// The load is started first, then the expansion that adds the app's resource tracks.
			startService(Audio521004_PlaylistManager.createLoadIntent(Audio521004.this, PLAYLIST_FILE));
			// Carries the ids of four parallel string arrays, not the strings themselves.
			Intent intent = new Intent("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.EXPAND", null, Audio521004.this, Audio521004_PlaylistManager.class);
			intent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILES_RES_ID", R.array.audio521004_files);
			intent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.TITLES_RES_ID", R.array.audio521004_titles);
			intent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audio521004_descriptions);
			intent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audio521004_track_types);
			intent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
			intent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After this, long clicks return false and lookups read each track's own file.
			cacheService = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio521004);
		listView = (ListView) findViewById(R.id.tracks);
		emptyView = (TextView) findViewById(R.id.empty);
		// The empty view shows while the adapter has no rows, with the load error message as its
		// text.
		listView.setEmptyView(emptyView);
		// Single choice lets showPlaylist check one row for the current track.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// The info text is kept only while its dialog shows, so that the dialog can be built again.
		if(savedInstanceState != null && savedInstanceState.containsKey("infoText")) {
			infoText = savedInstanceState.getString("infoText");
			showingTrackInfo = true;
		}
		
		Playlist playlist = AudioService.getPlaylist();
		// The current track is captured once here. For example, if its file matches the third row
		// of a later playlist, that row is checked.
		loadListener = new PlaylistLoadListener(new PlaylistCallback(this, (playlist != null) ? playlist.currentTrack : null));
		// Registered before the bind, so broadcasts from the load started in onServiceConnected
		// find a receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(loadListener, PlaylistLoadListener.createIntentFilter());
		// Starting the service as well as binding it keeps it running after onDestroy unbinds.
		startService(new Intent("com.Zalreno.songs.PrincessShahrzad.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// infoText is kept only while dialog 2 is up, so a recreated activity shows it again.
		if(showingTrackInfo) {
			outState.putString("infoText", infoText);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the bind and registration made in onCreate.
		unbindService(connection);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loadListener);
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			// Built once from infoText and reused by showDialog, which is why each new text
			// removes it first.
			case 2:
				AlertDialog dialog = new AlertDialog.Builder(this).setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Dismissal clears the flag, so a later save no longer keeps the text.
						showingTrackInfo = false;
					}
				});
				return dialog;
			case 3:
				// The indeterminate progress shown while a lookup runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setIndeterminate(true);
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes tracks directly.
		final AudioItem item = tracks.get(position);
		// A click during a running lookup is dropped.
		if(lookup != null) {
			return;
		}
		// Shown before the thread starts; each path of the thread removes it.
		showDialog(3);
		// The cached copy is read when there is one, else the track's own file.
		lookup = new Thread() {
			@Override
			public void run() {
				// One read of the volatile field, so both calls below use the same service.
				AudioCacheService service = cacheService;
				// A downloaded track is read from its cache path, else from its own file.
				String source = (service != null && service.isDownloaded(item.file)) ? service.getCachePath(item.file) : item.file;
				// A null or empty source leads to NoSourceRunnable, which shows the title and
				// description with blank tag fields.
				if(source == null || source.length() == 0) {
					runOnUiThread(new NoSourceRunnable(Audio521004.this, item));
					return;
				}
				final TrackInfo trackInfo;
				try {
					// Only a RuntimeException is turned into the unreadable-source toast.
					trackInfo = TrackInfo.read(source);
				} catch (RuntimeException e) {
					// Ended here on the worker thread, because UnreadableSourceRunnable does not
					// end the lookup itself.
					endLookup();
					runOnUiThread(new UnreadableSourceRunnable(Audio521004.this));
					return;
				}
				// Dialogs and info fields are touched only on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new TrackInfoCallback(Audio521004.this, item).onTrackInfo(trackInfo);
					}
				});
			}
		};
		lookup.start();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		AudioCacheService service = cacheService;
		if(service == null) {
			// Returns false, not handling the long click, while no service is bound.
			return false;
		}
		String file = tracks.get(position).file;
		// Each long click toggles the track: a downloaded one is deleted, any other is downloaded.
		if(service.isDownloaded(file)) {
			service.delete(file);
		}
		else {
			service.download(file);
		}
		return true;
	}
	
	/**
	 * Shows the result's playlist, with item selected when it is in it. Without a playlist the
	 * empty view shows the load error message.
	 */
	private void showPlaylist(AudioItem item, LoadResult result) {
		// A missing playlist gives an empty list, so the empty view with the error message shows.
		tracks = (result.playlist != null) ? result.playlist.tracks : new ArrayList<AudioItem>();
		List<String> titles = new ArrayList<>();
		for(AudioItem track : tracks) {
			titles.add(track.title);
		}
		// Titles are added in tracks order, so list positions match tracks indexes.
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, titles));
		emptyView.setText(loadErrorMessage);
		// Every row whose file equals item's file gets checked. In single choice mode the last
		// match stays checked; for tracks a, b, a with item a, row 2 stays checked.
		for(int i = 0; item != null && i < tracks.size(); i++) {
			if(tracks.get(i).file.equals(item.file)) {
				listView.setItemChecked(i, true);
			}
		}
	}
	
	private void composeTrackInfo() {
		// Arguments go in the format's order: title, artist, album, year, comment, description.
		infoText = getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
	}
	
	private void endLookup() {
		// Clearing it lets the next click start a lookup.
		lookup = null;
	}
	
	/**
	 * Ties the load listener to this activity and to the track captured in onCreate.
	 */
	static final class PlaylistCallback implements PlaylistLoadListener.LoadCallback {
		final Audio521004 audio;
		final AudioItem item;
		PlaylistCallback(Audio521004 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void onLoaded(LoadResult result) {
			audio.showPlaylist(item, result);
		}
		@Override
		public final void onStatus(String status, int code) {
			// Only codes −1 and −3 store the text as the load error message; other codes are ignored.
			switch(code) {
				case -1:
				case -3:
					audio.loadErrorMessage = status;
					break;
			}
		}
		
	}
	
	/**
	 * Receives the read info on the UI thread and shows it in dialog 2.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {
		final Audio521004 audio;
		final AudioItem item;
		TrackInfoCallback(Audio521004 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed first, and an earlier dialog 2, so that showDialog(2) builds it with
			// the new text. Artist, album and year are blanked when no result came back, then
			// dialog 2 shows the fields.
			audio.removeDialog(3);
			audio.removeDialog(2);
			audio.infoTitle = item.title;
			if(trackInfo != null) {
				audio.infoArtist = trackInfo.artist;
				audio.infoAlbum = trackInfo.album;
				audio.infoYear = trackInfo.year;
			}
			else {
				audio.infoArtist = "";
				audio.infoAlbum = "";
				audio.infoYear = "";
			}
			// The comment field is left blank whether or not info came back; the description comes
			// from the playlist item.
			audio.infoComment = "";
			audio.infoDescription = item.description;
			audio.composeTrackInfo();
			audio.showingTrackInfo = true;
			// The lookup ends before dialog 2 shows, so the next click can start another.
			audio.endLookup();
			audio.showDialog(2);
		}
	}
	
	/**
	 * Shows dialog 2 for a track with no source, using only its title and description.
	 */
	static final class NoSourceRunnable implements Runnable {
		final Audio521004 audio;
		final AudioItem item;
		NoSourceRunnable(Audio521004 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.removeDialog(2);
			audio.endLookup();
			audio.infoTitle = item.title;
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
			audio.infoComment = "";
			audio.infoDescription = item.description;
			audio.composeTrackInfo();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
	
	/**
	 * Only drops the progress dialog and toasts; the lookup was already ended on the worker
	 * thread, and showingTrackInfo is left as it was.
	 */
	static final class UnreadableSourceRunnable implements Runnable {
		final Audio521004 audio;
		UnreadableSourceRunnable(Audio521004 audio) {
			this.audio = audio;
		}
		@Override
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
