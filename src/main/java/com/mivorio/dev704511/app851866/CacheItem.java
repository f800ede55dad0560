/*
 * Holds the mutable fields of one audio cache entry, which callers read and write directly. A new
 * instance starts uncached, with a null file name, state NONE and progress 0.
 */
package com.mivorio.dev704511.app851866;

/**
 * One entry of the audio cache: whether the file is cached, the name of its local file in the
 * cache folder, its download or playback state and the saved playback position.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean cached;
	public String cachedFile;
	public CacheState state = CacheState.NONE;
	public int progress;

	/**
	 * An item with nothing cached and state NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
