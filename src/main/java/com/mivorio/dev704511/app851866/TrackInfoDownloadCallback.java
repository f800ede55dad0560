package com.mivorio.dev704511.app851866;

/**
 * Routes download results for one AudioItem back to the Audio421023 screen.
 */
final class TrackInfoDownloadCallback implements TrackLookup.TrackLookupListener {
	final Audio421023 outer;
	final AudioItem audioItem;
	
	TrackInfoDownloadCallback(Audio421023 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo result) {
		outer.fetchTrackInfo(audioItem, result);
	}

	@Override
	public final void onLookupError(final String streamUrl, final int code) {
		// Only BAD_HTTP and BAD_HTML keep the stream URL; all other codes are ignored.
		if (code == TrackLookup.BAD_HTTP || code == TrackLookup.BAD_HTML) {
			outer.lastBadHtml = streamUrl;
		}
	}
}
