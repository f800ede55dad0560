/*
 * Runs OnlineInfoTask and RemoteFileInfoTask against a local HttpServer and records every listener
 * callback in calls. A stream status page is parsed into StreamInfo, and failed lookups report the
 * URL with a TrackLookup code. An ID3v2.4 tag built byte by byte here is read into TrackInfo. run
 * executes each task to completion, then idles the main looper so the callbacks land before the
 * asserts.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The lookups behind the track-info dialog: a stream's status page and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	private HttpServer server;
	private String base;
	/**
	 * Volatile because the server's handler thread reads these while the test thread changes them
	 * between lookups.
	 */
	private volatile int pageCode = 200;
	private volatile String pageBody;
	/** What each lookup callback got, in order. */
	private final List<Object> calls = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Like a SHOUTcast v1 server: the status page for a browser, the stream for anyone else.
		server.createContext("/7.html", exchange -> {
			String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			// A set pageBody goes to every client; otherwise only a User-Agent starting with
			// "Mozilla" gets the status page.
			String body = pageBody != null ? pageBody : agent != null && agent.startsWith("Mozilla")
					? "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,500,9,128,Tom &amp; Jerry, Live</body></html>"
					: "ICY 200 OK audio bytes";
			reply(exchange, pageCode, body.getBytes(StandardCharsets.ISO_8859_1));
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void serve(String path, int code, byte[] body) {
		// Each such context answers every request with the same status and bytes.
		server.createContext(path, exchange -> reply(exchange, code, body));
	}

	/** Runs the task to its end and lets its result reach the main thread. */
	private static <P> void run(AsyncTask<P, ?, ?> task, P source) throws Exception {
		@SuppressWarnings("unchecked")
		P[] sources = (P[]) java.lang.reflect.Array.newInstance(source.getClass(), 1);
		sources[0] = source;
		// get waits up to 10 seconds for the background work; onPostExecute still waits on the
		// main looper until the idle below.
		task.execute(sources).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private final TrackLookup.TrackLookupListener lookupListener = new TrackLookup.TrackLookupListener() {
		@Override
		public void onStreamInfo(StreamInfo info) {
			calls.add(info);
		}

		@Override
		public void onLookupError(String streamUrl, int code) {
			calls.add(streamUrl + " " + code);
		}
	};

	@Test
	public void liveStreamStatusPageBecomesStreamInfo() throws Exception {
		run(new OnlineInfoTask(lookupListener), base + "/;stream.mp3");

		assertEquals(1, calls.size());
		StreamInfo info = (StreamInfo) calls.get(0);
		// From "12,1,40,500,9,128,Tom &amp; Jerry, Live" the title is everything after the sixth
		// comma, keeping its own comma, with &amp; decoded.
		assertEquals("Tom & Jerry, Live", info.getSongTitle());
		assertEquals(1, info.status);
		// The fields map to current 12, status 1, peak 40, max 500, unique 9 and bitrate 128, so
		// unique comes from the fifth field.
		assertArrayEquals(new int[]{12, 9, 40, 500, 128},
				new int[]{info.currentListeners, info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate});
	}

	@Test
	public void badAnswersReportTheStreamUrlThenNoInfo() throws Exception {
		// Each failure is expected to report "url code" and then a null StreamInfo, so each lookup
		// makes two calls.
		pageCode = 404;
		run(new OnlineInfoTask(lookupListener), base + "/stream");
		pageCode = 200;
		pageBody = "<html><body>Not a status page</body></html>";
		run(new OnlineInfoTask(lookupListener), base + "/live");
		// No server at all: reported with its own code, which the pages do not record.
		server.stop(0);
		// With the server stopped nothing answers, which gives NO_ANSWER; stopServer stops it once
		// more after the test.
		run(new OnlineInfoTask(lookupListener), base + "/");

		assertEquals(Arrays.asList(base + "/stream " + TrackLookup.BAD_HTTP, null,
				base + "/live " + TrackLookup.BAD_HTML, null, base + "/ " + TrackLookup.NO_ANSWER, null), calls);
	}

	private final InfoListener infoListener = info -> calls.add(info);

	@Test
	public void remoteFileTagsAndFailures() throws Exception {
		// An MP3 file's ID3v2.4 tag: UTF-8 artist, UTF-16 album, Latin-1 year, then padding.
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// Each frame's text follows its encoding byte: 3 is UTF-8, 1 is UTF-16 with a byte-order
		// mark, 0 is Latin-1.
		frame(frames, "TPE1", 3, "Björk".getBytes(StandardCharsets.UTF_8));
		frame(frames, "TALB", 1, "Début".getBytes(StandardCharsets.UTF_16));
		frame(frames, "TDRC", 0, "1993".getBytes(StandardCharsets.ISO_8859_1));
		// The twenty zero bytes of padding count towards the tag size written below.
		frames.write(new byte[20]);
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		// "ID3", major version 4, revision 0 and no flags; the synchsafe tag size follows.
		mp3.write(new byte[]{'I', 'D', '3', 4, 0, 0});
		mp3.write(synchsafe(frames.size()));
		mp3.write(frames.toByteArray());
		// These bytes follow the tag and lie outside the size it declares.
		mp3.write(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64});
		serve("/song.mp3", 200, mp3.toByteArray());
		serve("/plain.wav", 200, readResource("plain.wav"));

		run(new RemoteFileInfoTask(infoListener), base + "/song.mp3");
		TrackInfo info = (TrackInfo) calls.get(0);
		assertEquals("Björk", info.artist);
		assertEquals("Début", info.album);
		assertEquals("1993", info.year);

		// No tags, a missing file: the tag listener gets null for both.
		calls.clear();
		run(new RemoteFileInfoTask(infoListener), base + "/plain.wav");
		run(new RemoteFileInfoTask(infoListener), base + "/gone.mp3");
		// Both the untagged WAV and the 404 are expected to call the listener with null.
		assertNull(calls.get(0));
		assertNull(calls.get(1));
	}

	private static void frame(ByteArrayOutputStream out, String id, int encoding, byte[] text) throws Exception {
		out.write(id.getBytes(StandardCharsets.ISO_8859_1));
		// The size includes the encoding byte, so "1993" gives 5.
		out.write(synchsafe(text.length + 1));
		// Two zero flag bytes, then the encoding byte.
		out.write(new byte[]{0, 0, (byte) encoding});
		out.write(text);
	}

	private static byte[] synchsafe(int size) {
		// Seven bits per byte with the top bit clear: 200 becomes 0, 0, 1, 72.
		return new byte[]{(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)};
	}

	private static byte[] readResource(String name) throws Exception {
		// A relative name is looked up in this class's package on the test classpath.
		try (InputStream in = TrackInfoTasksTest.class.getResourceAsStream(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}
}
