package com.Zalreno.songs.PrincessShahrzad;

/**
 * One track of a playlist: its file (a URL or a path), title, description and type.
 */
public class AudioItem {
	final String file;
	final String title;
	final String description;
	final String type;
	
	AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
