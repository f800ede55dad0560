package com.mivorio.dev704511.app851866;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the background. An InfoListener gets them (null when there
 * are none or the file could not be read). A TrackInfoLoadTask.Listener gets StreamInfo.empty(),
 * as a file has no stream status, or null when the file could not be read.
 */
abstract class TagInfoTask<P> extends TrackInfoLoadTask<P, TrackInfo> {

	private final InfoListener infoListener;
	private volatile boolean failed;

	TagInfoTask(Listener listener) {
		super(listener);
		infoListener = null;
	}

	TagInfoTask(InfoListener infoListener) {
		super(null);
		this.infoListener = infoListener;
	}

	abstract TrackInfo readTags(P source) throws IOException;

	@SafeVarargs
	@Override
	protected final TrackInfo doInBackground(P... sources) {
		try {
			return readTags(sources[0]);
		} catch (IOException ex) {
			ex.printStackTrace();
			failed = true;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (infoListener != null)
			infoListener.onTrackInfo(info);
		else if (listener != null)
			listener.onTrackInfoLoaded(failed ? null : StreamInfo.empty());
	}
}
