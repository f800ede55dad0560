/*
 * Keeps per-URI cache records in insertion order and turns them to and from a versioned binary
 * file. Readers get defaults for unknown keys, and the setters create a record through obtainItem;
 * setProgress alone never adds one. merge folds another map into this one and deletes the files it
 * leaves behind afterwards. writeTo and readFrom are the format that AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater share.
 */
package com.mivorio.dev704511.app851866;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The index of the audio cache: one CacheItem per remote URI (the key), each with the name of its
 * local file in the cache folder. Status changes go to statusListener; files the map deletes
 * itself (a duplicate left by a merge) go to deleteListener. The main thread and the cache
 * workers share a map, so every access is synchronized.
 */
public class AudioCacheMap {

	/**
	 * Shared placeholder for "no cache yet".
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Written first by writeTo; readFrom rejects any file whose first int differs.
	 */
	private static final int FILE_VERSION = 1;

	/**
	 * Receives the key as its first argument, then the absolute path and whether File.delete
	 * succeeded.
	 */
	public interface DeleteListener {
		void onDeleted(String callback, String path, boolean deleted);
	}

	PlaylistLoadTask.StatusListener statusListener;
	DeleteListener deleteListener;
	/**
	 * LinkedHashMap keeps insertion order, so writeTo saves items in the order they were first
	 * added and readFrom restores that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	/**
	 * Null is allowed; deletions then happen without a report.
	 */
	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/**
	 * The item of the key, never null (an empty item if there is none).
	 */
	public synchronized CacheItem getItem(String key) {
		final CacheItem item = items.get(key);
		// The fallback item is not put into the map, so changing it leaves the map as it was.
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * Sets the state of the key, adding an item if there is none. A change is reported to
	 * statusListener, outside the lock.
	 */
	public void setStatus(String key, CacheItem.CacheState status) {
		final boolean changed;
		synchronized (this) {
			// Creates the item when it is missing, so a first status for a new key counts as a
			// change whenever it differs from a new item's state.
			final CacheItem item = obtainItem(key);
			changed = (item.state != status);
			item.state = status;
		}
		// Read once into a local, so a reassignment between the null check and the call cannot
		// swap the listener; calling it outside the lock keeps listener code from running while
		// the map is held.
		final PlaylistLoadTask.StatusListener listener = statusListener;
		if (changed && (listener != null))
			listener.onStatusChanged(key, status);
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		final CacheItem item = items.get(key);
		// An unknown key reads as NONE and is not added.
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized void setCached(String key, boolean cached) {
		obtainItem(key).cached = cached;
	}

	public synchronized boolean isCached(String key) {
		final CacheItem item = items.get(key);
		return (item != null) && item.cached;
	}

	public synchronized void setLocalFilename(String key, String filename) {
		obtainItem(key).cachedFile = filename;
	}

	/**
	 * Saved playback position of an item already in the map.
	 */
	public synchronized void setProgress(String key, int progress) {
		final CacheItem item = items.get(key);
		// Unknown keys are ignored, so progress reports for tracks the map does not know add
		// nothing.
		if (item != null)
			item.progress = progress;
	}

	/**
	 * The path of the local file of a key; a string that is not a key with a local file is taken
	 * as the bare name of a file in the cache folder (callers pass CacheItem.cachedFile too).
	 */
	public synchronized String getLocalPath(String keyOrFilename) {
		final CacheItem item = items.get(keyOrFilename);
		// Example: a key whose cachedFile is "x.mp3" gives <folder>/x.mp3, and "y.mp3", which is
		// no key, gives <folder>/y.mp3 too.
		final String filename = ((item != null) && (item.cachedFile != null)) ? item.cachedFile : keyOrFilename;
		return new File(getCacheFolder(), filename).getAbsolutePath();
	}

	/**
	 * The folder of the cached files: the app's folder on external storage, or in the internal
	 * files dir while there is no external storage.
	 */
	public String getCacheFolder() {
		// Resolved on every call and needs NetworkState.context to be set first; the internal
		// fallback is not created here.
		File folder = NetworkState.context.getExternalFilesDir("audio_cache");
		if (folder == null)
			folder = new File(NetworkState.context.getFilesDir(), "audio_cache");
		return folder.getAbsolutePath();
	}

	/**
	 * A file name made from the key: the same for the same URI, safe for any file system, and
	 * keeping the extension of the URI's last segment ("a/b.MP3" gives "<uuid>.mp3").
	 */
	public String createLocalFilename(String key) {
		String extension = "";
		final String segment = Uri.parse(key).getLastPathSegment();
		// A URI with no path segment, such as a bare host, gets no extension.
		final int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
		// Example: "song.mpeg3x" has a six-character suffix and gets no extension, while
		// "a.tar.gz" keeps ".gz".
		if ((dot >= 0) && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
			extension = segment.substring(dot).toLowerCase(Locale.US);
		// nameUUIDFromBytes builds a name-based (MD5) UUID, so the same key always maps to the
		// same file name.
		return UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))) + extension;
	}

	/**
	 * Takes the items of other into this map. An item whose file is cached wins; otherwise the
	 * item of other (the one in use) wins. When both are cached in different files, the file of
	 * this map's item is deleted and the deletion reported to deleteListener.
	 */
	public void merge(AudioCacheMap other) {
		final Map<String, CacheItem> theirs;
		// other's entries are copied under its own lock and the rest runs under this lock, so the
		// two locks are never held together.
		synchronized (other) {
			theirs = new LinkedHashMap<>(other.items);
		}
		final List<String[]> orphans = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				final CacheItem mine = items.get(entry.getKey());
				final CacheItem item = entry.getValue();
				// Example: mine is cached in "a.mp3" and theirs is not, so mine is kept; theirs is
				// cached in "b.mp3", so theirs is taken and "a.mp3" is deleted; both use "a.mp3",
				// so theirs is taken and nothing is deleted.
				if ((mine != null) && mine.cached) {
					if (!item.cached)
						continue;
					if ((mine.cachedFile != null) && !mine.cachedFile.equals(item.cachedFile))
						orphans.add(new String[] { entry.getKey(), getLocalPath(mine.cachedFile) });
				}
				// Field values go into this map's own item rather than storing other's item
				// object.
				final CacheItem copy = obtainItem(entry.getKey());
				copy.cached = item.cached;
				copy.cachedFile = item.cachedFile;
				copy.state = item.state;
				copy.progress = item.progress;
			}
		}
		// Deleting and reporting happen outside the lock, so disk work and listener code do not
		// block other users of the map.
		for (String[] orphan : orphans) {
			final boolean deleted = new File(orphan[1]).delete();
			final DeleteListener listener = deleteListener;
			if (listener != null)
				listener.onDeleted(orphan[0], orphan[1], deleted);
		}
	}

	/**
	 * Writes the map in its cache-file form: version, count, then per item the key, cached flag,
	 * local file name ("" for none), state name and progress.
	 */
	public synchronized void writeTo(OutputStream out) throws IOException {
		// Flushed but not closed; the caller owns out. writeUTF throws UTFDataFormatException for
		// strings over 65535 encoded bytes, which ends the write partway.
		final DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
		data.writeInt(FILE_VERSION);
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeBoolean(item.cached);
			data.writeUTF((item.cachedFile != null) ? item.cachedFile : "");
			// The enum name is stored, so a renamed CacheState makes readFrom fail with
			// IllegalArgumentException on files written earlier.
			data.writeUTF(item.state.name());
			data.writeInt(item.progress);
		}
		data.flush();
	}

	/**
	 * Reads a map written by writeTo; it has no listeners yet.
	 * @throws IOException for a truncated file or one of another version
	 * @throws IllegalArgumentException for an unknown state name
	 */
	public static AudioCacheMap readFrom(InputStream in) throws IOException {
		final DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		if (data.readInt() != FILE_VERSION)
			throw new IOException("Unknown audio cache file version");
		final AudioCacheMap map = new AudioCacheMap(null);
		// A zero or negative count gives an empty map.
		for (int count = data.readInt(); count > 0; count--) {
			// A key that appears twice reuses the same item, so the later record wins.
			final CacheItem item = map.obtainItem(data.readUTF());
			item.cached = data.readBoolean();
			final String filename = data.readUTF();
			// Turns the "" written for no file back into null.
			item.cachedFile = (filename.length() > 0) ? filename : null;
			item.state = CacheItem.CacheState.valueOf(data.readUTF());
			item.progress = data.readInt();
		}
		return map;
	}

	/**
	 * Callers hold the lock; readFrom uses it on a map that no other thread can see yet.
	 */
	private CacheItem obtainItem(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}
}
