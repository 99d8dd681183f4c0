package com.Zalreno.songs.PrincessShahrzad;

/**
 * What a playlist broadcast brought: the manager's current playlist after a load or an expansion,
 * else null.
 */
final class LoadResult {
	final Playlist playlist;
	
	LoadResult(Playlist playlist) {
		this.playlist = playlist;
	}
}
