/*
 * Runnable that swaps the owner's dialog 3 for dialog 2, filling the track-info fields from the
 * AudioItem alone: its title and description.
 */
package com.mivorio.dev704511.app851866;

final class Audio420985_ShowTrackInfoTask
		implements Runnable {
	final Audio420985 owner;
	final AudioItem item;
	
	Audio420985_ShowTrackInfoTask(Audio420985 audio420985, AudioItem audioitem) {
		owner = audio420985;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// The remaining fields are emptied so that no values from an earlier track are left in
		// them.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
