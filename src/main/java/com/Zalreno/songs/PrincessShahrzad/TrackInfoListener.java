package com.Zalreno.songs.PrincessShahrzad;

/**
 * Told the info of a track, or null when its source holds none.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
