/*
 * Exercises FileDownloader, an IntentService, against a local HttpServer on a free port. The
 * server records each Accept header, answers 404 for /missing.mp3 and otherwise serves BODY, typed
 * text/html for .html paths and audio/mpeg for the rest. It holds /slow.mp3 until the test
 * releases it. A local receiver records every FileDownloader broadcast, and actions() reduces them
 * to their last name segment in order. Most tests call onHandleIntent on the test thread. The
 * cancel test goes through onStartCommand, so the download runs on the service's worker thread
 * while cancels arrive from the test thread.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Sixteen bytes, so the expected content length and progress totals are both 16.
	 */
	private static final byte[] BODY = "RIFF-sound-bytes".getBytes();
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Counted down when the server receives /slow.mp3, which tells the test the download is in
	 * flight before it sends cancels.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Lets the held /slow.mp3 response go on; the handler waits at most 5 s for it.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Filled on the server's handler thread, one entry per request; a test reads it after its
	 * requests have completed.
	 */
	private final List<String> acceptHeaders = new ArrayList<>();
	private HttpServer server;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
			if (path.equals("/slow.mp3")) {
				requested.countDown();
				try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			}
			int code = path.equals("/missing.mp3") ? 404 : 200;
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Length -1 tells HttpServer that the 404 has no body.
			exchange.sendResponseHeaders(code, code == 200 ? BODY.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (code == 200) out.write(BODY);
			}
		});
		server.start();
		dir = new File(context.getCacheDir(), "downloads");
		dir.mkdirs();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		for (String action : Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR))
			filter.addAction(action);
		// The downloader's broadcasts carry INTENT_CATEGORY, and an intent matches only if the
		// filter lists each of its categories.
		filter.addCategory(FileDownloader.INTENT_CATEGORY);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The intent AudioCacheService sends to cache a file. */
	private Intent downloadIntent(String path) {
		// Timestamp 5 is expected back in the DOWNLOADED broadcast, and listing text/html as
		// unacceptable makes an HTML response an error.
		return new Intent(context, FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, url(path))
				.putExtra(FileDownloader.EXTRA_TO_PATH, dir.getAbsolutePath())
				.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
				.putExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")))
				.putExtra(FileDownloader.EXTRA_TIMESTAMP, 5L);
	}

	private List<String> actions() {
		// Idles the main looper first so queued local broadcasts are delivered, then keeps the
		// text after the last dot of each action, for example "DOWNLOADED".
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : received)
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return actions;
	}

	@Test
	public void downloadsIntoTheFolderWithProgress() throws Exception {
		FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
		service.onHandleIntent(downloadIntent("/sounds/bell.mp3"));

		// With this short body the test expects exactly one PROGRESS, whose total and progress
		// both equal BODY.length.
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
		File file = new File(dir, "bell.mp3");
		assertTrue(Arrays.equals(BODY, Files.readAllBytes(file.toPath())));
		// The file takes the last path segment of the URI as its name, and DOWNLOADED reports the
		// full file path in EXTRA_TO_PATH, not the folder that was sent.
		assertEquals(file.getAbsolutePath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertEquals(BODY.length, received.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1));
		assertEquals(BODY.length, received.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1));
		assertEquals(5L, received.get(2).getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0));
		assertEquals("audio/*", acceptHeaders.get(0));
	}

	@Test
	public void notFoundAndRefusedTypesAreErrors() throws Exception {
		FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
		service.onHandleIntent(downloadIntent("/missing.mp3"));
		service.onHandleIntent(downloadIntent("/page.html"));
		// This intent has no target folder and fails with an ERROR before any DOWNLOADING
		// broadcast, which gives the third ERROR without a DOWNLOADING ahead of it.
		service.onHandleIntent(new Intent().putExtra(FileDownloader.EXTRA_FROM_URI, url("/a.mp3")));

		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions());
		// The 404 error message is expected to name the status code, and the HTML one to name the
		// refused type, with no file left behind.
		assertTrue(received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
		assertTrue(received.get(3).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertFalse(new File(dir, "page.html").exists());
	}

	@Test
	public void existingFileIsKeptWithoutOverwrite() throws Exception {
		File file = new File(dir, "kept.mp3");
		Files.write(file.toPath(), "old".getBytes());
		FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// With overwrite off and the file already present, only DOWNLOADED is sent and no request
		// reaches the server.
		service.onHandleIntent(downloadIntent("/kept.mp3").putExtra(FileDownloader.EXTRA_OVERWRITE, false));

		assertEquals(Arrays.asList("DOWNLOADED"), actions());
		assertEquals("old", new String(Files.readAllBytes(file.toPath())));
		assertTrue(acceptHeaders.isEmpty());
	}

	@Test
	public void cancelForTheRunningUriStopsIt() throws Exception {
		FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// onStartCommand queues the download to the worker thread; waiting on requested makes sure
		// the server holds the request before any cancel arrives.
		service.onStartCommand(downloadIntent("/slow.mp3"), 0, 1);
		assertTrue(requested.await(5, TimeUnit.SECONDS));

		// an older cancel, and one for another URI, are ignored
		service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.mp3"))
				.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1L), 0, 2);
		service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url("/other.mp3")), 0, 3);
		assertFalse(actions().contains("CANCELLED"));

		// A cancel for the running URI with no timestamp is acted on at once: CANCELLED is
		// broadcast while the worker is still blocked on the held response.
		service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.mp3")), 0, 4);
		assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), actions());
		// Releasing the response lets the worker finish reading, after which it is expected to
		// broadcast CANCELLED again and remove the partial file.
		release.countDown();
		// the worker ends the download with a second CANCELLED and deletes the partial file
		for (int i = 0; i < 100 && actions().lastIndexOf("CANCELLED") < 2; i++)
			Thread.sleep(50);
		List<String> actions = actions();
		assertEquals(actions.toString(), "CANCELLED", actions.get(2));
		assertFalse(actions.contains("DOWNLOADED"));
		assertFalse(new File(dir, "slow.mp3").exists());

		// a cancel that reaches the worker, as every intent does, is no download
		service.onHandleIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.mp3")));
		assertFalse(actions().contains("ERROR"));
	}
}
