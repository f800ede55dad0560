/*
 * Listener for a finished track info load on one item. It closes dialog 3, fills the track info
 * fields from the result (title and description always come from the item), marks the info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev704511.app851866;

final class Audio421029_TrackInfoLoadCallback implements InfoListener {
	final Audio421029 audio;
	final AudioItem item;
	
	Audio421029_TrackInfoLoadCallback(Audio421029 that,
			final AudioItem item) {
		audio = that;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The display is updated between the stop and prepare calls, from the fields set above.
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
