package com.Zalreno.songs.PrincessShahrzad;

final class Audio521004$16 implements PlaylistLoadListener.LoadCallback {
	final Audio521004 audio;
	final AudioItem item;
	Audio521004$16(Audio521004 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onLoaded(LoadResult result) {
		Audio521004.access$3300(audio, item, result);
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
