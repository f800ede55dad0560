/*
 * Holds the three values TagReader fills in; the fields are final and package-visible, and are
 * read directly with no getters.
 */
package com.mivorio.dev704511.app851866;

/**
 * The tags of an audio file that the track-info dialog shows. A tag the file does not have is
 * null.
 */
public class TrackInfo {

	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
