/*
 * Writes a registered cache map to disk on a worker thread and reports the outcome by local
 * broadcast. The map is looked up when the intent is handled, so a name with no registered map
 * gives CANCELLED rather than a write. save is shared with AudioCacheUpdater, and
 * createNotification serves both services while they run in the foreground.
 */
package com.mivorio.dev704511.app851866;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under EXTRA_FILENAME (AudioCacheService.registerCacheMap) to
 * that file in the app's files dir. AudioCacheService starts it as a foreground service.
 * Broadcasts SAVED, CANCELLED when no map is registered under the name, or ERROR; each with
 * EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public static final String BROADCAST_SAVED = "com.mivorio.dev704511.app851866.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev704511.app851866.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev704511.app851866.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Goes foreground once per service instance, before any intent is handled;
		// AudioCacheUpdater uses the same notification id.
		startForeground(R.id.audio_cache_notification, createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String action = BROADCAST_CANCELLED;
		if (map != null) {
			try {
				save(this, filename, map);
				action = BROADCAST_SAVED;
			} catch (IOException ex) {
				ex.printStackTrace();
				action = BROADCAST_ERROR;
			}
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any earlier content of the file, and try-with-resources closes the
		// stream even when writeTo throws.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.writeTo(out);
		}
	}

	/**
	 * The notification of the saver and the updater while they run in the foreground, on the
	 * channel AudioCacheService creates.
	 */
	static Notification createNotification(Context context) {
		// setOnlyAlertOnce keeps repeated foreground starts with this notification from alerting
		// again.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_cache_saving))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}
}
