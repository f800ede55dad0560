/*
 * Single-method callback; implementations must accept a null argument.
 */
package com.mivorio.dev704511.app851866;

/**
 * Gets the tags read by AssetInfoTask or RemoteFileInfoTask, on the main thread. The TrackInfo is
 * null when the file has no tags or could not be read.
 */
public interface InfoListener {

	void onTrackInfo(TrackInfo info);
}
