/*
 * Listener for a TrackLookup that is bound to one AudioItem. A stream result goes, with that item,
 * to the owner's fetchTrackInfo. A lookup error can change nothing but the owner's lastBadHtml.
 */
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
		// The result is forwarded as received.
		owner.fetchTrackInfo(item, streaminfo);
	}
	
	@Override
	public final void onLookupError(final String streamUrl, final int code) {
		// Only BAD_HTTP and BAD_HTML keep the stream URL in lastBadHtml; all other codes are ignored.
		if (code == TrackLookup.BAD_HTTP || code == TrackLookup.BAD_HTML)
			owner.lastBadHtml = streamUrl;
	}
}
