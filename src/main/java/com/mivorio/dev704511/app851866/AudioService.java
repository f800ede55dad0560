/*
 * Runs one MediaPlayer at a time for the current playlist and keeps the pages informed through
 * local broadcasts. A PLAY goes through handlePlay, playTrack and playItem, which releases the old
 * player, picks a source in setDataSource and prepares asynchronously. onPrepared then seeks to a
 * restored position and starts the track, and progressTicker reports and saves the position every
 * second. Completion and the control actions move through the shared Playlist object. Pages reach
 * the service through its binder, while playlist managers on worker threads reach live instances
 * through the static set, always posting to the main thread first.
 */
package com.mivorio.dev704511.app851866;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays a page's playlist in the background with MediaPlayer. The pages bind it for its state
 * and hand it their playlist, then drive it with the actions of getPlayAction, getPauseAction,
 * getStopAction, getNextAction and getPreviousAction. It answers with local broadcasts (category
 * DEFAULT), keeps a foreground notification with the track name and controls while playing, holds
 * audio focus, and moves on by the playlist's repeat and shuffle modes when a track ends. A track
 * in the download cache plays from its cached file and resumes at the position saved there.
 * Subclasses such as SoundboardService replace the actions and the hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "AudioService";

	/** The names are broadcast in STATE_CHANGED and read back with valueOf. */
	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	/**
	 * Records whether this service holds focus, so requests and abandons are not repeated.
	 */
	enum FocusState {
		FOCUSED,
		UNFOCUSED
	}

	/**
	 * handlePlay and waitForPlaylist read the PLAY extras below; STATE, SEEK_POSITION,
	 * NOW_PLAYING_TEXT and ERROR_MESSAGE travel in the outgoing broadcasts.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev704511.app851866.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev704511.app851866.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704511.app851866.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev704511.app851866.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.mivorio.dev704511.app851866.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev704511.app851866.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.mivorio.dev704511.app851866.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev704511.app851866.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev704511.app851866.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev704511.app851866.extra.ERROR_MESSAGE";
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev704511.app851866.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev704511.app851866.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev704511.app851866.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev704511.app851866.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev704511.app851866.broadcast.ERROR";
	private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
	/**
	 * Used both for startForeground and for the plain notify while paused, so each replaces the
	 * same notification.
	 */
	private static final int NOTIFICATION_ID = 421000;
	/**
	 * Period of progressTicker between position broadcasts and saved positions.
	 */
	private static final long PROGRESS_INTERVAL_MS = 1000L;
	/** The download cache the pages switch AudioCacheService to: cached copies and saved positions. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/** Live services, used on the main thread; the playlist managers reach them through the statics. */
	private static final Set<AudioService> services = new HashSet<>();

	/**
	 * Changed through setPlaybackState, so the broadcast and the playlist's copy stay in step.
	 */
	PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Null while no track is loaded; releasePlayer is the only place that clears it.
	 */
	PlayerControl player;
	AudioFocusHelper focusListener;
	FocusState focusState = FocusState.UNFOCUSED;
	/** Where the next prepared track starts, in ms, while restoring is on; used once. */
	public int resumePosition;
	/**
	 * When false, prepared tracks start at 0 and resumePosition is discarded.
	 */
	private boolean restorePosition = true;
	private Playlist playlist;
	/**
	 * Used only while there is no playlist; otherwise the playlist's own mode is read and written.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * Content title of the notification while a track is preparing or playing.
	 */
	private String notificationText = "";
	/**
	 * Set by setDataSource: true for a URL with no cached copy on disk.
	 */
	private boolean streaming;
	/**
	 * Taken from each PLAY and echoed in every STATE_CHANGED broadcast.
	 */
	private int playerType;
	private LocalBroadcastManager broadcaster;
	/**
	 * Bound to the main looper, so the ticker and everything it triggers run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Created on the first stream and reused afterwards; releasePlayer releases it.
	 */
	private WifiManager.WifiLock wifiLock;
	/** A PLAY for a playlist the service lacks waits here until the playlist manager loads it. */
	private String pendingPlaylistId;
	/**
	 * -1 means no index, which playTrack turns into the list's current track.
	 */
	private int pendingTrackIndex = -1;
	private String pendingTitle;
	/**
	 * Registered only while a PLAY waits and its intent gave a manager prefix.
	 */
	private BroadcastReceiver managerReceiver;

	/**
	 * Reschedules itself only while playing, so pausing or stopping ends the loop without a
	 * separate cancel. The position it saves into the cache is where notifyPlaybackStarted resumes
	 * the track later.
	 */
	private final Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				int position = getCurrentPosition();
				Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, position);
				broadcaster.sendBroadcast(intent);
				if (currentItem != null) {
					// The position is saved only for a key already in the cache, because
					// setProgress adds nothing.
					AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
					if (cache != null) {
						cache.setProgress(currentItem.uri, position);
					}
					onProgressUpdate(currentItem.uri, position);
				}
				handler.postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		focusListener = new AudioFocusHelper();
		// Joins the static set that onPlaylistLoaded and onPlaylistExpanded walk.
		services.add(this);
	}

	@Override
	public void onDestroy() {
		// Leaves the set first, so a playlist callback already posted cannot start playback here,
		// then drops the waiting receiver, the player, focus and every pending handler task.
		services.remove(this);
		clearPendingPlay();
		releasePlayer();
		abandonAudioFocus();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Actions come from the overridable getters, so a subclass answers only its own action
			// strings; any other action is ignored.
			if (getPlayAction().equals(action)) {
				handlePlay(intent);
			} else if (getPauseAction().equals(action)) {
				// A pause from an intent, such as the notification button, gives up focus.
				pausePlayback(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getNextAction().equals(action)) {
				skip();
			} else if (getPreviousAction().equals(action)) {
				rewind();
			}
		}
		// If the process is killed, the system does not recreate the service on its own; the next
		// command starts it again.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return "com.mivorio.dev704511.app851866.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev704511.app851866.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev704511.app851866.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.mivorio.dev704511.app851866.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.mivorio.dev704511.app851866.audio.action.PREVIOUS";
	}

	/**
	 * PLAY: plays TRACK_INDEX of the playlist (its current track without one). A paused track
	 * resumes and a playing one goes on. When PLAYLIST_ID names a list the service does not hold,
	 * PLAYLIST_LOAD_INTENT asks that list's manager to load it, and the track plays once
	 * onPlaylistLoaded delivers the list.
	 */
	void handlePlay(Intent intent) {
		// Read first, so even a PLAY that ends up waiting changes the type reported in
		// STATE_CHANGED.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Example: PLAYLIST_ID "b" while the service holds list "a" waits for "b"; a PLAY with no
		// PLAYLIST_ID plays from the list already held.
		if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
			waitForPlaylist(intent, playlistId, index);
			return;
		}
		// A direct play cancels any earlier waiting PLAY, so that track cannot start later.
		clearPendingPlay();
		playTrack(index);
	}

	private void playTrack(int index) {
		// Without a playlist a PLAY does nothing and broadcasts nothing.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// Example: index 7 in a five-track list falls back to the current index if that is
			// valid, else to 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// The index is stored even when the same track goes on, so the page sees the selection.
		playlist.setCurrentIndex(index);
		// The same uri and title with a live player does not restart the track: a paused one
		// resumes, and a preparing or playing one is left alone.
		if ((player != null) && AudioItem.isSame(item, currentItem)) {
			if (playbackState == PlaybackState.Paused) {
				resume();
			}
			return;
		}
		playItem(item);
	}

	private void waitForPlaylist(Intent intent, String playlistId, int index) {
		// Only one PLAY can wait; a new one replaces the earlier wait and its receiver.
		clearPendingPlay();
		pendingTitle = intent.getStringExtra(EXTRA_TITLE);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent == null) {
			// With no way to ask for the list the PLAY fails at once, naming the title, or else
			// the id.
			sendError(getString(R.string.audio_error_playlist_not_loaded, pendingTitle != null ? pendingTitle : playlistId));
			return;
		}
		pendingPlaylistId = playlistId;
		// The requested index is kept as given, -1 included, for playTrack to resolve once the
		// list arrives.
		pendingTrackIndex = index;
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		// Without a prefix no failure can be heard, so the wait lasts until the list loads or
		// another PLAY clears it.
		if (prefix != null) {
			// The manager reports a list it could not load; the waiting track is then dropped.
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String title = pendingTitle != null ? pendingTitle : pendingPlaylistId;
					clearPendingPlay();
					sendError(getString(R.string.audio_error_playlist_not_loaded, title));
				}
			};
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcaster.registerReceiver(managerReceiver, filter);
		}
		try {
			// The manager answers later through onPlaylistLoaded, or through the receiver above
			// when loading fails.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			clearPendingPlay();
			sendError(getString(R.string.audio_error_playlist_not_loaded, pendingTitle != null ? pendingTitle : playlistId));
		}
	}

	private void clearPendingPlay() {
		// Runs on every direct play, on a resolved wait and in onDestroy, so a stale receiver is
		// dropped each time.
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		if (managerReceiver != null) {
			broadcaster.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	/**
	 * A playlist manager has loaded a saved playlist (called on its worker thread). A PLAY that
	 * waits for this list now plays.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		if (loaded == null) {
			return;
		}
		// Services are used only on the main thread and this call comes from a worker, so the work
		// is posted.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Loops over a copy, so changes to the set during playback do not disturb the
				// iteration.
				for (AudioService service : new ArrayList<>(services)) {
					if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(loaded.id)) {
						int index = service.pendingTrackIndex;
						// The wait ends before playback, so a later failure broadcast from the
						// manager no longer reaches this service.
						service.clearPendingPlay();
						service.setPlaylist(loaded);
						service.playTrack(index);
					}
				}
			}
		});
	}

	/**
	 * A playlist manager is about to replace the list with the same id by this newly expanded
	 * one (called on its worker thread). A stopped service takes the new list; a playing service
	 * keeps its list until the page hands it over.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		if (expanded == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (AudioService service : services) {
					// A service that is preparing, playing or paused keeps the object it plays
					// from.
					if ((service.playbackState == PlaybackState.Stopped) && expanded.isSamePlaylist(service.playlist)) {
						service.playlist = expanded;
					}
				}
			}
		});
	}

	/** Loads the item into a new player and starts preparing it; onPrepared starts it. */
	private void playItem(AudioItem item) {
		// The previous player goes first, which also stops its ticker and frees the wifi lock
		// before the new track is announced.
		releasePlayer();
		currentItem = item;
		setNowPlayingText(getTrackName());
		// TRACK_CHANGED goes out before preparing, so pages can show the new track while it loads.
		broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		MediaPlayer mediaPlayer = new MediaPlayer();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mediaPlayer.setAudioAttributes(createAudioAttributes());
		} else {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		// The overridable getPrimaryMode sets the wake lock level the player holds.
		mediaPlayer.setWakeMode(getApplicationContext(), getPrimaryMode());
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		player = new PlayerControl(mediaPlayer, item.trackType.isLiveStream());
		try {
			setDataSource(mediaPlayer, item);
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to play " + item.uri + ": " + e);
			// A source that cannot be opened ends in Stopped with an error broadcast, and
			// prepareAsync is not called.
			failPlayback();
			return;
		}
		// setDataSource sets streaming, so the wifi lock decision has to come after it.
		if (streaming) {
			acquireWifiLock();
		}
		requestAudioFocus();
		// The state leaves Stopped before the notification is posted, because updateNotification
		// ignores a stopped service.
		setPlaybackState(PlaybackState.Preparing);
		setNotificationText(getTrackName());
		// Returns at once; onPrepared or onError follows on the main thread, where this player was
		// created.
		mediaPlayer.prepareAsync();
	}

	private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
		String cachedPath = null;
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		// The map must say cached and the file must still exist; a missing file falls through to
		// the sources below.
		if ((cache != null) && cache.isCached(item.uri) && new File(cache.getLocalPath(item.uri)).exists()) {
			cachedPath = cache.getLocalPath(item.uri);
		}
		// A URL with a cached copy counts as local, so no wifi lock is taken for it.
		streaming = item.isUrl() && (cachedPath == null);
		if (cachedPath != null) {
			mediaPlayer.setDataSource(cachedPath);
		} else if (item.isUrl()) {
			mediaPlayer.setDataSource(item.uri);
		} else if (item.isAsset()) {
			String folder = playlist != null ? playlist.folder : null;
			// Example: folder "tours" with uri "a.mp3" opens the asset "tours/a.mp3", and an empty
			// folder opens "a.mp3".
			String path = (folder != null) && (folder.length() > 0) ? folder + "/" + item.uri : item.uri;
			AssetFileDescriptor descriptor = getAssets().openFd(path);
			try {
				mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			} finally {
				// The descriptor is closed after MediaPlayer has taken it, and also when
				// setDataSource throws.
				descriptor.close();
			}
		} else if (item.uri.startsWith("file:")) {
			mediaPlayer.setDataSource(Uri.parse(item.uri).getPath());
		} else {
			// Anything else, such as an absolute path, goes to MediaPlayer as it is.
			mediaPlayer.setDataSource(item.uri);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playing is set before notifyPlaybackStarted posts the ticker, whose first run checks
		// isPlaying.
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTrackName());
		notifyPlaybackStarted();
	}

	/**
	 * Starts the prepared player. While restoring is on, it starts from resumePosition, or else
	 * from the position the cache saved for the track.
	 */
	void notifyPlaybackStarted() {
		if (player == null) {
			return;
		}
		int position = resumePosition;
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		// The cache is asked only when no explicit position is set. Example: resumePosition 0 and
		// a saved 42000 seek to 42000 ms; resumePosition 5000 seeks to 5000 whatever was saved.
		if ((position <= 0) && (cache != null) && (currentItem != null)) {
			position = cache.getItem(currentItem.uri).progress;
		}
		if (restorePosition && (position > 0)) {
			player.seekTo(position);
		}
		// Cleared even when it was not used, so it applies to one track only.
		resumePosition = 0;
		player.start();
		startProgress();
	}

	private void resume() {
		// Focus is requested again because a user pause gave it up.
		requestAudioFocus();
		player.start();
		setPlaybackState(PlaybackState.Playing);
		updateNotification();
		startProgress();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		if ((cache != null) && (currentItem != null)) {
			// A finished track starts from the beginning next time.
			cache.setProgress(currentItem.uri, 0);
		}
		// The subclass hook runs before the list advances, while currentItem is still the finished
		// track.
		onPlaybackCompleted();
		// COMPLETED lets the playlist apply its repeat and shuffle modes; when it reports no track
		// to move to, the service stops.
		if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			playItem(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "MediaPlayer error " + what + "/" + extra + " playing " + (currentItem != null ? currentItem.uri : null));
		failPlayback();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and advance the list.
		return true;
	}

	private void failPlayback() {
		// The message is built before stop and sent after it, so receivers get Stopped before the
		// error.
		String message = getString(R.string.audio_error_playing, getTrackName());
		stop();
		sendError(message);
	}

	/**
	 * Pauses a playing track. A pause the user asks for gives up audio focus; a pause for a
	 * passing loss of focus keeps it, so the track resumes when focus comes back.
	 */
	void pausePlayback(boolean abandonFocus) {
		// Only a playing track pauses; while preparing this does nothing.
		if ((player != null) && (playbackState == PlaybackState.Playing)) {
			player.pause();
			// The ticker is removed at once instead of being left to notice the state change.
			handler.removeCallbacks(progressTicker);
			setPlaybackState(PlaybackState.Paused);
			updateNotification();
			if (abandonFocus) {
				abandonAudioFocus();
			}
			onPlaybackPaused();
		}
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			pausePlayback(true);
		}
	}

	/**
	 * Reuses handlePlay, so the intent's playlist and index still apply.
	 */
	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			handlePlay(intent);
		}
	}

	/** NEXT: the next track by the play order; nothing after the last one unless repeating all. */
	void skip() {
		// MANUAL marks a user skip; when the playlist reports no next track, the current one keeps
		// playing.
		if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
			playItem(playlist.getCurrentItem());
		}
	}

	/** PREVIOUS: the previous track by the play order; at the first one, back to its start. */
	void rewind() {
		if ((playlist != null) && playlist.previous()) {
			playItem(playlist.getCurrentItem());
		} else if (isTrackLoaded()) {
			// seekTo does nothing for a track that cannot seek.
			seekTo(0);
		}
	}

	/** URL: plays the intent's data URL as a list of its own, titled by the TITLE extra. */
	void loadUrl(Intent intent) {
		String url = intent.getDataString();
		if (url == null) {
			return;
		}
		// A URL play replaces any waiting PLAY.
		clearPendingPlay();
		List<AudioItem> items = new ArrayList<>();
		items.add(new AudioItem(url, intent.getStringExtra(EXTRA_TITLE), null, AudioItem.TrackType.AUDIO));
		Playlist urlPlaylist = new Playlist(url, url, items);
		urlPlaylist.folder = "";
		// The single track is made current so that getCurrentItem returns it.
		urlPlaylist.setCurrentIndex(0);
		setPlaylist(urlPlaylist);
		playItem(urlPlaylist.getCurrentItem());
	}

	void stop() {
		// Read before releasePlayer clears player, so onPlaybackStopped runs only if a track was
		// loaded.
		boolean loaded = player != null;
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		abandonAudioFocus();
		// true removes the notification as well as leaving the foreground.
		stopForeground(true);
		if (loaded) {
			onPlaybackStopped();
		}
		// Ends the started service; while pages stay bound, it keeps running.
		stopSelf();
	}

	private void releasePlayer() {
		// The ticker is removed first so it cannot read a released player.
		handler.removeCallbacks(progressTicker);
		if (player != null) {
			player.release();
			player = null;
			// The hook runs only when a player existed.
			onPlaybackReset();
		}
		// The lock is not reference counted, so one release frees it however often it was
		// acquired.
		if ((wifiLock != null) && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	private void acquireWifiLock() {
		if (wifiLock == null) {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				return;
			}
			wifiLock = wifiManager.createWifiLock(getSecondaryMode(), TAG);
			wifiLock.setReferenceCounted(false);
		}
		wifiLock.acquire();
	}

	private void startProgress() {
		// Removing first keeps a single ticker, so positions are not sent twice per interval.
		handler.removeCallbacks(progressTicker);
		handler.post(progressTicker);
	}

	/** Wake lock level the player holds while playing. */
	int getPrimaryMode() {
		return PowerManager.PARTIAL_WAKE_LOCK;
	}

	/** Wi-Fi lock mode held while a track streams from the network. */
	int getSecondaryMode() {
		return WifiManager.WIFI_MODE_FULL_HIGH_PERF;
	}

	/*==========**==========*
	 Hooks for subclasses
	 *==========**==========*/
	protected void onPlaybackPaused() {
	}

	/**
	 * Called after a loaded track is stopped, not when stop runs with no player.
	 */
	protected void onPlaybackStopped() {
	}

	/**
	 * Called before the playlist advances.
	 */
	protected void onPlaybackCompleted() {
	}

	/** Every second while playing: the track's uri and its position in ms. */
	protected void onProgressUpdate(String id, long progressMS) {
	}

	/** The player of the last track has been released. */
	protected void onPlaybackReset() {
	}

	/** The now-playing text has changed. */
	protected void onStatusChanged(String status) {
	}

	/*==========**==========*
	 State and broadcasts
	 *==========**==========*/
	void setPlaybackState(PlaybackState state) {
		// Copied into the playlist as well, so a page holding the same list object can read the
		// state.
		playbackState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcaster.sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcaster.sendBroadcast(intent);
		// The subclass hook gets the same text as the broadcast.
		onStatusChanged(text);
	}

	private void sendError(String message) {
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter has to list that category
	 * to match.
	 */
	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** The current track's title, or its uri when it has none; "" without a track. */
	String getTrackName() {
		if (currentItem == null) {
			return "";
		}
		// Example: a track with an empty title shows its uri instead.
		return (currentItem.title != null) && (currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
	}

	/*==========**==========*
	 Notification
	 *==========**==========*/
	void setNotificationText(String text) {
		notificationText = text;
		updateNotification();
	}

	/** In the foreground while preparing or playing; a paused track's notification may be dismissed. */
	private void updateNotification() {
		// A stopped service posts nothing, so late calls cannot bring back the notification that
		// stop removed.
		if (playbackState == PlaybackState.Stopped) {
			return;
		}
		Notification notification = buildNotification();
		if (playbackState == PlaybackState.Paused) {
			// Leaving the foreground with false keeps the notification, which notify then replaces
			// with the paused version that the user can dismiss.
			stopForeground(false);
			NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created once, at low importance, with the first notification.
			if ((manager != null) && (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null)) {
				manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
						getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
			}
		}
		// Preparing counts as playing here.
		boolean playing = playbackState != PlaybackState.Paused;
		// While playing, the icon is play and the middle action pauses; while paused, the icon is
		// pause, the middle action plays, and the title is the track name.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(playing ? notificationText : getTrackName())
				.setOngoing(playing)
				.setOnlyAlertOnce(true)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_notification_previous), actionIntent(getPreviousAction()))
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						getString(playing ? R.string.audio_notification_pause : R.string.audio_notification_play),
						actionIntent(playing ? getPauseAction() : getPlayAction()))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_next), actionIntent(getNextAction()))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop), actionIntent(getStopAction()));
		if ((playlist != null) && (playlist.ownerClass != null)) {
			// Opens the page that owns the list.
			Intent open = new Intent().setClassName(this, playlist.ownerClass);
			// The extra fromNotification is set to true; SINGLE_TOP delivers the intent to a page
			// already on top instead of stacking a new one.
			open.putExtra("fromNotification", true);
			open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, immutableFlag()));
		}
		return builder.build();
	}

	private PendingIntent actionIntent(String action) {
		// The action's hashCode is the request code, so each control gets its own PendingIntent,
		// and getClass targets the running subclass.
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()), immutableFlag());
	}

	private static int immutableFlag() {
		// FLAG_IMMUTABLE exists from API 23; older versions get no flags.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}

	/*==========**==========*
	 What the pages read and set
	 *==========**==========*/
	public Playlist getPlaylist() {
		return playlist;
	}

	/** The service plays from this very object, so the page sees its index changes. */
	public void setPlaylist(Playlist playlist) {
		// Stores the reference without copying it and does not clear a PLAY waiting for another
		// list.
		this.playlist = playlist;
	}

	public void setRestorePosition(boolean restorePosition) {
		this.restorePosition = restorePosition;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** The track plays from the network. */
	public boolean isStreaming() {
		// False once the player is released, even though streaming keeps its last value.
		return streaming && (player != null);
	}

	/** A prepared track is playing or paused. */
	public boolean isTrackLoaded() {
		return (player != null) && ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Paused));
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** ms; -1 when unknown. */
	public int getDuration() {
		// Preparing counts as not loaded, so duration and position are -1 until onPrepared.
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	/** ms; -1 when unknown. */
	public int getCurrentPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		// Both checks must pass; otherwise there is no seek and no broadcast.
		if (isTrackLoaded() && player.supports(PlayerControl.Capability.SEEK_TO)) {
			player.seekTo(ms);
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			broadcaster.sendBroadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Also kept in the field for when there is no list; setPlaylist does not copy it into a
		// new list.
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL while there is no list.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/*==========**==========*
	 Audio focus
	 *==========**==========*/
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	AudioAttributes createAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	@TargetApi(Build.VERSION_CODES.O)
	AudioFocusRequest createFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(createAudioAttributes())
				.setOnAudioFocusChangeListener(focusListener)
				.build();
	}

	void requestAudioFocus() {
		if (focusState == FocusState.FOCUSED) {
			return;
		}
		// API 26 and later ask with an AudioFocusRequest; older versions pass the stream type with
		// this helper as listener.
		boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusListener.requestFocus(createFocusRequest())
				: focusListener.requestFocus(AudioManager.STREAM_MUSIC);
		// A denied request leaves UNFOCUSED, so the next play asks again, and playback goes on
		// either way.
		if (granted) {
			focusState = FocusState.FOCUSED;
		}
	}

	void abandonAudioFocus() {
		if (focusState != FocusState.FOCUSED) {
			return;
		}
		boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusListener.abandonFocus(createFocusRequest())
				: focusListener.abandonFocus();
		// A failed abandon leaves FOCUSED, so a later abandon tries again.
		if (abandoned) {
			focusState = FocusState.UNFOCUSED;
		}
	}

	/**
	 * Requests and gives up audio focus for the service and follows its changes: a lasting loss
	 * pauses and gives focus up, a passing loss pauses until focus comes back.
	 */
	class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
		/**
		 * Set on a passing loss only if the track was playing, so a regained focus does not
		 * restart a track the user had paused.
		 */
		private boolean resumeOnGain;

		private AudioManager getAudioManager() {
			return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		@TargetApi(Build.VERSION_CODES.O)
		boolean requestFocus(AudioFocusRequest request) {
			return getAudioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType) {
			return getAudioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@TargetApi(Build.VERSION_CODES.O)
		boolean abandonFocus(AudioFocusRequest request) {
			return getAudioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return getAudioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS:
					resumeOnGain = false;
					pausePlayback(true);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					// Ducking is handled as a pause, not by lowering the volume.
					resumeOnGain = isPlaying();
					pausePlayback(false);
					break;
				case AudioManager.AUDIOFOCUS_GAIN:
					// Resumes only if the track is still paused, so a stop or play in between
					// takes precedence.
					if (resumeOnGain && isPaused()) {
						resume();
					}
					resumeOnGain = false;
					break;
				default:
					break;
			}
		}
	}
}
