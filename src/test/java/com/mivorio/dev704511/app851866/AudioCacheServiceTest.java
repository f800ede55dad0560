/*
 * Drives AudioCacheService under Robolectric against an in-process HttpServer on a free loopback
 * port. The server serves a whole file, a 404, and a file that stalls after 10 bytes until the
 * test releases it. The service hands work to IntentServices (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater), which Robolectric does not run on its own. Each test
 * therefore pops the next started-service intent, runs it by hand in the expected order, and idles
 * the main looper so results are delivered. Outcomes are read from the service's items, the files
 * on disk and the local broadcasts a receiver collects. setUp sets the static cache-map registry
 * back to null for every file name used, so no map carries over between tests.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix that the service's action and broadcast names are built on, e.g. P +
	 * "AudioCache.action.START".
	 */
	private static final String P = "com.mivorio.dev704511.app851866.";
	private static final String URI_A = "http://example.invalid/a.mp3";
	private static final String URI_B = "http://example.invalid/b.mp3";
	private static final String URI_C = "http://example.invalid/c.mp3";
	/**
	 * Filled in setUp with the repeating pattern 0..255, so a truncated or shifted copy fails
	 * assertArrayEquals.
	 */
	private static final byte[] BODY = new byte[3000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast the receiver gets during one test, in arrival order; nothing clears it
	 * within a test.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Counted down by the /slow.mp3 handler once its first 10 bytes are flushed, so the test knows
	 * the download is mid-transfer.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Lets the /slow.mp3 handler send the rest of the body; it also goes on by itself after 10
	 * seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < BODY.length; i++)
			BODY[i] = (byte) i;
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, BODY.length);
			ex.getResponseBody().write(BODY);
			ex.close();
		});
		server.createContext("/missing.mp3", ex -> {
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		// Declares the full length, sends 10 bytes, then blocks, leaving a download in flight that
		// the test can cancel.
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, BODY.length);
			ex.getResponseBody().write(BODY, 0, 10);
			ex.getResponseBody().flush();
			requested.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			ex.getResponseBody().write(BODY, 10, BODY.length - 10);
			ex.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		// One filter covers every broadcast the service sends, plus FileDownloader's cancel
		// broadcast.
		for (String action : new String[] { "DELETED", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "LOADED", "SAVED" })
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addAction(FileDownloader.BROADCAST_CANCELLED);
		// An intent matches only if the filter holds all of its categories, so broadcasts that
		// carry CATEGORY_DEFAULT would be dropped without this.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// DeleteFileTask deletes at once; its result still comes through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The registry is static and outlives each test's service, so every map file name used
		// below is reset here.
		for (String name : new String[] { "audio_cache.dat", "a.dat", "b.dat", "Audio421000_cache.dat" })
			AudioCacheService.registerCacheMap(name, null);
	}

	@After
	public void tearDown() {
		// Null when a test failed before starting the service.
		if (controller != null)
			controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AudioCacheService start(String action) {
		return start(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class));
	}

	private AudioCacheService start(Intent intent) {
		// create() followed by startCommand(flags 0, startId 1) delivers the intent to
		// onStartCommand; later commands reuse the controller with higher start ids.
		controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedService();
	}

	/** Runs the worker service AudioCacheService started next, as the system would. */
	private <T extends IntentService> void run(Class<T> type) {
		Intent intent = nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(type, intent).create().handleIntent();
		idle();
	}

	/**
	 * Returns the earliest matching broadcast, or null when none came.
	 */
	private Intent received(String action) {
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
				return intent;
		return null;
	}

	/**
	 * A service PendingIntent with action audio.action.PLAY; when the service sends it, its action
	 * shows up as the next started service.
	 */
	private PendingIntent autoplayIntent() {
		return PendingIntent.getService(app, 1, new Intent(P + "audio.action.PLAY").setPackage(app.getPackageName()),
				PendingIntent.FLAG_IMMUTABLE);
	}

	private static void write(File file, int length) throws Exception {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(BODY, 0, length);
		}
	}

	@Test
	public void downloadIntentCachesTheFileAndSendsTheAutoplayIntent() throws Exception {
		String uri = url("/song.mp3");
		AudioCacheService service = start(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent()));
		// The item is QUEUED and the service is in the foreground before FileDownloader has run.
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(uri).state);
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		run(FileDownloader.class);
		CacheItem item = service.getItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		// The cached path is built from the item's stored file name, not from the URL.
		File file = new File(service.getCachedPath(item.cachedFile));
		assertTrue(file.getName().endsWith(".mp3"));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		Intent downloaded = received("DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(file.getPath(), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// The autoplay PendingIntent given with the download was sent.
		assertEquals(P + "audio.action.PLAY", nextStarted().getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		// asked again, the cached file is reported without a download or a foreground notification
		assertTrue(service.downloadUrl(uri));
		idle();
		assertEquals(file.getPath(), received("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
		assertNull(nextStarted());
		assertTrue(shadowOf(service).isForegroundStopped());

		// asked with OVERWRITE, the file is downloaded again and replaced
		write(file, 10);
		// A second command to the same service instance, with startId 2.
		controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri).putExtra(AudioCacheService.EXTRA_OVERWRITE, true)).startCommand(0, 2);
		run(FileDownloader.class);
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadAskedForBeforeTheCacheFileIsSetIsKept() {
		String uri = url("/song.mp3");
		AudioCacheService service = start(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
		// The download intent is taken off the queue first, so that run(AudioCacheLoader.class)
		// finds the loader next; the download is run only after the map has loaded.
		Intent download = nextStarted();
		// a page binds and sets the cache file while the download is queued
		service.switchCache("audio_cache.dat");
		run(AudioCacheLoader.class);
		Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
		idle();
		assertTrue(service.containsItem(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedDownloadBroadcastsErrorWithItsMessage() {
		String uri = url("/missing.mp3");
		AudioCacheService service = start(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
		run(FileDownloader.class);
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
		assertFalse(service.containsItem(uri));
		received("ERROR");
		assertFalse(service.isQueued(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/**
	 * With no active network, both a download and a delete are refused and leave no trace: no
	 * worker, no notification, and the file remains.
	 */
	@Test
	public void withoutNetworkNothingIsDownloadedOrDeleted() throws Exception {
		AudioCacheService service = start("START");
		service.cache.setLocalFilename(URI_A, "a.mp3");
		service.setItemFlag(URI_A, true);
		write(new File(service.getCachedPath(URI_A)), 10);
		// A null active network makes the connectivity shadow report no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		assertFalse(NetworkState.isDownloadAllowed());
		assertFalse(service.startDownload(url("/song.mp3"), false, false, null));
		assertFalse(service.deleteCache(URI_A));
		assertNull(nextStarted());
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(new File(service.getCachedPath(URI_A)).exists());
	}

	@Test
	public void cancelDownloadStopsAQueuedItem() throws Exception {
		String uri = url("/slow.mp3");
		AudioCacheService service = start("START");
		assertTrue(service.downloadUrl(uri));
		// FileDownloader runs the download on its worker thread, as when the system starts it
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
		downloader.get().onStartCommand(nextStarted(), 0, 1);
		// Waits until the server has flushed its first 10 bytes, so the cancel hits a transfer in
		// progress.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(uri).state);

		service.cancelDownload(uri);
		// cancelDownload starts FileDownloader with ACTION_CANCEL and the URI, rather than
		// touching the download directly.
		Intent cancel = nextStarted();
		assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
		assertEquals(uri, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
		// Delivered to the same FileDownloader instance that runs the stalled download.
		downloader.get().onStartCommand(cancel, 0, 2);
		idle();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
		assertFalse(service.isQueued(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
		// Once the item is no longer queued, cancelling again starts nothing.
		service.cancelDownload(uri);
		assertNull(nextStarted());

		// the system destroys the stopped downloader; its running download ends cancelled
		downloader.destroy();
		release.countDown();
		// Polls for up to 500 × 20 ms = 10 s, idling the main looper each time so broadcasts from
		// the worker thread reach the receiver.
		for (int i = 0; i < 500 && broadcasts.size() < 2; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(2, broadcasts.size());
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
		// The partial file is not left in the cache.
		assertFalse(new File(service.getCachedPath(uri)).exists());
	}

	@Test
	public void deleteIntentRemovesTheCachedFile() throws Exception {
		AudioCacheService service = start("START");
		// Seeds a cached entry by hand: a local file name, the item flag, and a 10-byte file at
		// its path.
		service.cache.setLocalFilename(URI_A, "a.mp3");
		service.setItemFlag(URI_A, true);
		File file = new File(service.getCachedPath(URI_A));
		write(file, 10);

		controller.withIntent(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, URI_A)).startCommand(0, 2);
		idle();
		assertFalse(file.exists());
		assertFalse(service.containsItem(URI_A));
		// The item is still reported after the delete, in state READY.
		assertEquals(CacheItem.CacheState.READY, service.getItem(URI_A).state);
		Intent deleted = received("DELETED");
		assertEquals(URI_A, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
	}

	@Test
	public void saveCacheThenLoadCacheRestoresTheItems() {
		AudioCacheService service = start("START");
		service.switchCache("audio_cache.dat");
		run(AudioCacheLoader.class);
		// The map file does not exist yet, so this first load broadcasts ERROR.
		assertNotNull(received("ERROR"));
		service.setItemStatus(URI_A, CacheItem.CacheState.STOPPED);
		service.setItemFlag(URI_A, true);
		service.setItemProgress(URI_A, 1234);
		controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class))
				.startCommand(0, 2);
		run(AudioCacheSaver.class);
		assertEquals("audio_cache.dat", received("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		// Destroying the service and clearing the registry forces the next load to read the map
		// back from disk.
		controller.destroy();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);

		service = start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat"));
		run(AudioCacheLoader.class);
		assertNotNull(AudioCacheService.getCacheMap("audio_cache.dat"));
		service.switchCache("audio_cache.dat");
		// The map is already registered by the loader, so switching to it starts no new loader.
		assertNull(nextStarted());
		CacheItem item = service.getItem(URI_A);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.STOPPED, item.state);
		assertEquals(1234, item.progress);
	}

	@Test
	public void requestLoadMergesTheOldFileAndDeletesIt() throws Exception {
		// Writes a second map file with the saver's own format: B cached as b-old.mp3, and C
		// STOPPED.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setLocalFilename(URI_B, "b-old.mp3");
		old.setCached(URI_B, true);
		old.setStatus(URI_C, CacheItem.CacheState.STOPPED);
		AudioCacheSaver.save(app, "Audio421000_cache.dat", old);
		AudioCacheService service = start("START");
		service.switchCache("audio_cache.dat");
		run(AudioCacheLoader.class);
		// the current cache has B in another file: that one is kept, the old file deleted
		service.cache.setLocalFilename(URI_B, "b-new.mp3");
		service.setItemFlag(URI_B, true);
		File oldFile = new File(service.getCachedPath("b-old.mp3"));
		File newFile = new File(service.getCachedPath("b-new.mp3"));
		write(oldFile, 10);
		write(newFile, 10);

		// Loads the older file into the current map, which already holds B under b-new.mp3.
		service.requestLoad("Audio421000_cache.dat");
		run(AudioCacheLoader.class);
		assertEquals("Audio421000_cache.dat", received("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals(CacheItem.CacheState.STOPPED, service.getItem(URI_C).state);
		assertEquals("b-new.mp3", service.getItem(URI_B).cachedFile);
		assertTrue(newFile.exists());
		assertFalse(oldFile.exists());
		assertEquals(oldFile.getPath(), received("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(app.getFileStreamPath("Audio421000_cache.dat").exists());
		// The merged result stays the map registered for audio_cache.dat.
		assertEquals(service.cache, AudioCacheService.getCacheMap("audio_cache.dat"));
		service.requestLoad("Audio421000_cache.dat");
		// The merged file is gone, so asking again starts no loader.
		assertNull(nextStarted());
	}

	@Test
	public void downloadForAnEarlierCacheFileIsRecordedByTheUpdater() throws Exception {
		String uri = url("/song.mp3");
		AudioCacheService service = start("START");
		service.switchCache("a.dat");
		run(AudioCacheLoader.class);
		// The download is queued while a.dat is the current cache file.
		assertTrue(service.startDownload(uri, false, true, autoplayIntent()));
		Intent download = nextStarted();
		// The switch starts the saver for a.dat, then the loader for b.dat, and they run in that
		// order.
		service.switchCache("b.dat");
		run(AudioCacheSaver.class);
		run(AudioCacheLoader.class);

		Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
		idle();
		// The download finished after the switch, so b.dat has no entry for it; the updater must
		// write it into a.dat.
		assertFalse(service.hasItem(uri));
		run(AudioCacheUpdater.class);
		assertEquals(P + "audio.action.PLAY", nextStarted().getAction());
		assertEquals(uri, received("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(shadowOf(service).isForegroundStopped());
		// Reads a.dat straight from disk to check what the updater stored there.
		try (InputStream in = new FileInputStream(app.getFileStreamPath("a.dat"))) {
			CacheItem item = AudioCacheMap.readFrom(in).getItem(uri);
			assertTrue(item.cached);
			assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
			assertTrue(new File(service.getCachedPath(item.cachedFile)).exists());
		}
	}
}
