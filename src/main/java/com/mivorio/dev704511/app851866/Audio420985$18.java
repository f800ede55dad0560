package com.mivorio.dev704511.app851866;

final class Audio420985$18
		implements Runnable {
	final Audio420985 owner;
	final AudioItem item;
	
	Audio420985$18(Audio420985 audio420985, AudioItem audioitem) {
		owner = audio420985;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio420985.access$4500(owner);
		Audio420985.access$4700(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio420985.access$4300(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
