package com.mivorio.dev704511.app851866;

final class Audio420985$17
		implements TrackInfoListener {
	final Audio420985 owner;
	final AudioItem item;
	
	Audio420985$17(Audio420985 audio420985, AudioItem audioitem) {
		owner = audio420985;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio420985.access$4500(owner);
		owner.trackTitle = item.title;
		// s is never reassigned, so the comment is always cleared.
		String s = "";
		// Null track info blanks these fields rather than leaving the previous track's values.
		if (trackinfo != null) {
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackGenre = trackinfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = s;
		owner.trackDescription = item.description;
		Audio420985.access$4300(owner);
		owner.trackInfoReady = true;
		Audio420985.access$4700(owner);
		owner.showDialog(2);
	}
}
