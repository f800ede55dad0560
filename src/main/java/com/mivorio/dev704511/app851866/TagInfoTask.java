/*
 * Subclasses supply readTags for their kind of source; this class runs it off the main thread and
 * delivers the result through onPostExecute.
 */
package com.mivorio.dev704511.app851866;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the background. An InfoListener gets them (null when there
 * are none or the file could not be read).
 */
abstract class TagInfoTask<P> extends TrackInfoLoadTask<P, TrackInfo> {

	private final InfoListener infoListener;

	TagInfoTask(InfoListener infoListener) {
		this.infoListener = infoListener;
	}

	abstract TrackInfo readTags(P source) throws IOException;

	@SafeVarargs
	@Override
	protected final TrackInfo doInBackground(P... sources) {
		try {
			// Only the first source is read; an IOException becomes a null result instead of
			// reaching the caller.
			return readTags(sources[0]);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Runs on the main thread; AsyncTask skips it after a cancel.
		if (infoListener != null)
			infoListener.onTrackInfo(info);
	}
}
