/*
 * A playlist track that classifies its uri and travels between components as a Parcelable. The uri
 * checks (isUrl, isAsset, isDownloadable) decide where a track is read from and whether it may be
 * cached. isSameAs and isSame compare only uri and title and ignore the other fields.
 */
package com.mivorio.dev704511.app851866;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's folder), a local
 * file path, or an http(s) URL; it is also the key of the track in the download cache.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of a track, as written in a page's *_track_types array: "audio" for a file with a
	 * length, "stream" for a live stream.
	 */
	public enum TrackType {
		AUDIO,
		STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Unknown or empty entries are plain audio. */
		public static TrackType parse(String type) {
			if (type != null) {
				// Matching ignores case and surrounding spaces: " Stream " gives STREAM, and
				// "video" gives AUDIO.
				String name = type.trim().toUpperCase(Locale.US);
				for (TrackType trackType : values()) {
					if (trackType.name().equals(name)) {
						return trackType;
					}
				}
			}
			return AUDIO;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes AUDIO, so items built here always have a trackType.
		this.trackType = trackType != null ? trackType : TrackType.AUDIO;
	}

	/** A placeholder that is the same as no real track. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.AUDIO);
	}

	/** The same track: same uri and same title. */
	public boolean isSameAs(AudioItem other) {
		return (other != null) && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	/** Like isSameAs, and two nulls are the same too. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		// Example: (null, null) is true, while (item, null) and (null, item) are false.
		return (a == b) || ((a != null) && a.isSameAs(b));
	}

	public boolean isUrl() {
		if (uri == null) {
			return false;
		}
		String lower = uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** A file bundled with the app: a name with no scheme and no absolute path. */
	public boolean isAsset() {
		// Examples: "tours/a.mp3" is an asset; "/sdcard/a.mp3", "file:a.mp3" and "" are not.
		return (uri != null) && (uri.length() > 0) && !uri.startsWith("/") && !uri.contains(":");
	}

	/** Only a remote file with a length can be put into the download cache. */
	public boolean isDownloadable() {
		return isUrl() && !trackType.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The enum name is written, and createFromParcel must read the fields in this same order.
		dest.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel source) {
			// AUDIO is only a placeholder; it is overwritten below from the parcel.
			AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), TrackType.AUDIO);
			item.artist = source.readString();
			item.album = source.readString();
			item.year = source.readString();
			item.trackType = TrackType.valueOf(source.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
