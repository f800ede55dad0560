/*
 * Marks one downloaded item as cached in a given cache file and writes that file back. It prefers
 * the in-memory map registered under the name, so current users of that map see the change, and
 * otherwise reads the file. Every incoming extra is passed through to the result so the receiver
 * can continue where the download left off.
 */
package com.mivorio.dev704511.app851866;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the current one: the item EXTRA_KEY
 * becomes cached in the file EXTRA_PATH, state DOWNLOADED, and the cache file
 * EXTRA_AUDIO_CACHE_FILENAME is saved. The map registered under that name is used, else the file
 * is read. AudioCacheService starts it as a foreground service with every extra of the
 * downloader's broadcast; all of them go back in the result (AUTOPLAY and AUTOPLAY_INTENT among
 * them): SAVED, CANCELLED when the cache file is neither registered nor on disk, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

	public static final String BROADCAST_SAVED = "com.mivorio.dev704511.app851866.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev704511.app851866.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev704511.app851866.AudioCacheUpdater.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev704511.app851866.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev704511.app851866.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev704511.app851866.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(EXTRA_KEY);
		final String path = intent.getStringExtra(EXTRA_PATH);
		String action = BROADCAST_CANCELLED;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// A map read from disk here is saved and then dropped; it is not registered.
			if ((map == null) && getFileStreamPath(filename).exists()) {
				try (InputStream in = openFileInput(filename)) {
					map = AudioCacheMap.readFrom(in);
				}
			}
			if (map != null) {
				// Only the name is kept, because getLocalPath resolves names against the cache
				// folder: "/x/audio_cache/abc.mp3" is stored as "abc.mp3".
				map.setLocalFilename(key, new File(path).getName());
				map.setCached(key, true);
				// The status is set last, so a listener told of DOWNLOADED finds the item already
				// cached with its file.
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.save(this, filename, map);
				action = BROADCAST_SAVED;
			}
		} catch (IOException | IllegalArgumentException ex) {
			ex.printStackTrace();
			action = BROADCAST_ERROR;
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies all extras, EXTRA_KEY and EXTRA_PATH included, so the result can be matched to
		// its download.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
