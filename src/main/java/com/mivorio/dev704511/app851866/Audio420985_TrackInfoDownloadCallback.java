package com.mivorio.dev704511.app851866;

final class Audio420985_TrackInfoDownloadCallback
		implements TrackLookup.TrackLookupListener {
	final Audio420985 owner;
	final AudioItem item;
	
	Audio420985_TrackInfoDownloadCallback(Audio420985 audio420985, AudioItem audioitem) {
		owner = audio420985;
		item = audioitem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		owner.fetchTrackInfo(item, streaminfo);
	}
	
	@Override
	public final void onLookupError(String lastBadHtml, int badTrackError) {
		// Only error codes -3 and -1 keep their message; other codes are dropped.
		if (badTrackError == -3 || badTrackError == -1)
			owner.lastBadHtml = lastBadHtml;
	}
}
