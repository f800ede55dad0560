/*
 * Turns a load request into a registered cache map and a local broadcast. IntentService handles
 * requests one at a time on its worker thread. The result tells the sender which file it was,
 * whether the map can now be fetched from AudioCacheService, and the merge flag it was given.
 */
package com.mivorio.dev704511.app851866;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files dir and registers the map under that
 * name (AudioCacheService.registerCacheMap) before it broadcasts LOADED, since AudioCacheService
 * looks it up there. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with EXTRA_FILENAME and
 * EXTRA_MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

	public static final String BROADCAST_LOADED = "com.mivorio.dev704511.app851866.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev704511.app851866.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "com.mivorio.dev704511.app851866.AudioCacheLoader.broadcast.ERROR";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev704511.app851866.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Stays FILE_NOT_FOUND when the file is absent, so a first run with no cache file is not
		// reported as an error.
		String action = BROADCAST_FILE_NOT_FOUND;
		if (getFileStreamPath(filename).exists()) {
			try (InputStream in = openFileInput(filename)) {
				AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(in));
				action = BROADCAST_LOADED;
			} catch (IOException | IllegalArgumentException ex) {
				ex.printStackTrace();
				action = BROADCAST_ERROR;
			}
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// Echoed back, false when absent, so the receiver can tell what to do with the loaded map.
		result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
