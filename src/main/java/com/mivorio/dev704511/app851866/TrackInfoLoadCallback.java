/*
 * Listener that runs when a track-info lookup finishes: it closes dialog 3, stops the lookup,
 * fills the outer fields from the result and the audio item, and opens dialog 2.
 */
package com.mivorio.dev704511.app851866;

final class TrackInfoLoadCallback implements InfoListener {
	final Audio421023 outer;
	final AudioItem audioItem;
	
	TrackInfoLoadCallback(Audio421023 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();
		outer.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.updateTrackInfoDisplay();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
