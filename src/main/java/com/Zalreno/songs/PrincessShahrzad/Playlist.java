package com.Zalreno.songs.PrincessShahrzad;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a playlist and its playback state: the current track, the position in it, repeat
 * and shuffle.
 */
public class Playlist {
	final String id;
	final List<AudioItem> tracks;
	AudioItem currentTrack;
	int position;
	boolean repeat;
	boolean shuffle;
	
	/**
	 * Takes the data of a loaded playlist file.
	 */
	Playlist(PlaylistFile file, Context context) {
		this(file.id, file.tracks, (file.current >= 0 && file.current < file.tracks.size()) ? file.tracks.get(file.current) : null, file.position, file.repeat, file.shuffle);
	}
	
	private Playlist(String id, List<AudioItem> tracks, AudioItem currentTrack, int position, boolean repeat, boolean shuffle) {
		this.id = id;
		this.tracks = tracks;
		this.currentTrack = currentTrack;
		this.position = position;
		this.repeat = repeat;
		this.shuffle = shuffle;
	}
	
	/**
	 * The playlist as it is stored in an app-private file: the save time, the id, the playback
	 * state with the current track as its index (-1 for none), then the tracks.
	 */
	static class PlaylistFile {
		enum FileState {
			LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}
		
		/**
		 * Set to CANCELLED from another thread to stop a load between two tracks.
		 */
		volatile FileState state;
		long timestamp;
		private String id;
		private List<AudioItem> tracks;
		private int current = -1;
		private int position;
		private boolean repeat;
		private boolean shuffle;
		
		PlaylistFile() {
		}
		
		PlaylistFile(Playlist playlist) {
			id = playlist.id;
			tracks = playlist.tracks;
			current = tracks.indexOf(playlist.currentTrack);
			position = playlist.position;
			repeat = playlist.repeat;
			shuffle = playlist.shuffle;
		}
		
		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}
		
		/**
		 * A missing file throws FileNotFoundException, a short or bad one IOException.
		 */
		void load(Context context, String filename) throws IOException {
			state = FileState.LOADING;
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				timestamp = in.readLong();
				id = in.readUTF();
				current = in.readInt();
				position = in.readInt();
				repeat = in.readBoolean();
				shuffle = in.readBoolean();
				int count = in.readInt();
				tracks = new ArrayList<>();
				for(int i = 0; i < count && !isCancelled(); i++) {
					tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				if(!isCancelled()) {
					state = FileState.LOADED;
				}
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			} finally {
				in.close();
			}
		}
		
		/**
		 * The timestamp is the time of this save.
		 */
		void writeTo(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			out.writeUTF(id);
			out.writeInt(current);
			out.writeInt(position);
			out.writeBoolean(repeat);
			out.writeBoolean(shuffle);
			out.writeInt(tracks.size());
			for(AudioItem track : tracks) {
				out.writeUTF(track.file);
				out.writeUTF(track.title);
				out.writeUTF(track.description);
				out.writeUTF(track.type);
			}
		}
	}
	
	/**
	 * Builds a playlist from an existing one's tracks and further ones, keeping the playback state
	 * that is set on it.
	 */
	static class Expander {
		enum ExpandState {
			PENDING, RUNNING, DONE, CANCELLED
		}
		
		volatile ExpandState state = ExpandState.PENDING;
		AudioItem currentTrack;
		int position;
		boolean repeat;
		boolean shuffle;
		private final String id;
		private final List<AudioItem> tracks;
		
		Expander(String id, List<AudioItem> tracks) {
			this.id = id;
			this.tracks = new ArrayList<>(tracks);
		}
		
		/**
		 * Appends one track for each file that the list does not hold yet. The arrays run in
		 * parallel.
		 */
		Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if(state == ExpandState.PENDING) {
				state = ExpandState.RUNNING;
			}
			for(int i = 0; i < files.length && !isCancelled(); i++) {
				if(!contains(files[i])) {
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
				}
			}
			return this;
		}
		
		private boolean contains(String file) {
			for(AudioItem track : tracks) {
				if(track.file.equals(file)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Returns null once cancelled.
		 */
		Playlist build() {
			if(isCancelled()) {
				return null;
			}
			state = ExpandState.DONE;
			return new Playlist(id, tracks, currentTrack, position, repeat, shuffle);
		}
		
		void cancel() {
			state = ExpandState.CANCELLED;
		}
		
		boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}
}
