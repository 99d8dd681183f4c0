package com.Zalreno.songs.PrincessShahrzad;

final class Audio521004$17 implements TrackInfoListener {
	final Audio521004 audio;
	final AudioItem item;
	Audio521004$17(Audio521004 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first. Artist, album and year are blanked when no result came back,
		// then dialog 2 shows the fields.
		audio.removeDialog(3);
		Audio521004.access$5300(audio);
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
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio521004.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio521004.access$5500(audio);
		audio.showDialog(2);
	}
}
