/*
 * Listener bound to one item for a track lookup. A stream info result goes with that item to
 * showTrackInfo, while an error shows nothing and at most leaves its URL in lastBadHtml for the
 * codes below.
 */
package com.mivorio.dev704511.app851866;

final class Audio421029_TrackInfoDownloadCallback implements TrackLookup.TrackLookupListener {
	final Audio421029 audio;
	final AudioItem item;
	
	Audio421029_TrackInfoDownloadCallback(Audio421029 that,
			final AudioItem item) {
		audio = that;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onLookupError(String streamUrl, int code) {
        // Only BAD_HTTP and BAD_HTML keep the stream URL in lastBadHtml; all others are ignored.
        switch (code)
        {
        case TrackLookup.BAD_HTTP:
        case TrackLookup.BAD_HTML:
        	audio.lastBadHtml = streamUrl;
        	break;
        }
	}
}
