package com.Zalreno.songs.PrincessShahrzad;

final class Audio521004$18 implements Runnable {
	final Audio521004 audio;
	final AudioItem item;
	Audio521004$18(Audio521004 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio521004.access$5300(audio);
		Audio521004.access$5500(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio521004.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
