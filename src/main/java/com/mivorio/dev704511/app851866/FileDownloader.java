/*
 * Downloads one URL at a time to a file on an IntentService worker thread and reports each stage
 * through local broadcasts. Every start intent passes through onStartCommand on the main thread
 * first, so a cancel takes effect at once instead of waiting in the queue. Other intents reach
 * onHandleIntent, which resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * HttpDownloader. The current URI and timestamp, and the cancel flags here and in the progress
 * listener, are volatile because the main thread and the worker share them.
 */
package com.mivorio.dev704511.app851866;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.mivorio.dev704511.app851866.FileDownloader.action.CANCEL";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev704511.app851866.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev704511.app851866.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev704511.app851866.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev704511.app851866.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev704511.app851866.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev704511.app851866.extra.TIMESTAMP";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev704511.app851866.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev704511.app851866.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev704511.app851866.extra.ERROR_MESSAGE";
	public static final String INTENT_CATEGORY = "android.intent.category.DEFAULT";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev704511.app851866.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev704511.app851866.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev704511.app851866.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev704511.app851866.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.mivorio.dev704511.app851866.FileDownloader.broadcast.ERROR";

	/**
	 * Set in onCreate, which every broadcast helper relies on having run.
	 */
	LocalBroadcastManager broadcastManager;

	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;

	/**
	 * Replaced for each download in downloadFile; onStartCommand and onDestroy set its own
	 * cancelled flag so the running transfer sees the cancel at its next progress callback.
	 */
	volatile DownloadProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the running transfer too, so a download still in progress when the service is
		// destroyed reports cancelled on its next progress callback.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
					final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// A cancel is stale only when both timestamps are set and it predates the
					// current download: a cancel stamped 150 against a download stamped 200 is
					// ignored, while a zero on either side skips the check.
					boolean recent = true;
					if (cancelTimestamp != 0 && this.timestamp != 0) {
						if (cancelTimestamp < this.timestamp)
							recent = false;
					}
					// A null URI cancels whatever is running; otherwise the URI must be non-empty,
					// match the current download and be recent.
					if ((cancelUri == null) || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && recent)) {
						cancelled = true;
						if (progressListener != null)
							progressListener.cancelled = true;
						broadcastCancelled(fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		// Every intent, cancels included, is queued for onHandleIntent, which returns early for
		// cancels.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel has done its work in onStartCommand; it is no download.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if ((fromUri == null) || (toPath == null)) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// A cancel wins over a finished or failed transfer, so no downloaded broadcast follows it.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		// A null file means downloadFile already broadcast the error.
		if (file != null)
			broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if ((fromUri == null) || (toPath == null))
			return null;

		File file = new File(toPath);
		// For a directory target the file name is guessed from the URL and placed inside it; a
		// null name throws IllegalArgumentException, which nothing here catches.
		if (file.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, fileName);
		}
		// With overwrite off, an existing file is returned untouched, so the caller reports it as
		// downloaded without any network access or downloading broadcast.
		if ((!overwrite) && file.exists()) {
			return file;
		}

		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Keep the Wi-Fi radio awake during the download
		final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (wifiLock != null) {
				// Without reference counting a single release frees the lock, and a failed acquire
				// only logs, so the download still proceeds.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}

			final Intent downloadingIntent = new Intent();
			downloadingIntent.setAction(BROADCAST_DOWNLOADING);
			downloadingIntent.addCategory(INTENT_CATEGORY);
			// Original extras go in first so the puts after them win, e.g. EXTRA_TO_PATH becomes
			// the resolved absolute file path.
			if (originalIntent != null)
				downloadingIntent.putExtras(originalIntent.getExtras());
			downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadingIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
			broadcastManager.sendBroadcast(downloadingIntent);

			// The listener keeps its own copy of the start intent to attach its extras to each
			// progress broadcast.
			progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
			HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			return file;

		} catch (IOException ex) {
			ex.printStackTrace();
			// The error is broadcast here and null returned, so onHandleIntent sends nothing
			// further unless a cancel arrived.
			broadcastError(fromUri, ex.getMessage(), originalIntent);

		} finally {
			if (wifiLock != null) {
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(INTENT_CATEGORY);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(INTENT_CATEGORY);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(INTENT_CATEGORY);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Turns HttpDownloader progress callbacks into progress broadcasts and hands the cancel flag
	 * back to it.
	 */
	private final class DownloadProgressListener implements HttpDownloader.ProgressListener {

		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public int getUpdateThreshold() {
			// Reports every 5% of the total but at least every 2 MiB: 100,000,000 bytes gives
			// 5,000,000, while 10,000,000 bytes gives 2,097,152.
			return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
		}

		@Override
		public void setTotalBytes(long bytes) {
			totalBytes = bytes;
		}

		@Override
		public boolean onProgress(long progressBytes) {
			if (!cancelled) {
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(INTENT_CATEGORY);
				if (originalIntent != null)
					intent.putExtras(originalIntent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			// Returns the cancel flag to HttpDownloader; once it is set no progress broadcast is
			// sent.
			return cancelled;
		}
	}
}
