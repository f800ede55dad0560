/*
 * InfoListener that ends a tag lookup for one AudioItem. It removes dialog 3, fills the owner's
 * track-info fields from the item and the TrackInfo, sets showingTrackInfo and opens dialog 2.
 * prepareTrackInfoDialog runs last, just before showDialog.
 */
package com.mivorio.dev704511.app851866;

final class Audio420985_TrackInfoLoadCallback
		implements InfoListener {
	final Audio420985 owner;
	final AudioItem item;
	
	Audio420985_TrackInfoLoadCallback(Audio420985 audio420985, AudioItem audioitem) {
		owner = audio420985;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		// The title always comes from the item, never from the tags.
		owner.trackInfoTitle = item.title;
		// s is never reassigned, so the comment is always cleared.
		String s = "";
		// Null track info blanks these fields rather than leaving the previous track's values.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = s;
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
