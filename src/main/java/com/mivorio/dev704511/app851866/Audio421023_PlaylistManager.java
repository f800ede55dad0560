/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome through local broadcasts. onHandleIntent handles queued requests one at a time by
 * action: loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistFile, and
 * expansion builds a new Playlist from string-array resources. The result is kept in a static
 * field that other code reads and writes through getCurrentPlaylist and setCurrentPlaylist, and
 * AudioService is told after each load and expansion. Every status change goes through setStatus,
 * which also stores it in private preferences so the static helpers can query it from any
 * ContextWrapper. Cancellation arrives through onStartCommand on the main thread and reaches the
 * worker through volatile fields.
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

public class Audio421023_PlaylistManager extends IntentService {
	
	/**
	 * Request actions. ACTION_CANCEL is acted on in onStartCommand before queueing, so it takes
	 * effect while another request is still running.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev704511.app851866.Audio421023.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev704511.app851866.Audio421023.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev704511.app851866.Audio421023.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev704511.app851866.Audio421023.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions, sent only through the LocalBroadcastManager so they stay inside this
	 * process; each is sent with CATEGORY_DEFAULT.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev704511.app851866.Audio421023.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev704511.app851866.Audio421023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev704511.app851866.Audio421023.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev704511.app851866.Audio421023.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev704511.app851866.Audio421023.PlaylistManager.broadcast.ERROR";
	
	/**
	 * These keys lack the Audio421023 segment, so they do not start with the string
	 * getActionPrefix returns.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704511.app851866.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704511.app851866.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev704511.app851866.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704511.app851866.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704511.app851866.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704511.app851866.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704511.app851866.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704511.app851866.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file that holds the last status under the key "STATUS".
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev704511.app851866.Audio421023.PlaylistManager";
	
	/**
	 * Static so it outlives this instance, which an IntentService stops once its queue is empty;
	 * replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistFile playlistStore;
	/**
	 * In-memory copy of the last status; broadcasts read it, and setStatus keeps it in step with
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set it stays true for this instance, so load or expand requests still queued behind a
	 * cancel are reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Lets other code install a playlist that a later expand or save request will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio421023_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio421023_PlaylistManager.currentPlaylist;
	}
	
	public Audio421023_PlaylistManager() {
        super("Audio421023_PlaylistManager");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Taken here because the service's context is attached by the time onCreate runs.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An unfinished read or write is flagged cancelled except while saving, so a save under
		// way is left to finish; a pending or running expansion is cancelled either way.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isReading() || this.playlistStore.isWriting())) {
			this.playlistStore.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches running work at
		// once instead of waiting behind it; the same intent later reaches onHandleIntent, where
		// it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// With no start id this asks the system to stop the service whatever else was
				// started, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always passes 0 instead of the one-day default.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once; with a null name the error broadcast
				// carries no filename extra.
				if (filename == null || "".equals(filename)) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel on the service flag, on the store, or on an expander left from an
					// earlier request discards even a loaded playlist and reports
					// CANCELLED_LOADING.
					if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
					        	Intent broadcastIntent = new Intent();
					            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            // The static playlist changes only on success, so a failed load
					            // leaves the previous one in place.
					            currentPlaylist = playlist;
					            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        	this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
				        	// EXTRA_STATUS carries the reason, such as STALE, NOT_FOUND or
				        	// ERROR_LOADING.
				        	Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The status here was set inside loadPlaylist.
				            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        	this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
		    	this.setStatus(PlaylistStatus.EXPANDING);
		    	
		    	Playlist newPlaylist = null;
		    	
		    	// Local copy, so one reference is used throughout even if setCurrentPlaylist is
		    	// called meanwhile.
		    	Playlist currentPlaylist = Audio421023_PlaylistManager.currentPlaylist;
		    	if (currentPlaylist == null) {
		    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		            this.broadcastError(null, null);
		    	}
		    	else {
		    		final String oldPlaylistId = currentPlaylist.id;
			    	// Each resource id is 0 when its extra is absent.
			    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// A null filename passes this check; savePlaylist then rejects it, sets
			    	// ERROR_SAVING and broadcasts an error.
			    	final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		    		
			    	// Returns without touching the static playlist or building anything.
			    	if (this.cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, currentPlaylist.id);
			    		newPlaylist = null;
			    		return;
			    	}
			    	else {
			    		if (currentPlaylist == null) {
			    			newPlaylist = null;
			    		}
			    		else {
				    		Resources resources = getResources();
					    	if (resources == null) {
						    	newPlaylist = null;
					    	}
					    	else {
					    		// The builder reuses the current id and name, and the lines below
					    		// copy the other metadata, so the expanded playlist keeps its
					    		// identity; it sits in the field so a cancel can reach it.
					    		playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
					    		if (playlistExpander == null) {
					    			newPlaylist = null;
					    		}
					    		else {
					    			String[] files = resources.getStringArray(filesResId);
					    			String[] titles = resources.getStringArray(titlesResId);
					    			String[] descriptions = resources.getStringArray(descriptionsResId);
					    			String[] trackTypes = resources.getStringArray(trackTypesResId);
					    			playlistExpander.author = currentPlaylist.author;
					    			playlistExpander.year = currentPlaylist.year;
					    			playlistExpander.album = currentPlaylist.album;
					    			playlistExpander.artwork = currentPlaylist.artwork;
					    			playlistExpander.ownerClass = currentPlaylist.ownerClass;
						    		newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					    		}
					    	}
			    		}
			    	}
			    	// A cancelled builder wins even if build returned a playlist; that playlist is
			    	// dropped and the old id goes out with CANCELLED_EXPANDING.
			    	if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, oldPlaylistId);
			    	}
			    	else {
			    		if (newPlaylist != null) {
				    		setStatus(PlaylistStatus.EXPANDED);
				            // AudioService is told before the static field is replaced and the
				            // broadcast is sent.
				            AudioService.onPlaylistExpanded(newPlaylist);
				            if (newPlaylist != null) {
					        	Intent broadcastIntent = new Intent();
					            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            Audio421023_PlaylistManager.currentPlaylist = newPlaylist;
					            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					        	broadcastManager.sendBroadcast(broadcastIntent);
				            }
				    		// Saving comes after the expanded broadcast, so receivers get
				    		// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error.
				    		if (save)
				    		    savePlaylist(newPlaylist, filename);
			    		}
			    		else {
				    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				            this.broadcastError(null, oldPlaylistId);
			    		}
			    	}
		    	}

			}
			else if (ACTION_SAVE.equals(action)) {
		    	this.setStatus(PlaylistStatus.SAVING);
			    // Saves whatever the static field holds; if that is null, savePlaylist reports
			    // ERROR_SAVING.
			    savePlaylist(Audio421023_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				//cancel already handled in onStartCommand
			}
		}
	}
	
    /**
     * Returns the playlist only when the file loads and is fresh enough, otherwise null with the
     * status giving the reason. Example: max age one day, saved 25 hours ago, so age exceeds the
     * limit and the result is STALE and null; a timestamp in the future gives a negative age and
     * is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Held in the field so a cancel from onStartCommand or onDestroy can flag it mid-load.
        this.playlistStore = new Playlist.PlaylistFile();
        if (this.playlistStore != null) {
	        try {
	            // Taken before loading, so reading time does not count toward the age.
	            long now = System.currentTimeMillis();
	            this.playlistStore.load(this, filename);
	            if (this.playlistStore.isFailed()) {
	                this.setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            // A cancelled load sets no status here and leaves LOADING; onHandleIntent then
	            // sees the cancelled store and sets CANCELLED_LOADING.
	            if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
	                long age = now - this.playlistStore.timestamp;
	                // a non-positive max age accepts a saved playlist of any age
	                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
		                playlist = this.playlistStore.getPlaylist(this);
		                this.setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(playlist);
	                }
	                else {
	                    this.setStatus(PlaylistStatus.STALE);
	                }
	            }
	        }
	        catch (FileNotFoundException e) {
	            this.setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	            this.setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }
        
    /**
     * On success sets SAVED and broadcasts PLAYLIST_SAVED; bad input or an IOException falls
     * through to ERROR_SAVING and an error broadcast, and the early return keeps success from
     * reaching those lines.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	    if (playlist != null && filename != null && !"".equals(filename)) {
	    	this.setStatus(PlaylistStatus.SAVING);
	    	// Kept in the field; onDestroy leaves it alone while the status is SAVING.
	    	this.playlistStore = new Playlist.PlaylistFile(playlist);
	    	if (this.playlistStore == null) {
	    		return;
	    	}
	        try {
	            this.playlistStore.save(this, filename);
	            this.setStatus(PlaylistStatus.SAVED);
	            Intent intent = new Intent();
	            intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra(EXTRA_FILENAME, filename);
	            this.broadcastManager.sendBroadcast(intent);
	            return;
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus from another component sees the new value once
	 * this returns; it runs on the worker thread in every shown call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each helper reads preferences once, so both comparisons use the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds an explicit intent that targets this service, to be passed to startService.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio421023_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * EXTRA_STATUS comes from the status field, so setStatus must run before each call, as every
	 * caller here does; filename and id are added only when not null.
	 */
	private final void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Ends with a dot; each ACTION_ constant above starts with it, but the preferences name does
	 * not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev704511.app851866.Audio421023.PlaylistManager.";
	}

}
