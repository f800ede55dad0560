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
	public final void onLookupError(String string, int errorType) {
        // Only error types -3 and -1 keep the string in lastBadHtml; all others are ignored.
        switch (errorType)
        {
        case -3:
        case -1:
        	audio.lastBadHtml = string;
        	break;
        }
	}
}
