/*
 * Drives AudioService under Robolectric the way the audio pages do. setUp gives every file a fake
 * 3000 ms duration, registers one local receiver that records each state, text, position, track
 * and error broadcast, and binds the service with a START intent. Each test sends commands through
 * onStartCommand and advances the main looper's clock, so the service's timed position updates and
 * track completions run. It then checks the recorded broadcasts, the service's getters and the
 * Playlist object it shares with the service. tearDown destroys the service, so every test starts
 * with a fresh one.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix shared by every action, extra and broadcast name used here; broadcasts are matched as
	 * P plus a suffix.
	 */
	private static final String P = "com.mivorio.dev704511.app851866.";
	/**
	 * Only paths: setUp registers media info for each, so preparing them succeeds without real
	 * files.
	 */
	private static final String[] FILES = {"/music/a.mp3", "/music/b.mp3", "/music/c.mp3"};

	private Application app;
	/**
	 * Every recorded broadcast in arrival order; states() and last() read it, and a new test
	 * instance starts it empty.
	 */
	private final List<Intent> received = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		for (String file : FILES) {
			// MediaInfo(3000, 0) means a 3000 ms duration and no preparation delay, so a prepare
			// completes on the next looper idle.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(P + "broadcast.POSITION_CHANGED");
		filter.addAction(P + "broadcast.TRACK_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		// An intent matches only if each of its categories is in the filter, so listing DEFAULT
		// lets broadcasts that carry it through as well as those without.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Bound the way the pages bind it.
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		// Sent with player type 0, the same value send() adds to track requests.
		bind.putExtra(P + "extra.PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// The binder from onBind is unwrapped through its serviceRef to reach the instance a bound
		// page would talk to.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
	}

	@After
	public void tearDown() {
		// Runs the service's onDestroy after each test, ending the instance setUp created.
		controller.destroy();
	}

	private Playlist pagePlaylist() {
		// The four arrays are files, titles, descriptions and types, read back below through
		// TestArrays.ID to ID + 3 in that order.
		Context context = TestArrays.with(app, FILES, new String[]{"Track A", "Track B", "Track C"},
				new String[]{"", "", ""}, new String[]{"audio", "audio", "audio"});
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		// The first test expects the folder "Audio421000", the part of this name before the slash.
		builder.name = "Audio421000/playlist_test";
		Playlist.PlaylistBuilder filled = builder.fromResources(context, TestArrays.ID, TestArrays.ID + 1, TestArrays.ID + 2, TestArrays.ID + 3);
		filled.ownerClass = "com.mivorio.dev704511.app851866.Audio421000";
		return filled.build();
	}

	/**
	 * Delivers one command straight to onStartCommand, then idles the main looper so work the
	 * service posts, such as preparing and broadcasts, has run before the test checks. A negative
	 * trackIndex adds no extras, which is how pause, stop and resume are sent; with an index, play
	 * starts that track.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, service.getClass());
		if (trackIndex >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
			intent.putExtra(P + "extra.PLAYER_TYPE", 0);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects the STATE extra of each STATE_CHANGED broadcast in order, for example "[Preparing,
	 * Playing]" after one play.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : received) {
			if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
				states.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		return states;
	}

	/**
	 * Scans from the end so the newest broadcast with this action wins; returns null when none
	 * arrived, so a caller that reads an extra from it fails with a NullPointerException.
	 */
	private Intent last(String action) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if ((P + action).equals(received.get(i).getAction())) {
				return received.get(i);
			}
		}
		return null;
	}

	@Test
	public void playsThePageListWithItsNotificationAndResumesWhereItPaused() {
		Playlist playlist = pagePlaylist();
		assertEquals("Audio421000", playlist.folder);
		service.setPlaylist(playlist);

		// Track 0 has no preparation delay, so after the idle in send() the service has passed
		// through Preparing to Playing.
		send(service.getPlayAction(), 0);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("[Preparing, Playing]", states().toString());
		assertEquals("Track A", last("broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertNotNull(last("broadcast.TRACK_CHANGED"));
		assertTrue(service.isTrackLoaded());
		assertEquals(3000, service.getDuration());
		// The service also writes its state into the Playlist object it was given.
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Track A", notification.extras.getString(Notification.EXTRA_TITLE));
		// The foreground notification is expected to carry four action buttons.
		assertEquals(4, notification.actions.length);

		// Advancing the clock 1000 ms lets the periodic position update fire; the last
		// POSITION_CHANGED then reports 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1000, last("broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

		// Index -1 sends neither the track index nor the player type, so play below resumes
		// instead of starting a track.
		send(service.getPauseAction(), -1);
		// Play without a new track resumes where it paused.
		send(service.getPlayAction(), -1);
		assertTrue(service.isPlaying());
		// The clock did not move after the pause, so the position is still the 1000 ms it had when
		// paused.
		assertEquals(1000, service.getCurrentPosition());

		send(service.getStopAction(), -1);
		// Stop is expected to take the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void anEndedTrackMovesOnByTheRepeatMode() {
		Playlist playlist = pagePlaylist();
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		// 3100 ms passes the 3000 ms length of track 1, so it completes; with ONE_TRACK the index
		// stays 1 and playback goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, the next completion advances from index 1 to 2 and updates the
		// now-playing text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("Track C", service.getNowPlayingText());
		// After the last track, playback stops unless all tracks repeat.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertTrue(service.isStopped());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() {
		Playlist playlist = pagePlaylist();
		assertEquals(0, playlist.getCurrentIndex());
		// On a freshly built list, previous() at index 0 returns false and does not wrap.
		assertFalse(playlist.previous());
		playlist.setCurrentIndex(2);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK, a manual next from the last index returns false.
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps 2 to 0, and previous() wraps 0 back to 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		// Shuffled, the current track comes first and every track plays once per round.
		Playlist other = pagePlaylist();
		// Two lists built from the same arrays report the same order until one of them is
		// shuffled.
		assertTrue(playlist.hasSameOrder(other));
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// Shuffled while the current index is 2, so track 2 heads the new order.
		playlist.shuffle();
		List<Integer> played = new ArrayList<>();
		played.add(playlist.getCurrentIndex());
		// Completed advances run until next() returns false at the end of the round under repeat
		// OFF; with three tracks that collects three indexes, 2 first.
		while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(2, (int) played.get(0));
		assertEquals(3, played.size());
		assertTrue(played.contains(0) && played.contains(1));
		assertFalse(playlist.hasSameOrder(other));
	}

	@Test
	public void playForAnotherListWaitsForItsManagerToLoadIt() throws Exception {
		service.setPlaylist(pagePlaylist());
		// LOAD intent aimed at Audio421029_PlaylistManager, wrapped below in a PendingIntent that
		// the service fires when it needs that list.
		Intent load = new Intent(P + "Audio421029.PlaylistManager.action.LOAD").setClassName(app, P + "Audio421029_PlaylistManager");
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		play.putExtra(P + "extra.PLAYLIST_ID", "Audio421029/list");
		play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio421029.PlaylistManager.");
		play.putExtra(P + "extra.TITLE", "Track B");
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// The requested PLAYLIST_ID differs from the current list's name, so the service does not
		// play yet: it fires the load intent, which Robolectric records as the next started
		// service, and stays stopped.
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = "Audio421029/list";
		builder.addTracks(FILES, new String[]{"A", "B", "C"}, new String[3], new String[3]);
		Playlist loaded = builder.build();
		// The static callback announces a finished list; the service is waiting on this id, so it
		// adopts the list and plays the waiting index 1, titled "B".
		AudioService.onPlaylistLoaded(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loaded, service.getPlaylist());
		assertTrue(service.isPlaying());
		assertEquals("B", service.getNowPlayingText());

		// When the manager cannot load the list, the waiting track is dropped with an error.
		play.putExtra(P + "extra.PLAYLIST_ID", "Audio421019/list");
		service.onStartCommand(play, 0, 2);
		Intent notLoaded = new Intent(P + "Audio421029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent under the prefix given in PLAYLIST_MANAGER_PREFIX; the service drops the waiting
		// request and broadcasts an error naming its TITLE.
		LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to load the playlist of Track B", last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		builder = new Playlist.PlaylistBuilder("Audio421019/list", "Audio421019/list");
		// A late load of the dropped list is ignored: the current list stays the one adopted
		// earlier.
		AudioService.onPlaylistLoaded(builder.build());
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loaded, service.getPlaylist());
	}

	@Test
	public void aCachedTrackPlaysFromItsFileAtTheSavedPosition() throws Exception {
		NetworkState.init(app);
		String url = "http://songs.example/song.mp3";
		// The cached entry gets a local filename and a saved progress of 1500 ms; getLocalPath
		// turns the filename into the path of the file created next.
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setCached(url, true);
		cache.setLocalFilename(url, "song.mp3");
		cache.setProgress(url, 1500);
		java.io.File file = new java.io.File(cache.getLocalPath(url));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// The empty file gets the same fake 3000 ms duration, so the player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Registered under the name the cache code looks up; the finally block registers null so
		// no later test sees this map.
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		try {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
			builder.name = "Audio421029/cached";
			service.setPlaylist(builder.addTracks(new String[]{url}, new String[]{"Song"}, new String[1], new String[1]).build());
			send(service.getPlayAction(), 0);
			assertTrue(service.isPlaying());
			// Played from the local file rather than streamed, starting at the saved 1500 ms.
			assertFalse(service.isStreaming());
			assertEquals(1500, service.getCurrentPosition());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			// After 1000 ms more of playback, the service has written 1500 + 1000 = 2500 back into
			// the cache item's progress.
			assertEquals(2500, cache.getItem(url).progress);
		} finally {
			AudioCacheService.registerCacheMap("audio_cache.dat", null);
		}
	}
}
