/*
 * Loads, expands and saves one shared playlist, one intent at a time on IntentService's worker
 * thread, and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistFile and checks its age. An expand rebuilds the current playlist from four
 * string-array resources with Playlist.PlaylistBuilder and may save it afterwards, while a save
 * writes the current playlist. Successful results go into the static currentPlaylist and are
 * handed to AudioService. Each status change is also committed to SharedPreferences so other
 * components can read it through the static helpers, and cancel requests reach the running loader
 * and builder from the main thread in onStartCommand.
 */
package com.mivorio.dev704511.app851866;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio420985_PlaylistManager extends IntentService {
	// Actions
	private static final String ACTION_PREFIX = "com.mivorio.dev704511.app851866.Audio420985.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	// Extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev704511.app851866.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Preferences
	private static final String PREFERENCES_NAME = "com.mivorio.dev704511.app851866.Audio420985.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The PlaylistFile most recently created for a load or a save; the main thread sets its mode
	 * to CANCELLED to stop it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set by a cancel request and never cleared, so every later load or expand handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance; set by a successful load or expand and read by
	 * expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Created in onCreate, before any intent is handled, since every result path broadcasts
	 * through it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio420985_PlaylistManager() {
		super("Audio420985_PlaylistManager");
	}

	/**
	 * Lets other classes in the package choose the playlist that the next expand or save works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running on destroy; otherwise an active read or write is
		// flagged CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isReading() || playlistLoader.isWriting()) {
				playlistLoader.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work that onHandleIntent is still doing. The intent still goes to super and
			// is queued, and onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A value of 0, as createLoadIntent passes, disables the age check.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A null or empty filename ends the load with ERROR_LOADING; a null name is left out
			// of the error broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Any of the three cancel signals overrides the load result, even when a playlist was
			// read and AudioService was already given it.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works from whatever the last load or expand stored; null means nothing has been
			// loaded.
			Playlist loadedPlaylist = currentPlaylist;
			String loadedPlaylistId = null;
			Playlist expandedPlaylist = null;
			String filename = null;
			boolean saveAfterExpanding = false;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				loadedPlaylistId = loadedPlaylist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				// An absent resource-id extra defaults to 0, for which getStringArray throws
				// Resources.NotFoundException.
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only a non-empty name turns saving on, but a null name passes this test and
				// savePlaylist then ends with ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The builder takes the id and name, the next lines copy the remaining
						// metadata, and the tracks come only from the four arrays.
						playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							final Playlist.PlaylistBuilder expander = playlistExpander;
							expander.author = loadedPlaylist.author;
							expander.description = loadedPlaylist.description;
							expander.artwork = loadedPlaylist.artwork;
							expander.category = loadedPlaylist.category;
							expander.ownerClass = loadedPlaylist.ownerClass;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during the build is seen only after build returns, and the
				// built playlist is discarded.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist changes.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// Saving runs in this same call, so the status goes from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
						return;
					} else {
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null currentPlaylist or a missing name ends as ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns a playlist only when the file loads without cancel or failure and is fresh.
	 * Otherwise it returns null with the status set to NOT_FOUND, STALE or ERROR_LOADING, or still
	 * LOADING after a cancel, which the caller turns into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader == null)
			return null;
		Playlist playlist = null;

		try {
			// Taken before reading, so time spent loading does not add to the age.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			long age = now - playlistLoader.timestamp;
			// Example: with the one-day default of 86,400,000 ms, a file two days old has age
			// 172,800,000 and is stale; a timestamp in the future gives a negative age and is
			// stale too.
			if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, before the caller checks for cancellation.
				AudioService.onPlaylistLoaded(playlist);
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Only a successful write returns early with SAVED and a saved broadcast. A null playlist, a
	 * null or empty name, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader, so a cancel from onStartCommand can flag this writer, while
			// onDestroy skips it because the status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; stored names always come from status.name(),
	 * so valueOf finds them.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio420985_PlaylistManager.class);
		intent.putExtra(Audio420985_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio420985_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The status extra carries the value set just before the call, which lets receivers tell a
	 * cancel from an error; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
