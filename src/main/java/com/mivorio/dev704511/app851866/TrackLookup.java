/*
 * Holds constants and a nested callback only; the codes are negative, so none can be taken for an
 * HTTP status.
 */
package com.mivorio.dev704511.app851866;

/**
 * The lookup of a live stream's status page (OnlineInfoTask) and the codes it reports a failed
 * lookup with.
 */
public interface TrackLookup {

	/** The server answered, but not with a status line. */
	int BAD_HTML = -1;
	/** No answer: the connection failed or the stream URL is not a URL. */
	int NO_ANSWER = -2;
	/** The server answered with an HTTP error. */
	int BAD_HTTP = -3;

	/**
	 * Called on the main thread. A failed lookup first calls onLookupError with the stream URL and
	 * one of the codes above, then onStreamInfo with null.
	 */
	interface TrackLookupListener {

		void onStreamInfo(StreamInfo info);

		void onLookupError(String streamUrl, int code);
	}
}
