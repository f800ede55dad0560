/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE intents. A load sets the shared static current playlist. An expand builds a larger
 * playlist from it using string-array resources and replaces it. A save writes it to a file. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so other components can
 * poll progress through the static status helpers. ACTION_CANCEL takes effect when it is
 * delivered, ahead of any queued work.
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

public class Audio421019_PlaylistManager extends IntentService {
	
	public static String getActionPrefix() {
		return "com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.";
	}
	
	public final static String ACTION_LOAD				= getActionPrefix() + "action.LOAD";
	public final static String ACTION_EXPAND			= getActionPrefix() + "action.EXPAND";
	public final static String ACTION_SAVE				= getActionPrefix() + "action.SAVE";
	public final static String ACTION_CANCEL			= getActionPrefix() + "action.CANCEL";

	/**
	 * Receivers of PLAYLIST_NOT_LOADED and ERROR read EXTRA_STATUS to learn the reason, for
	 * example STALE, NOT_FOUND or CANCELLED_LOADING.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED		= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED			= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR 					= getActionPrefix() + "broadcast.ERROR";
	
	public final static String EXTRA_FILENAME							= "com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID						= "com.mivorio.dev704511.app851866.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS					= "com.mivorio.dev704511.app851866.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID						= "com.mivorio.dev704511.app851866.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID						= "com.mivorio.dev704511.app851866.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID				= "com.mivorio.dev704511.app851866.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID					= "com.mivorio.dev704511.app851866.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING				= "com.mivorio.dev704511.app851866.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS								= "com.mivorio.dev704511.app851866.PlaylistManager.extra.STATUS";
	
	public final static String PREFS_NAME = "com.mivorio.dev704511.app851866.Audio421019.PlaylistManager";
	public final static String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist survives between intents and service instances and is reachable
	 * through the package-level accessors. It is the source for ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus. The copy persisted in preferences is what
	 * getStatus reads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * loader, expander and cancelled are volatile because onStartCommand and onDestroy touch them
	 * on the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	public Audio421019_PlaylistManager() {
		super("Audio421019_PlaylistManager");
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
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader holds the file being written, so it is left alone to let the
		// save finish. Otherwise an active read or write is flagged cancelled.
		if (status != PlaylistStatus.SAVING) { 
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					loader.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the job in progress instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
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
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day counts as stale.
				// createLoadIntent passes 0, which accepts any age.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a playlist returned just
					// before a cancel is dropped and reported as CANCELLED_LOADING through
					// BROADCAST_ERROR.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null){
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// A null playlist with no cancel means the status is STALE, NOT_FOUND or
						// ERROR_LOADING. The status name is sent so receivers can tell which.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion reads the static playlist set by an earlier load or expand. With none,
				// it ends in ERROR_EXPANDING with neither filename nor id.
				Playlist srcPlaylist = currentPlaylist;
				String playlistId = null;
				if (srcPlaylist != null) {
					playlistId = srcPlaylist.id;
					// A missing resource extra defaults to 0, and getStringArray needs each id to
					// name an existing string array.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean shouldSave = false;
					// Saving after expanding needs the flag. savePlaylist checks the filename
					// again.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						shouldSave = true;
					}
					
					Playlist targetPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder copies the source id, name and metadata, so the expanded
							// playlist keeps the same id and receivers can match it.
							expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypesStr = resources.getStringArray(trackTypesResId);

								expander.description = srcPlaylist.description;
								expander.artwork = srcPlaylist.artwork;
								expander.author = srcPlaylist.author;
								expander.ownerClass = srcPlaylist.ownerClass;
								expander.link = srcPlaylist.link;
								
								targetPlaylist = expander.addTracks(files, titles, descriptions, trackTypesStr).build();
							}
						}
					}
					
					// expander.cancel() from onStartCommand can stop the build midway, and that
					// case takes priority over any returned playlist.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (targetPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, before currentPlaylist is replaced by it.
						AudioService.onPlaylistExpanded(targetPlaylist);
						if (targetPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is swapped only after AudioService has seen the new
							// playlist and before the broadcast, so receivers calling
							// getCurrentPlaylist get the expanded one.
							currentPlaylist = targetPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						if (shouldSave) {
							savePlaylist(targetPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever static playlist is current. A null playlist or a blank filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough; on a null result the
	 * reason is left in status. The clock is read before loading, so load time does not add to the
	 * age. Example: with maxAge 86400000 and a timestamp written 3600000 ms earlier, the age is
	 * 3600000, within range, so FRESH. A timestamp in the future gives a negative age, which is
	 * STALE unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves status at LOADING here; onHandleIntent then turns it
				// into CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					; // Handle cancellation elsewhere.
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long ageMilliseconds = timeNow - loader.timestamp; 
					if (maxAgeMilliseconds <= 0 || ( ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent makes this the current
						// playlist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED. It sets ERROR_SAVING and broadcasts an
	 * error when the playlist is null, the filename is null or empty, or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Because the writer is stored in loader while status is SAVING, onDestroy leaves
				// it running.
				loader = new Playlist.PlaylistFile(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						saved = true;
						
						setStatus(PlaylistStatus.SAVED);
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
	
						broadcastManager.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call from another component right after this
	 * one already sees the new value. Each call overwrites the single stored key.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. After that it returns the last stored one,
	 * which outlives the service instance and the process.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an explicit load intent with max age 0, so the saved playlist is used however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio421019_PlaylistManager.ACTION_LOAD, null, context, Audio421019_PlaylistManager.class);
		intent.putExtra(Audio421019_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio421019_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The status name is read at send time, so callers set the status first. Filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}	
}
