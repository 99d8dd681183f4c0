/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a stored
 * playlist file, EXPAND appends tracks from string-array resources to the current playlist and may
 * then save it, and SAVE writes the current playlist to a private file. Each step records a
 * PlaylistStatus in shared preferences, which readStatus and the isLoading, isExpanding and isBusy
 * helpers read back, and outcomes are announced by local broadcast. The playlist produced is kept
 * in a static field shared with callers. CANCEL is caught in onStartCommand on the main thread and
 * flags the running file or expander through volatile fields.
 */
package com.Zalreno.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521004_PlaylistManager extends IntentService {
	/**
	 * Latest status, mirrored to shared preferences by setStatus; broadcastError sends this value,
	 * so the status must be set before calling it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while the
	 * worker thread reads them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Expander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance; it is the input of EXPAND and SAVE and is
	 * replaced by successful LOAD and EXPAND.
	 */
	private static Playlist currentPlaylist;
	
	public Audio521004_PlaylistManager() {
		super("Audio521004_PlaylistManager");
	}
	
    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age; onHandleIntent uses one day
     * only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.LOAD", null, context, Audio521004_PlaylistManager.class);
    	intent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
    /**
     * Returns null when the load is cancelled, failed, stale or throws. Every path but a cancelled
     * load sets the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// A new file object per load lets CANCEL and onDestroy mark exactly this load as
    	// cancelled.
    	playlistFile = new Playlist.PlaylistFile();
    	Playlist playlist = null;
    	PlaylistStatus errorStatus = null;
    	try {
			// Now is sampled before the read, so time spent loading does not add to the computed
			// age.
			long nowMillis = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if(playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
				if(playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			else {
				long age = nowMillis - playlistFile.timestamp;
				// Age must lie between 0 and the limit: a file saved two hours ago passes a
				// one-day limit, while a future timestamp gives a negative age and counts as
				// stale.
				if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		if(errorStatus != null) {
			setStatus(errorStatus);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager", Context.MODE_PRIVATE);
    	if(sp != null && sp.contains("STATUS")) {
    		// A stored name that matches no PlaylistStatus constant makes valueOf throw
    		// IllegalArgumentException.
    		status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    public static String getActionPrefix() {
    	return "com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.";
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isBusy(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// LOADING counts as loading but not busy; only SAVING and EXPANDING count as busy.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// Null or empty input is reported like a failed write, without opening any file.
    	if(playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	playlistFile = new Playlist.PlaylistFile(playlist);
    	try {
    		playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
    		DataOutputStream dos = null;
    		try {
    			// MODE_PRIVATE replaces any existing file; the state becomes SAVED only after
    			// writeTo returns.
    			dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistFile.writeTo(dos);
				playlistFile.state = Playlist.PlaylistFile.FileState.SAVED;
			} catch (IOException e) {
				playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
				throw e;
			} finally {
				// Flush and close run even after a write failure; the nested finally still closes
				// if flush throws, and any IOException from them reaches the outer catch.
				if(dos != null) {
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
			// This return skips the error reporting below, which only an IOException reaches.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences sp = getSharedPreferences("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager", Context.MODE_PRIVATE);
    	if(sp != null) {
    		SharedPreferences.Editor spEditor = sp.edit();
    		if(spEditor != null) {
    			spEditor.putString("STATUS", status.name());
    			// commit writes synchronously on the calling thread, so a readStatus right after
    			// this call sees the new value.
    			spEditor.commit();
    		}
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status name lets the receiver tell which operation failed; filename and playlist id
    	// are added only when known.
    	intent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.STATUS", this.status.name());
    	if(filename != null) {
    		intent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
    	}
    	if(playlistId != null) {
    		intent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
    }
	
    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
	public void onDestroy() {
    	// A save in progress is left alone so its write can still reach SAVED, while a pending
    	// load or expand is marked cancelled.
    	if(this.status != PlaylistStatus.SAVING && playlistFile != null) {
			if(playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
    	if(playlistExpander != null && (playlistExpander.state == Playlist.Expander.ExpandState.PENDING || playlistExpander.state == Playlist.Expander.ExpandState.RUNNING)) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
			Intent broadcast;
	        final String action = intent.getAction();
            if ("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.LOAD".equals(action)) {
	        	// LOADING is stored first so isLoading reports true for the whole read.
	        	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	            if(filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		}
	            else {
	                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	        		// Cancellation is checked before the result, so a playlist loaded as CANCEL
	        		// arrived is not made current.
	        		if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	    	broadcastError(filename, null);	
	        		}
	        		else if(playlist != null) {
	        			broadcast = new Intent();
	        			broadcast.setAction("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        			currentPlaylist = playlist;
	    	    		broadcast.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
	        			broadcast.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            		broadcastManager.sendBroadcast(broadcast);
	        		}
	        		else {
	        			// Reached when loadPlaylist returned null without cancellation, so the
	        			// status extra holds the reason it stored, such as NOT_FOUND, STALE or
	        			// ERROR_LOADING.
	        			broadcast = new Intent();
	    				broadcast.setAction("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				broadcast.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.STATUS", status.name());
	    				broadcast.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
	    				broadcastManager.sendBroadcast(broadcast);
	        		}
	            }
            } 
            else if ("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            } 
            else if ("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	Playlist oldPlaylist = currentPlaylist;
            	String playlistId = null;
            	if(oldPlaylist != null) {
                	playlistId = oldPlaylist.id;
            		Resources r = null;
                	int filesArrayResId = intent.getIntExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titlesArrayResId = intent.getIntExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionsArrayResId = intent.getIntExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypesArrayResId = intent.getIntExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	String filename = intent.getStringExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME");
                	// Saving is skipped only for an empty filename; a null filename still requests
                	// it, and savePlaylist then reports ERROR_SAVING.
                	boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	
                	if(cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, oldPlaylist.id);
                		playlist = null;
            		}
                	else if(oldPlaylist == null || (r = getResources()) == null) {
                		playlist = null;
                	}
                	else {
                		// The expander starts from the old id and tracks and copies current track,
                		// repeat, shuffle and position, so the built playlist keeps the old
                		// playback state.
                		playlistExpander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.tracks);
                		if(playlistExpander != null) {
	                		String[] filenames = r.getStringArray(filesArrayResId);
	        	        	String[] titles = r.getStringArray(titlesArrayResId);
	        	        	String[] descriptions = r.getStringArray(descriptionsArrayResId);
	        	        	String[] trackTypes = r.getStringArray(trackTypesArrayResId);
	
	        	        	playlistExpander.currentTrack = oldPlaylist.currentTrack;
	        	        	playlistExpander.repeat = oldPlaylist.repeat;
	        	        	playlistExpander.shuffle = oldPlaylist.shuffle;
	        	    		playlistExpander.position = oldPlaylist.position;
	        	    		
	        	    		playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                		}
            		}
                	// The expander's cancel flag overrides a built result; when only the service
                	// flag is set, the earlier branch already reported cancellation, so the last
                	// branch below skips a second error.
                	if(playlistExpander != null && playlistExpander.isCancelled()) {
                		playlist = null;
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		}
                	else if(playlist != null) {
            	    	setStatus(PlaylistStatus.EXPANDED);
            	    	// AudioService is given the old playlist, and currentPlaylist switches to
            	    	// the new one only afterward.
            	    	AudioService.onPlaylistExpanded(oldPlaylist);
            			broadcast = new Intent();
            			broadcast.setAction("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			currentPlaylist = playlist;
            			broadcast.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                		broadcastManager.sendBroadcast(broadcast);
            	    	// Saving follows the EXPANDED broadcast, so the status then moves on to
            	    	// SAVING and to SAVED or ERROR_SAVING.
            	    	if(saveAfterExpanding) {
            	    		savePlaylist(playlist, filename);
            	    	}
                	}
            	    else if(!cancelled) {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
                	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            } 
            else if ("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// With no current playlist set, savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME"));
            }
    	}
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        final String action = intent.getAction();
            // Handled here on the main thread because the worker thread would reach the intent
            // only after the running job ends; that job reads these flags.
            if ("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if(playlistFile != null) {
	            	playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            	}
            	if(playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	stopSelf();
            }
    	}
    	// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
	}
}
