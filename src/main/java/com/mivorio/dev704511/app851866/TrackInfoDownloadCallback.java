package com.mivorio.dev704511.app851866;

/**
 * Routes download results for one AudioItem back to the Audio421023 screen.
 */
final class TrackInfoDownloadCallback implements TrackLookup.TrackLookupListener {
	final Audio421023 outer;
	final AudioItem audioItem;
	
	TrackInfoDownloadCallback(Audio421023 paramOuter, AudioItem paramAudioItem) {
		this.outer = paramOuter;
		this.audioItem = paramAudioItem;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo result) {
		outer.fetchTrackInfo(audioItem, result);
	}

	@Override
	public final void onLookupError(final String badHtml, final int badHttpCode) {
		// Only BAD_HTTP and BAD_HTML keep the stream URL; all other codes are ignored.
		if (badHttpCode == TrackLookup.BAD_HTTP || badHttpCode == TrackLookup.BAD_HTML) {
			outer.lastBadHtml = badHtml;
		}
	}
}
