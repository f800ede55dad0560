/*
 * Runnable that shows track info built only from the audio item's own title and description,
 * closing dialog 3 and stopping any track lookup before it opens dialog 2.
 */
package com.mivorio.dev704511.app851866;

final class ShowTrackInfoTask implements Runnable {
	final Audio421023 outer;
	final AudioItem audioItem;
	
	ShowTrackInfoTask(Audio421023 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = audioItem.title;
		// Fields with no source here are blanked so values from an earlier lookup do not show.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.updateTrackInfoDisplay();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
