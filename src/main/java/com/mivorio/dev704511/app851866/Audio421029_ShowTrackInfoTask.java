/*
 * Opens the track info dialog for an item with no lookup result: it removes dialog 3, stops any
 * lookup, prepares the dialog, fills only title and description with the other fields blank, then
 * shows dialog 2.
 */
package com.mivorio.dev704511.app851866;

final class Audio421029_ShowTrackInfoTask implements Runnable {
	final Audio421029 audio;
	final AudioItem item;
	
	Audio421029_ShowTrackInfoTask(Audio421029 that,
			final AudioItem item) {
		audio = that;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
