/*
 * Answers connectivity and storage questions through static methods backed by one static
 * application Context. init must run before the network checks. Until then getConnectivityManager
 * returns null, so isAvailable, and with it isDownloadAllowed, report false. isDownloadAllowed
 * builds on isAvailable and then checks metering and the background-data restriction.
 */
package com.mivorio.dev704511.app851866;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Build;

/**
 * Device state the cache asks about: network, external storage and whether downloads are
 * allowed. The callers pass no Context, so the application context is kept here; it is set
 * when AudioCacheService is created, before any caller needs it.
 */
public class NetworkState {

	static Context context;

	static void init(Context context) {
		// Keeping the application context rather than the caller's avoids holding an activity or
		// service beyond its life.
		NetworkState.context = context.getApplicationContext();
	}

	/**
	 * True if there is a connected network.
	 */
	public static boolean isAvailable() {
		final ConnectivityManager manager = getConnectivityManager();
		final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return (info != null) && info.isConnected();
	}

	/**
	 * True if the external storage, which holds the cached files, is mounted.
	 */
	public static boolean isStorageReady() {
		// Only the MEDIA_MOUNTED state counts; a read-only mount reports another state and gives
		// false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True if a network is connected and the user's Data Saver setting (API 24+) doesn't block
	 * this app's background data on it, as it does on a metered network.
	 */
	public static boolean isDownloadAllowed() {
		if (!isAvailable())
			return false;
		// manager is not null here, since isAvailable returns true only when it had one.
		final ConnectivityManager manager = getConnectivityManager();
		// Before API 24 any connection allows downloads. On API 24 and up, an unmetered network
		// always allows them, and a metered one does unless the status is ENABLED (WHITELISTED and
		// DISABLED pass).
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) || !manager.isActiveNetworkMetered()
				|| (manager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
	}

	private static ConnectivityManager getConnectivityManager() {
		return (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
	}
}
