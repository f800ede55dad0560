/*
 * parse turns the fetched page text into an instance, and empty() supplies a shared placeholder
 * for when there is no metadata. All fields are final, so an instance never changes once built.
 */
package com.mivorio.dev704511.app851866;

import android.text.Html;

/**
 * The status of a SHOUTcast (v1) live stream, as its status page /7.html gives it: a body holding
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * The song title is the rest of the line, so it may contain commas.
 */
public class StreamInfo {

	/**
	 * All numbers are 0 and the title is empty; status 0 also means offline.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 when the stream is offline, any other value when it is on the air. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** "No stream metadata": one instance, so callers compare it by reference. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/** Never null; "" when the stream names no song. */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a status page. Returns null when the text holds no status line: six numbers and a
	 * title, separated by commas.
	 */
	static StreamInfo parse(String html) {
		// The status line is the only text of the page once the tags are removed.
		final String text = html.replaceAll("(?s)<[^>]*>", "").trim();
		// The limit of 7 keeps every comma after the sixth inside the title: "3,1,10,100,7,128,A,
		// B" gives parts[6] = "A, B".
		final String[] parts = text.split(",", 7);
		// Fewer than seven fields, as on an error page with no commas, gives null.
		if (parts.length < 7)
			return null;
		final int[] numbers = new int[6];
		try {
			// Any of the six that is not a whole number, such as an empty field, rejects the whole
			// line.
			for (int i = 0; i < numbers.length; i++)
				numbers[i] = Integer.parseInt(parts[i].trim());
		} catch (NumberFormatException ex) {
			return null;
		}
		// The server writes the title HTML-escaped (&amp; and the like).
		final String title = Html.fromHtml(parts[6]).toString().trim();
		// The six numbers keep the order of the line: current, status, peak, max, unique, bitrate.
		return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
	}
}
