/*
 * Runs as a TrackInfoLoadTask in two steps. doInBackground takes the stream URL, fetches the
 * status page at the server's root and hands its text to StreamInfo.parse, recording in errorCode
 * which step failed. onPostExecute then reports the result to the listener. streamUrl and
 * errorCode are written on the worker thread and read in onPostExecute, hence volatile. Every
 * failure path returns null, so a non-null listener gets onStreamInfo on each run, preceded by
 * onLookupError when the lookup failed.
 */
package com.mivorio.dev704511.app851866;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page /7.html of a live stream's server (SHOUTcast v1) into a StreamInfo. A
 * failed lookup gives null; a TrackLookupListener is first told why, with the stream URL, so the
 * page can skip a server that answers badly next time.
 */
public class OnlineInfoTask extends TrackInfoLoadTask<String, StreamInfo> {

	/** A status page is one short line; anything longer is not one. */
	private static final int MAX_PAGE_SIZE = 16384;

	private final TrackLookup.TrackLookupListener lookupListener;
	private volatile String streamUrl;
	private volatile int errorCode;

	public OnlineInfoTask(TrackLookup.TrackLookupListener lookupListener) {
		this.lookupListener = lookupListener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		// Kept so onPostExecute can name the stream in the error report.
		streamUrl = urls[0];
		try {
			// The page sits at the root of the server, whatever path the stream has.
			final URL pageUrl = new URL(new URL(streamUrl), "/7.html");
			final HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
			try {
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// A SHOUTcast server sends the stream itself, not the page, to a client that is
				// not a browser.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
				// Any status other than 200, even another 2xx, counts as BAD_HTTP.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = TrackLookup.BAD_HTTP;
					return null;
				}
				final StreamInfo info = StreamInfo.parse(readPage(connection));
				// A page that StreamInfo.parse rejects gives BAD_HTML, keeping it apart from HTTP
				// and connection failures.
				if (info == null)
					errorCode = TrackLookup.BAD_HTML;
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException ex) {
			// Also reached for a malformed stream URL, since MalformedURLException is an
			// IOException, as well as for a refused connection or a timeout.
			errorCode = TrackLookup.NO_ANSWER;
			return null;
		}
	}

	/**
	 * Decodes with the charset named in Content-Type, else ISO-8859-1; for "text/html;
	 * charset=UTF-8" the text after "charset=" is "UTF-8".
	 */
	private static String readPage(HttpURLConnection connection) throws IOException {
		String charset = "ISO-8859-1";
		final String contentType = connection.getContentType();
		if (contentType != null && contentType.toLowerCase(Locale.US).contains("charset="))
			charset = contentType.substring(contentType.toLowerCase(Locale.US).indexOf("charset=") + 8).replace("\"", "").trim();
		final ByteArrayOutputStream page = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			final byte[] buffer = new byte[4096];
			// The size is checked before each write, so the kept text can pass MAX_PAGE_SIZE by up
			// to one 4096-byte chunk: 16000 bytes kept plus a full read gives 20096.
			for (int n; (n = in.read(buffer)) > 0 && page.size() < MAX_PAGE_SIZE; )
				page.write(buffer, 0, n);
		}
		return page.toString(charset);
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (lookupListener != null) {
			if (info == null)
				lookupListener.onLookupError(streamUrl, errorCode);
			lookupListener.onStreamInfo(info);
		}
	}
}
