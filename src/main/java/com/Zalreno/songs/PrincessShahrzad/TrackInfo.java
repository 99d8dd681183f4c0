package com.Zalreno.songs.PrincessShahrzad;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track: artist, album and year, each "" when the source lacks it.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;
	
	private TrackInfo(String artist, String album, String year) {
		this.artist = (artist != null) ? artist : "";
		this.album = (album != null) ? album : "";
		this.year = (year != null) ? year : "";
	}
	
	/**
	 * Reads the tags of a file path or a URL. Returns null when the source holds none of the three;
	 * a source that can't be read throws a RuntimeException.
	 */
	static TrackInfo read(String source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if(source.startsWith("/")) {
				retriever.setDataSource(source);
			}
			else {
				retriever.setDataSource(source, new HashMap<String, String>());
			}
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if(artist == null && album == null && year == null) {
				return null;
			}
			return new TrackInfo(artist, album, year);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
