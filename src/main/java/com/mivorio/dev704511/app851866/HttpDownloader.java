/*
 * Streams the body of an HTTP GET into a local file, following redirects. Non-2xx responses and
 * listed content types are rejected before the file is touched. The listener first learns the
 * declared length, then gets onProgress each time at least getUpdateThreshold bytes have arrived
 * since the last report, plus a final call for the rest. A true answer ends the copy and deletes
 * the partial file. The connection is disconnected even when an IOException escapes.
 */
package com.mivorio.dev704511.app851866;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file with an HTTP GET, reporting progress to a listener.
 */
public class HttpDownloader {

	public interface ProgressListener {
		int getUpdateThreshold();

		void setTotalBytes(long bytes);

		/** Returns true to stop the download; the partial file is then deleted. */
		boolean onProgress(long progressBytes);
	}

	public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			connection.setInstanceFollowRedirects(true);
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			final int code = connection.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			String mimeType = connection.getContentType();
			// Parameters after ';' are cut, so "audio/mpeg; charset=x" is compared as
			// "audio/mpeg"; the trimmed, lower-cased type must match a set entry exactly.
			if (mimeType != null && mimeType.indexOf(';') >= 0)
				mimeType = mimeType.substring(0, mimeType.indexOf(';'));
			if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType.trim().toLowerCase()))
				throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			// getContentLength gives -1 when the length is unknown, and the max turns that into 0
			// for the listener.
			final long total = Math.max(connection.getContentLength(), 0);
			if (listener != null)
				listener.setTotalBytes(total);
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				long progress = 0;
				long reported = 0;
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					progress += n;
					if (listener != null && progress - reported >= listener.getUpdateThreshold()) {
						reported = progress;
						if (stopped = listener.onProgress(progress))
							break;
					}
				}
				// With full 8192-byte reads and a threshold of 100000, a 250000-byte body is
				// reported at 106496 and 212992, then here at 250000.
				if (!stopped && listener != null && reported != progress)
					stopped = listener.onProgress(progress);
			}
			if (stopped)
				file.delete();
		} finally {
			connection.disconnect();
		}
	}
}
