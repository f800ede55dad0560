/*
 * Runs playlist work (load, expand, save) on an IntentService worker thread, records progress as a
 * status persisted in shared preferences, and reports each outcome through local broadcasts. A
 * load reads a file, checks its age, and on success stores the result in the static
 * currentPlaylist. An expand uses currentPlaylist as a template, builds a new playlist from four
 * string-array resources, and can then save it; a save writes currentPlaylist. Cancel requests are
 * handled in onStartCommand on the main thread, which sets flags that the worker checks once its
 * current step returns. Other components read the persisted status through getStatus and its
 * helpers without binding to the service.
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

public class Audio421029_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704511.app851866.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704511.app851866.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704511.app851866.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704511.app851866.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704511.app851866.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704511.app851866.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704511.app851866.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev704511.app851866.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.ERROR";
	public static final String PREFERENCES_NAME = "com.mivorio.dev704511.app851866.Audio421029.PlaylistManager";
	public static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * Static, so it is shared by every instance and thread. It is set by a successful load or
	 * expand and by setCurrentPlaylist, and it is read as the expand template and as the playlist
	 * a save writes.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ names but not the EXTRA_ names, which lack
	 * the Audio421029 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.";
	}

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load or save replaces loader and each expand replaces expander, and neither is cleared
	 * afterwards.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only onStartCommand sets this and nothing resets it, so any load or expand that this
	 * instance handles after a cancel reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio421029_PlaylistManager() {
		super("Audio421029_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Abort any file operation or expansion still in progress, unless a save is running
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			loader.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is acted on here and not in onHandleIntent because the worker handles intents one
		// at a time, so a queued cancel would only be seen after the running load or expand had
		// finished.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the extra is absent; createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loadPlaylist returns, so a cancel that arrives during the read
				// discards even a fully read playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, so after a failed load getCurrentPlaylist
						// still returns the previous playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// The status sent here is the one loadPlaylist left, normally NOT_FOUND, STALE
					// or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the template stays fixed even though currentPlaylist is
				// reassigned later in this branch.
				Playlist template = currentPlaylist;
				if (template != null) {
					String templateId = template.id;
					// Each id defaults to 0 when absent, and getStringArray cannot resolve 0, so
					// callers must supply all four ids.
					int filesRId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: with the flag true and no filename extra, null passes this test,
					// and savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
					boolean thenSave = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist;
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					}
					else if (template != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder gets the template's id and name, and the metadata below
							// is copied from the template, while the tracks come only from the
							// resource arrays.
							expander = new Playlist.PlaylistBuilder(template.id, template.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesRId);
								String[] titles = resources.getStringArray(titlesRId);
								String[] descriptions = resources.getStringArray(descriptionsRId);
								String[] trackTypes = resources.getStringArray(trackTypesRId);
								expander.description = template.description;
								expander.category = template.category;
								expander.author = template.author;
								expander.artwork = template.artwork;
								expander.ownerClass = template.ownerClass;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
					// Checked before the success branch, so a build that was cancelled midway is
					// never published, even when it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, not the template, and is called before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// From here on the expanded playlist replaces the template, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs in the same worker call, after the EXPANDED broadcast, and moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						if (thenSave) {
							savePlaylist(playlist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templateId);
						return;
					}
				}
				else {
					// With no template loaded, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When currentPlaylist is null, savePlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file was read without cancel or failure and is fresh
	 * enough; every other outcome returns null with the status already set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel without a failure leaves the status at LOADING, and the caller's
				// cancellation check then sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// a non-positive maximum age accepts a file of any age
					long fileAgeMillis = now - loader.timestamp;
					// Example: with a one-day limit and a file written two hours ago, the age of
					// 7,200,000 ms is accepted. A timestamp in the future gives a negative age and
					// is STALE unless the limit is 0 or less.
					if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename; success returns early, and every other
	 * path falls through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader while the status is SAVING means onDestroy will not cancel this
			// write.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Keeps the status in memory and persists it so other components can query it
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				// commit writes synchronously, so the status is stored before the broadcasts that
				// follow and before getStatus can be called from elsewhere.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; the stored value is always an enum name
	 * written by setStatus, so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCE_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers read the persisted value, which can be left over from an earlier run of the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio421029_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes a load started with this intent accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Sends the status current at the time of the call, and adds the filename and playlist id only
	 * when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
