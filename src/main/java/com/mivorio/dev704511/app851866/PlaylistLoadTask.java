/*
 * Declares no methods of its own; it only carries the nested callback that reports an item's cache
 * state, keyed by a string.
 */
package com.mivorio.dev704511.app851866;

/**
 * Marks a helper that keeps the state of a playlist's items (AudioCacheService), and carries the
 * listener for item status changes.
 */
public interface PlaylistLoadTask {

	/**
	 * Told of every status change of an item.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
