package com.Zalreno.songs.PrincessShahrzad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the playlist manager's load, expand and error broadcasts and hands them to its
 * callback: a status first where there is one, then the result.
 */
public class PlaylistLoadListener extends BroadcastReceiver {
	interface LoadCallback {
		void onLoaded(LoadResult result);
		
		/**
		 * Codes: -1 an error, -2 a cancel, -3 a playlist that was not loaded.
		 */
		void onStatus(String status, int code);
	}
	
	private final LoadCallback callback;
	
	PlaylistLoadListener(LoadCallback callback) {
		this.callback = callback;
	}
	
	static IntentFilter createIntentFilter() {
		String prefix = Audio521004_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String prefix = Audio521004_PlaylistManager.getActionPrefix();
		String action = intent.getAction();
		String status = intent.getStringExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.STATUS");
		Playlist playlist = null;
		if((prefix + "broadcast.ERROR").equals(action)) {
			callback.onStatus(status, (status != null && status.startsWith("CANCELLED_")) ? -2 : -1);
		}
		else if((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
			callback.onStatus(status, -3);
		}
		else {
			playlist = Audio521004_PlaylistManager.getCurrentPlaylist();
		}
		callback.onLoaded(new LoadResult(playlist));
	}
}
