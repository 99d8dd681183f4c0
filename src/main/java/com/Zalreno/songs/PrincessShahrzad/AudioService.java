package com.Zalreno.songs.PrincessShahrzad;

/**
 * Playback's side of the playlist: it keeps the playlist that was loaded last until an expansion
 * replaces it.
 */
final class AudioService {
	private static Playlist playlist;
	
	private AudioService() {
	}
	
	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}
	
	static void onPlaylistExpanded(Playlist old) {
		if(playlist == old) {
			playlist = null;
		}
	}
	
	/**
	 * Without a kept playlist, the manager's current one is given.
	 */
	static Playlist getPlaylist() {
		return (playlist != null) ? playlist : Audio521004_PlaylistManager.getCurrentPlaylist();
	}
}
