/*
 * Holds a page's ordered AudioItems with a cursor (currentIndex) and, under SHUFFLE, a permutation
 * (order) that next and previous walk instead of the list order. PlaylistBuilder makes instances
 * from a page's resource arrays, expanding .m3u and .pls entries by reading assets, local files or
 * HTTP. PlaylistFile round-trips an instance, cursor and shuffle order included, through JSON in
 * app storage. Both nested classes expose volatile flags so another thread can cancel them
 * mid-run. appContext, set by rememberContext, links the Context-taking entry points to asset
 * reads made later by an expander built without one.
 */
package com.mivorio.dev704511.app851866;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A page's list of tracks with its cursor, play modes and metadata. The page, AudioService and
 * the page's playlist manager share one instance, so index and shuffle changes made by one are
 * seen by the others. It is used on the main thread; the managers build and load new instances on
 * their worker thread.
 */
public class Playlist {
	private static final String TAG = "Playlist";

	/**
	 * OFF stops at either end, ONE_TRACK replays a finished track, and ALL_TRACKS wraps around at
	 * both ends; see next and previous.
	 */
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/** Why the cursor moves on: the user's next, or the end of the current track. */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	/** What built the playlist: the page's own arrays when it opens. */
	public enum PlaylistTrigger {
		AUTOMATIC
	}

	/**
	 * Application context kept from the last builder or check made with a Context, so that an
	 * expander made only from an id and a name can still read asset playlist files.
	 */
	private static volatile Context appContext;

	/** Stays the same for every list built from the same name, so rebuilt lists are the same list. */
	public String id;
	/** "<folder>/<list name>"; the folder part is the asset folder of the tracks. */
	public String name;
	/**
	 * Set by build from the name and restored by PlaylistFile; asset reads in expand work from the
	 * builder's name instead.
	 */
	public String folder;
	/** Class name of the page that owns the list; the notification opens it. */
	public String ownerClass;
	public PlaylistTrigger trigger;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Read by PlaylistAdapter for the current row's marker and saved with the list; Stopped until
	 * set.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String description;
	public String author;
	public String artwork;
	public String category;
	public String link;
	public String album;
	public String year;

	/**
	 * Only read here; its size sets the valid index range 0 to getCount()-1, which currentIndex
	 * and order point into.
	 */
	private final List<AudioItem> items;
	/** Shuffled play order: the item indexes in the order they play; null until shuffled. */
	private int[] order;
	/**
	 * setCurrentIndex turns any out-of-range value into -1, so 5 on a 3-track list gives -1.
	 */
	private int currentIndex = -1;

	/**
	 * Package-private, so lists come from PlaylistBuilder.build or PlaylistFile.getPlaylist; the
	 * given list is kept, not copied.
	 */
	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	/** Null when the index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/**
	 * An empty list has no valid index, so every lookup on it gives null or -1.
	 */
	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	/**
	 * Uses AudioItem.isSame and returns the first match, while indexOfUri compares URI text only;
	 * both give -1 when nothing matches.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list: the same id, whatever the instance. */
	public boolean isSamePlaylist(Playlist other) {
		return (other != null) && TextUtils.equals(id, other.id);
	}

	/**
	 * Instance identity, unlike isSamePlaylist: two builds from the same name share an id but are
	 * not identical.
	 */
	public boolean isIdentical(Playlist other) {
		return this == other;
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		// Compares URIs slot by slot in each list's play order; calling playOrder may first
		// shuffle either list if it is in SHUFFLE without a fitting order.
		if ((other == null) || (other.getCount() != getCount())) {
			return false;
		}
		int[] mine = playOrder();
		int[] theirs = other.playOrder();
		for (int i = 0; i < items.size(); i++) {
			String uri = items.get(mine != null ? mine[i] : i).uri;
			String otherUri = other.items.get(theirs != null ? theirs[i] : i).uri;
			if (!TextUtils.equals(uri, otherUri)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a new random play order, with the current track first so the rest all follow it. The
	 * order is used while shuffleMode is SHUFFLE.
	 */
	public void shuffle() {
		// Does a Fisher-Yates shuffle of the identity order, then swaps the current index into
		// slot 0. With 4 tracks, current 2 and a shuffle of {3,2,0,1}, the swap gives {2,3,0,1}.
		int count = items.size();
		int[] newOrder = new int[count];
		for (int i = 0; i < count; i++) {
			newOrder[i] = i;
		}
		Random random = new Random();
		for (int i = count - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = swap;
		}
		// Skipped when currentIndex is -1, so a list with no current track keeps the random order
		// as it is.
		for (int i = 0; i < count; i++) {
			if (newOrder[i] == currentIndex) {
				newOrder[i] = newOrder[0];
				newOrder[0] = currentIndex;
				break;
			}
		}
		order = newOrder;
	}

	/**
	 * Moves the cursor to the next track in play order. A completed track repeats under
	 * ONE_TRACK; the user's next always moves on. After the last track the cursor goes back to the
	 * first only under ALL_TRACKS. Returns false when there is no next track; the cursor then
	 * stays.
	 */
	public boolean next(AdvanceReason reason) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// Under ONE_TRACK a completed track keeps the cursor and reports success, so the same
		// track plays again; a MANUAL advance falls through.
		if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
			return true;
		}
		int[] playOrder = playOrder();
		// positionOf gives -1 when there is no current track, so the cursor goes to position 0,
		// the first track in play order.
		int position = positionOf(playOrder, currentIndex) + 1;
		// With 3 tracks and the cursor at position 2, position 3 wraps to 0 under ALL_TRACKS and
		// otherwise returns false with the cursor kept.
		if (position >= count) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		// The position is turned back into an item index through the shuffled order when there is
		// one.
		currentIndex = playOrder != null ? playOrder[position] : position;
		return true;
	}

	/**
	 * Moves the cursor to the previous track in play order; from the first track it goes to the
	 * last only under ALL_TRACKS. Returns false when there is no previous track.
	 */
	public boolean previous() {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentIndex);
		// Also taken when there is no current track (position -1); under ALL_TRACKS position
		// becomes count and the decrement lands on the last track.
		if (position <= 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = count;
		}
		position--;
		currentIndex = playOrder != null ? playOrder[position] : position;
		return true;
	}

	/** The shuffled order under SHUFFLE (made now if missing), null for the list's own order. */
	private int[] playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return null;
		}
		// A missing order, or one whose length no longer matches the items, is rebuilt by shuffle
		// before use, with the current track first.
		if ((order == null) || (order.length != items.size())) {
			shuffle();
		}
		return order;
	}

	/**
	 * Maps an item index to its slot in the play order; without an order they are the same. Gives
	 * -1 when the index is not in the order.
	 */
	private static int positionOf(int[] playOrder, int index) {
		if (playOrder == null) {
			return index;
		}
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Debug check: playlists are shared with the page and the service on the main thread, so a
	 * call from another thread is logged.
	 */
	public static void checkState() {
		// Only logs; the caller carries on either way.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.w(TAG, "Playlist used off the main thread: " + Thread.currentThread().getName());
		}
	}

	/**
	 * True when a row of the page's arrays names a playlist file (.m3u or .pls, an asset or a
	 * URL), which only the playlist manager can expand into its tracks.
	 */
	public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
		// Kept so an expander built later without a Context can open asset playlist files.
		rememberContext(context);
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Rows past the end of the shorter array are not looked at, and the types are not read for
		// the answer.
		for (int i = 0; (i < files.length) && (i < types.length); i++) {
			if (isPlaylistFile(files[i])) {
				return true;
			}
		}
		return false;
	}

	static boolean isPlaylistFile(String file) {
		return playlistExtension(file) != null;
	}

	/** ".m3u" or ".pls" for a playlist file, null for anything else. */
	private static String playlistExtension(String file) {
		if (file == null) {
			return null;
		}
		// The path is lower-cased and cut at the first '?' and then '#', so "LIST.PLS?x=1" is seen
		// as a .pls file.
		String path = file.toLowerCase(Locale.US);
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		end = path.indexOf('#');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		for (String extension : new String[]{".m3u", ".pls"}) {
			if (path.endsWith(extension)) {
				return extension;
			}
		}
		return null;
	}

	private static void rememberContext(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
		}
	}

	/** The folder part of "<folder>/<list name>", "" when there is none. */
	private static String folderOf(String name) {
		// slash > 0 ignores a slash in first place: "music/rock" gives "music", while "/rock" and
		// "rock" give "".
		int slash = (name != null) ? name.lastIndexOf('/') : -1;
		return slash > 0 ? name.substring(0, slash) : "";
	}

	/**
	 * Builds a playlist from a page's parallel arrays of files, titles, descriptions and track
	 * types. The page builds its list with the Context constructor; a playlist manager expands a
	 * list seeded by the page with the (id, name) constructor on its worker thread, where entries
	 * naming .m3u or .pls files are read (from the assets or the network) and replaced by the
	 * tracks they list. cancel may be called from another thread.
	 */
	public static class PlaylistBuilder {
		public String name;
		public PlaylistTrigger trigger = PlaylistTrigger.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;
		public String description;
		public String author;
		public String artwork;
		public String category;
		public String link;
		public String album;
		public String year;

		/**
		 * Null for the Context constructor, where build then uses the name as id, so lists built
		 * from the same name match in isSamePlaylist.
		 */
		private final String id;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile because the building thread sets these while another thread may read them or
		 * call cancel.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;

		/**
		 * Leaves id null and remembers the context for later asset reads.
		 */
		public PlaylistBuilder(Context context) {
			this.id = null;
			rememberContext(context);
		}

		/**
		 * The id is kept so the built list matches the seeded one in isSamePlaylist.
		 */
		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * One track per row; a row naming a playlist file becomes the tracks that file lists, each
		 * with the row's type and description, and its own title where the file gives one. A file
		 * that cannot be read fails the build.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Leaves the pending state and marks the builder running until the loop ends, even if
			// it throws.
			pending = false;
			running = true;
			try {
				// cancelled is checked before each row, so a cancel stops at the next row; tracks
				// already added stay, but build returns null.
				for (int i = 0; (i < files.length) && !cancelled; i++) {
					String title = entry(titles, i);
					String description = entry(descriptions, i);
					// Arrays shorter than files give null here through entry.
					AudioItem.TrackType type = AudioItem.TrackType.parse(entry(types, i));
					if (isPlaylistFile(files[i])) {
						try {
							expand(files[i], title, description, type);
						} catch (IOException e) {
							Log.w(TAG, "Unable to expand " + files[i] + ": " + e);
							failed = true;
						}
					} else {
						tracks.add(new AudioItem(files[i], title, description, type));
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		private static String entry(String[] array, int index) {
			return index < array.length ? array[index] : null;
		}

		/**
		 * Throws for an unreadable source so addTracks can fail the build; a ".pls" file is parsed
		 * with parsePls and anything else with parseM3u.
		 */
		private void expand(String file, String title, String description, AudioItem.TrackType type) throws IOException {
			AudioItem source = new AudioItem(file, title, description, type);
			String text;
			// AudioItem's isUrl and isAsset choose the source; anything else is opened as a local
			// file path.
			if (source.isUrl()) {
				text = fetch(file);
			} else if (source.isAsset()) {
				// The volatile field is read once, so the null check and the open use the same
				// context.
				Context context = appContext;
				if (context == null) {
					throw new IOException("No context to open the asset");
				}
				String folder = folderOf(name);
				// Asset paths are relative to the folder part of the list name: name "music/Rock"
				// and file "a.m3u" open "music/a.m3u".
				text = read(context.getAssets().open(folder.length() > 0 ? folder + "/" + file : file));
			} else {
				text = read(new FileInputStream(new File(file)));
			}
			// read may have stopped early on cancel; the partial text is dropped here instead of
			// being parsed.
			if (cancelled) {
				return;
			}
			List<String[]> entries = ".pls".equals(playlistExtension(file)) ? parsePls(text) : parseM3u(text);
			for (String[] entry : entries) {
				String location = entry[0];
				String uri;
				// A location with ':' is taken as is, and so is a '/' path when the list is not on
				// the web. A web list resolves every other location against its own URL, so
				// "/x.mp3" goes to the server root and "x.mp3" to the list's folder.
				if (location.contains(":") || (location.startsWith("/") && !source.isUrl())) {
					uri = location;
				} else if (source.isUrl()) {
					uri = new URL(new URL(file), location).toString();
				} else {
					// Relative to the playlist file's folder: file "lists/a.m3u" and location
					// "b.mp3" give "lists/b.mp3"; a file name without '/' keeps the location
					// alone.
					int slash = file.lastIndexOf('/');
					uri = slash >= 0 ? file.substring(0, slash + 1) + location : location;
				}
				// An entry without a title takes the row's title.
				String entryTitle = (entry[1] != null) && (entry[1].length() > 0) ? entry[1] : title;
				tracks.add(new AudioItem(uri, entryTitle, description, type));
			}
		}

		private String fetch(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// Redirects are followed within one protocol, as HttpURLConnection does, and any
				// status outside 200 to 299 throws, which fails the build.
				connection.setInstanceFollowRedirects(true);
				int code = connection.getResponseCode();
				if ((code < 200) || (code > 299)) {
					throw new IOException("HTTP " + code + ": " + url);
				}
				return read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		}

		private String read(InputStream in) throws IOException {
			StringBuilder text = new StringBuilder();
			// Decoded as UTF-8 whatever the source declares.
			try (Reader reader = new InputStreamReader(in, "UTF-8")) {
				char[] buffer = new char[4096];
				// A cancel ends the loop after the current chunk; the partial text is returned and
				// expand then discards it.
				for (int n; !cancelled && ((n = reader.read(buffer)) > 0); ) {
					text.append(buffer, 0, n);
				}
			}
			return text.toString();
		}

		/** {location, title} per entry; "#EXTINF:<seconds>,<title>" names the entry after it. */
		private static List<String[]> parseM3u(String text) throws IOException {
			List<String[]> entries = new ArrayList<>();
			BufferedReader reader = new BufferedReader(new StringReader(text));
			String title = null;
			// title holds the last #EXTINF text until the next location line takes it; blank lines
			// and other '#' lines leave it alone. "#EXTINF:215,Intro" followed by "intro.mp3"
			// gives {"intro.mp3", "Intro"}.
			for (String line; (line = reader.readLine()) != null; ) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// An #EXTINF line without a comma gives no title.
					title = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if ((line.length() > 0) && !line.startsWith("#")) {
					entries.add(new String[]{line, title});
					title = null;
				}
			}
			return entries;
		}

		/** {location, title} per FileN / TitleN pair, in the order of N. */
		private static List<String[]> parsePls(String text) throws IOException {
			// A TreeMap sorts by number, so File10 comes after File2 whatever the line order, and
			// a FileN and TitleN pair meet in one entry.
			TreeMap<Integer, String[]> entries = new TreeMap<>();
			BufferedReader reader = new BufferedReader(new StringReader(text));
			for (String line; (line = reader.readLine()) != null; ) {
				int equals = line.indexOf('=');
				if (equals < 0) {
					continue;
				}
				String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
				String value = line.substring(equals + 1).trim();
				// Keys are matched by prefix after lower-casing: "File3" gives field 0 and number
				// 3, "Title3" gives field 1; other keys are skipped.
				int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
				if (field < 0) {
					continue;
				}
				try {
					int number = Integer.parseInt(key.substring(field == 0 ? 4 : 5));
					String[] entry = entries.get(number);
					if (entry == null) {
						entry = new String[2];
						entries.put(number, entry);
					}
					// A repeated key overwrites the earlier value.
					entry[field] = value;
				} catch (NumberFormatException e) {
					// Not a numbered entry, such as NumberOfEntries.
				}
			}
			List<String[]> list = new ArrayList<>();
			for (String[] entry : entries.values()) {
				// A number that only has a TitleN has no location and is dropped.
				if (entry[0] != null) {
					list.add(entry);
				}
			}
			return list;
		}

		/**
		 * Only sets the flag; addTracks, read and expand see it at their next check, and build
		 * then returns null.
		 */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Made, but no tracks added or built yet. */
		public boolean isPending() {
			return pending;
		}

		/** Adding tracks, which may read the network. */
		public boolean isRunning() {
			return running;
		}

		/**
		 * The list, with the id given to the expander or else the name as id, and the first track
		 * in play order as current track. Null when cancelled or a playlist file could not be
		 * read.
		 */
		public Playlist build() {
			pending = false;
			if (cancelled || failed) {
				return null;
			}
			// The id is the expander's id, else the name, else "". The tracks are copied, so later
			// adds to the builder do not reach the built list.
			Playlist playlist = new Playlist(id != null ? id : (name != null ? name : ""), name, new ArrayList<>(tracks));
			playlist.folder = folderOf(name);
			playlist.ownerClass = ownerClass;
			playlist.trigger = trigger;
			playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
			playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.link = link;
			playlist.album = album;
			playlist.year = year;
			// Under SHUFFLE, playOrder shuffles here while currentIndex is still -1, so no swap
			// happens and the first track is a random one; otherwise it is index 0.
			if (playlist.getCount() > 0) {
				int[] playOrder = playlist.playOrder();
				playlist.currentIndex = playOrder != null ? playOrder[0] : 0;
			}
			return playlist;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files directory, with the time it was saved. mode
	 * may be set to CANCELLED from another thread while a load or save runs.
	 */
	public static class PlaylistFile {
		public enum PlaylistFileMode {
			IDLE,
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * IDLE until load or save starts; READING or WRITING while they run; then DONE, FAILED, or
		 * CANCELLED when cancel was set.
		 */
		public volatile PlaylistFileMode mode = PlaylistFileMode.IDLE;
		/** Save time, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;
		/**
		 * What load read, kept until getPlaylist turns it into a Playlist; null until a load
		 * completes.
		 */
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isReading() {
			return mode == PlaylistFileMode.READING;
		}

		public boolean isWriting() {
			return mode == PlaylistFileMode.WRITING;
		}

		public boolean isCancelled() {
			return mode == PlaylistFileMode.CANCELLED;
		}

		public boolean isFailed() {
			return mode == PlaylistFileMode.FAILED;
		}

		/**
		 * Reads the file and its save time. Throws FileNotFoundException when there is no such
		 * file, and an IOException when it cannot be read or is not a saved playlist. A cancelled
		 * load returns with nothing read.
		 */
		public void load(Context context, String filename) throws IOException {
			// Set before opening, so a cancel made during the load is seen at the next chunk.
			mode = PlaylistFileMode.READING;
			StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
				char[] buffer = new char[4096];
				for (int n; (n = reader.read(buffer)) > 0; ) {
					// Cancel is seen after each chunk read; the method then returns with json and
					// timestamp unchanged and mode left CANCELLED, skipping finish.
					if (mode == PlaylistFileMode.CANCELLED) {
						return;
					}
					text.append(buffer, 0, n);
				}
				JSONObject loaded = new JSONObject(text.toString());
				// A file without a timestamp that reads as a long fails with a JSONException and
				// so counts as not a saved playlist.
				timestamp = loaded.getLong("timestamp");
				json = loaded;
			} catch (JSONException e) {
				mode = PlaylistFileMode.FAILED;
				throw new IOException("Not a saved playlist: " + filename + ": " + e.getMessage());
			} catch (IOException e) {
				mode = PlaylistFileMode.FAILED;
				throw e;
			}
			// finish keeps CANCELLED when cancel arrived during the parse, and otherwise marks
			// DONE.
			finish();
		}

		/** Writes the playlist with the current time; a cancelled save throws before writing. */
		public void save(Context context, String filename) throws IOException {
			mode = PlaylistFileMode.WRITING;
			try {
				JSONObject saved = toJson(playlist);
				timestamp = System.currentTimeMillis();
				saved.put("timestamp", timestamp);
				// This is the last cancel check; once writing starts, a cancel only shows in mode,
				// which finish keeps as CANCELLED.
				if (mode == PlaylistFileMode.CANCELLED) {
					throw new InterruptedIOException("Saving " + filename + " cancelled");
				}
				// MODE_PRIVATE replaces any earlier file of that name.
				try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
					writer.write(saved.toString());
				}
			} catch (JSONException e) {
				mode = PlaylistFileMode.FAILED;
				throw new IOException(e.getMessage());
			} catch (InterruptedIOException e) {
				throw e;
			} catch (IOException e) {
				mode = PlaylistFileMode.FAILED;
				throw e;
			}
			finish();
		}

		private void finish() {
			if (mode != PlaylistFileMode.CANCELLED) {
				mode = PlaylistFileMode.DONE;
			}
		}

		/** The loaded playlist, or null when nothing was loaded. */
		public Playlist getPlaylist(Context context) {
			// Also records the Context for asset reads by later expanders.
			rememberContext(context);
			if (json == null) {
				return null;
			}
			List<AudioItem> items = new ArrayList<>();
			JSONArray array = json.optJSONArray("items");
			// Entries that are not objects are skipped, and a missing items array gives an empty
			// list.
			for (int i = 0; (array != null) && (i < array.length()); i++) {
				JSONObject entry = array.optJSONObject(i);
				if (entry != null) {
					AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
							AudioItem.TrackType.parse(text(entry, "trackType")));
					item.artist = text(entry, "artist");
					item.album = text(entry, "album");
					item.year = text(entry, "year");
					items.add(item);
				}
			}
			Playlist loaded = new Playlist(text(json, "id"), text(json, "name"), items);
			loaded.folder = text(json, "folder");
			loaded.ownerClass = text(json, "ownerClass");
			loaded.trigger = valueOf(PlaylistTrigger.class, text(json, "trigger"), null);
			loaded.repeatMode = valueOf(RepeatMode.class, text(json, "repeatMode"), RepeatMode.OFF);
			loaded.shuffleMode = valueOf(ShuffleMode.class, text(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
			loaded.playerState = valueOf(AudioService.PlaybackState.class, text(json, "playerState"), AudioService.PlaybackState.Stopped);
			loaded.description = text(json, "description");
			loaded.author = text(json, "author");
			loaded.artwork = text(json, "artwork");
			loaded.category = text(json, "category");
			loaded.link = text(json, "link");
			loaded.album = text(json, "album");
			loaded.year = text(json, "year");
			// A saved index outside the loaded items becomes -1.
			loaded.setCurrentIndex(json.optInt("currentIndex", -1));
			JSONArray order = json.optJSONArray("order");
			// The saved order is used only when it has one slot per item; otherwise it stays null
			// and playOrder makes a new one under SHUFFLE.
			if ((order != null) && (order.length() == items.size())) {
				loaded.order = new int[order.length()];
				for (int i = 0; i < order.length(); i++) {
					loaded.order[i] = order.optInt(i);
				}
			}
			return loaded;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("folder", playlist.folder);
			json.put("ownerClass", playlist.ownerClass);
			// Enums are stored by name for valueOf to read back; a null field leaves the key out,
			// which text reads back as null.
			json.put("trigger", playlist.trigger != null ? playlist.trigger.name() : null);
			json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
			json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
			json.put("playerState", playlist.playerState != null ? playlist.playerState.name() : null);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("artwork", playlist.artwork);
			json.put("category", playlist.category);
			json.put("link", playlist.link);
			json.put("album", playlist.album);
			json.put("year", playlist.year);
			// The cursor and order are saved as they are, so a reload comes back at the same track
			// in the same shuffle.
			json.put("currentIndex", playlist.currentIndex);
			if (playlist.order != null) {
				JSONArray order = new JSONArray();
				for (int index : playlist.order) {
					order.put(index);
				}
				json.put("order", order);
			}
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("year", item.year);
				entry.put("trackType", item.trackType.name());
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		/**
		 * Checked with isNull first, so a missing or JSON-null field reads as null rather than as
		 * text.
		 */
		private static String text(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}

		/**
		 * A null or unknown name gives the fallback: a stored "SHUFFLE" gives ShuffleMode.SHUFFLE,
		 * while "RANDOM" gives the fallback.
		 */
		private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E fallback) {
			if (name != null) {
				try {
					return Enum.valueOf(type, name);
				} catch (IllegalArgumentException e) {
					// A name this version does not know.
				}
			}
			return fallback;
		}
	}
}
