/*
 * readTags runs on TagInfoTask's background thread: it opens the URL, rejects a non-2xx HTTP
 * answer with an IOException (which TagInfoTask turns into a null result), and hands the response
 * stream to TagReader.
 */
package com.mivorio.dev704511.app851866;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the tags of an audio file at a URL. Only the start of the file is read, where the tags
 * are.
 */
public class RemoteFileInfoTask extends TagInfoTask<String> {

	public RemoteFileInfoTask(InfoListener infoListener) {
		super(infoListener);
	}

	@Override
	TrackInfo readTags(String url) throws IOException {
		final URLConnection connection = new URL(url).openConnection();
		// 15 s for connecting and for each read, so a stalled server ends the lookup with an
		// IOException.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			// Other URL schemes have no status code and go straight to reading.
			if (connection instanceof HttpURLConnection) {
				final int code = ((HttpURLConnection) connection).getResponseCode();
				if (code < 200 || code > 299)
					throw new IOException("HTTP " + code + ": " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				return TagReader.read(in);
			}
		} finally {
			// Drops the rest of the file.
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
		}
	}
}
