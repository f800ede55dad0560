/*
 * Robolectric tests for Audio421000 and Audio421029 as a user reaches them, from HomeActivity's
 * list, with AudioService and AudioCacheService bound and playing through shadow media players.
 * start() clicks the home entry whose position matches the page's class name in home_page_classes,
 * builds the page from the intent home started, records it for tearDown and drains the main
 * looper; open() also runs the services so playlist expanding or loading and any queued playback
 * finish. The tests then use rows, control buttons and toolbar items, and check both the service's
 * state and what each page shows. Shuffle and repeat modes go to one shared preferences file that
 * modes() reads, so one page's choice shows up on the next page started.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio pages opened from the home page, with AudioService bound and playing for real:
 * Audio421000 lists a playlist file, so its manager expands, saves and loads its list;
 * Audio421029 builds its list from its arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPagesTest {
	/**
	 * Expected titles in row order; Audio421000's list includes the two chimes expanded from its
	 * .m3u entry.
	 */
	private static final List<String> LIST_421000 = Arrays.asList("Bell", "Low chime", "High chime", "Podcast, episode 1", "Example Radio");
	private static final List<String> LIST_421029 = Arrays.asList("Hello", "Counting", "Today's news", "Example Stream");

	private Application app;
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	/**
	 * The bound AudioService, kept so tests can query its playback state directly.
	 */
	private AudioService service;
	/**
	 * Every page started here, each ended in tearDown.
	 */
	private final List<ActivityController<?>> pages = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every sound lasts 2:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
		audio = Host.bindAudioService(app);
		cache = Host.bindCacheService(app);
		// The pages' cache checks run at once; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = audio.get();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> page : pages) {
			// Pages are ended before the services so they unbind and unregister first.
			close(page);
		}
		cache.destroy();
		audio.destroy();
	}

	/** Ends the page as the system does; it unbinds and unregisters its receivers. */
	private void close(ActivityController<?> page) {
		// A test may already have closed a page, as the refresh test does, so destroyed pages are
		// not run through their lifecycle again.
		if (!page.get().isDestroyed()) {
			page.pause().stop().destroy();
		}
	}

	/** Starts the page as a user does, from its entry on the home page. */
	private <T extends Activity> ActivityController<T> start(Class<T> type) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.home_list);
		// The home list follows the order of home_page_classes, so the class name's index there is
		// the row to click.
		shadowOf(list).performItemClick(Arrays.asList(home.getResources().getStringArray(R.array.home_page_classes)).indexOf(type.getName()));
		// Building from the intent home started gives the page the same extras a real launch
		// would.
		ActivityController<T> page = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
		pages.add(page);
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	private <T extends Activity> ActivityController<T> open(Class<T> type) {
		ActivityController<T> page = start(type);
		run();
		return page;
	}

	private void run() {
		Host.runServices(app, service);
	}

	private void idleFor(long ms) {
		// Advances the paused main looper's clock, running delayed messages such as progress
		// updates and the paused-time blink.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static RecyclerView list(Activity page) {
		RecyclerView recycler = page.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	private static View row(Activity page, int position) {
		return list(page).findViewHolderForAdapterPosition(position).itemView;
	}

	private static List<String> rows(Activity page) {
		RecyclerView recycler = list(page);
		List<String> titles = new ArrayList<>();
		// getChildCount counts only rows that were laid out, which is why list() first lays out at
		// 2000 pixels high.
		for (int i = 0; i < recycler.getChildCount(); i++) {
			titles.add(text(recycler.getChildAt(i), R.id.title));
		}
		return titles;
	}

	private static String text(Activity page, int id) {
		return text(page.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity page, int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Menu menu(Activity page) {
		return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
	}

	private static void select(Activity page, int itemId) {
		// performIdentifierAction runs the item's handler as a tap would, and idling delivers what
		// it posts.
		menu(page).performIdentifierAction(itemId, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int drawable(Activity page, int id) {
		// The shadow records the resource id a drawable was created from, so icons can be compared
		// with R.drawable ids.
		return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private SharedPreferences modes() {
		// Both pages read and write the modes in this one file.
		return app.getSharedPreferences("com.mivorio.dev704511.app851866.AudioActivity", 0);
	}

	@Test
	public void eachPageFromTheHomeListsItsTracksAndTheirState() {
		// Audio421000's manager finds no saved list, expands the arrays (the .m3u into its two
		// chimes) and saves the result.
		Audio421000 sounds = open(Audio421000.class).get();
		assertEquals(LIST_421000, rows(sounds));
		assertEquals("A door bell, rung once.", text(row(sounds, 0), R.id.description));
		assertEquals(PlaylistStatus.SAVED, Audio421000_PlaylistManager.getStatus(sounds));
		assertNotNull(menu(sounds).findItem(R.id.refresh));
		assertEquals(app.getString(R.string.no_track), text(sounds, R.id.track_title));

		Audio421029 clips = open(Audio421029.class).get();
		assertEquals(LIST_421029, rows(clips));
		// Audio421029 builds its list from arrays, so it has no refresh item and its manager
		// status stays UNKNOWN.
		assertNull(menu(clips).findItem(R.id.refresh));
		assertEquals(PlaylistStatus.UNKNOWN, Audio421029_PlaylistManager.getStatus(clips));

		// A long press builds the row's menu, headed by its track.
		assertTrue(row(clips, 1).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Counting", shadowOf(menu).getTitle().toString());
		MenuItem first = (MenuItem) menu.getListView().getAdapter().getItem(0);
		assertEquals(app.getString(R.string.audio_context_menu_track_info), first.getTitle().toString());
		// The track-info entry carries item id 1.
		assertEquals(1, first.getItemId());
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsFollowTheBroadcasts() {
		Audio421029 clips = open(Audio421029.class).get();
		// The seek bar stays disabled until a track is loaded.
		assertFalse(((SeekBar) clips.findViewById(R.id.seekbar)).isEnabled());
		row(clips, 1).performClick();
		run();
		assertTrue(service.isPlaying());
		assertEquals("Counting", service.getCurrentItem().title);
		assertEquals("Counting", text(clips, R.id.track_title));
		// 125000 ms is 125 s, which is 2 minutes 5 seconds, shown as "2:05"; the seek bar's
		// maximum is the same value in milliseconds.
		assertEquals("2:05", text(clips, R.id.time_total));
		SeekBar seekBar = clips.findViewById(R.id.seekbar);
		assertEquals(125000, seekBar.getMax());
		assertTrue(seekBar.isEnabled());
		assertTrue(shown(clips, R.id.pause));
		assertFalse(shown(clips, R.id.play));
		// The playing row shows the play marker, the others none.
		assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(((ImageView) row(clips, 1).findViewById(R.id.playing_indicator)).getDrawable()).getCreatedFromResId());
		// Rows that are not playing hide the marker but keep its space.
		assertEquals(View.INVISIBLE, row(clips, 0).findViewById(R.id.playing_indicator).getVisibility());

		idleFor(3000);
		// Three seconds of looper time must give at least two seconds of progress, which allows
		// for the gap between updates.
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(clips, R.id.time_current));
	}

	@Test
	public void aTrackThatCannotPlayShowsTheServiceError() {
		// The failure is tied to the clip's url, which in this test is still row 2's own remote
		// address.
		ShadowMediaPlayer.addException(DataSource.toDataSource("https://clips.example.org/news/today.ogg"), new IOException("gone"));
		Audio421029 clips = open(Audio421029.class).get();
		row(clips, 2).performClick();
		run();
		assertTrue(service.isStopped());
		// After the failure the service is stopped and the title line shows the error string with
		// the track's title.
		assertEquals(app.getString(R.string.audio_error_playing, "Today's news"), text(clips, R.id.track_title));
		assertTrue(shown(clips, R.id.play));
	}

	@Test
	public void playPauseStopPreviousAndNext() {
		Audio421000 sounds = open(Audio421000.class).get();
		row(sounds, 0).performClick();
		run();
		assertEquals("Bell", text(sounds, R.id.track_title));

		sounds.findViewById(R.id.pause).performClick();
		run();
		assertTrue(service.isPaused());
		assertTrue(shown(sounds, R.id.play));
		assertFalse(shown(sounds, R.id.pause));
		// The paused row's marker switches from the play icon to the pause icon.
		assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(((ImageView) row(sounds, 0).findViewById(R.id.playing_indicator)).getDrawable()).getCreatedFromResId());
		// Paused, the elapsed time blinks.
		idleFor(500);
		boolean visible = shown(sounds, R.id.time_current);
		idleFor(500);
		// Two half-second steps must land on opposite visibilities of the elapsed time.
		assertTrue(visible != shown(sounds, R.id.time_current));

		sounds.findViewById(R.id.play).performClick();
		run();
		assertTrue(service.isPlaying());
		assertTrue(shown(sounds, R.id.time_current));
		assertTrue(shown(sounds, R.id.pause));

		sounds.findViewById(R.id.next).performClick();
		run();
		assertEquals("Low chime", text(sounds, R.id.track_title));
		// Next moves from index 0 to 1 within the page's own list.
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		sounds.findViewById(R.id.prev).performClick();
		run();
		assertEquals("Bell", text(sounds, R.id.track_title));

		select(sounds, R.id.stop);
		run();
		assertTrue(service.isStopped());
		assertEquals(0, ((SeekBar) sounds.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(sounds, R.id.time_current));
		assertTrue(shown(sounds, R.id.play));
		// Stop resets the seek bar, the elapsed time and the title line.
		assertEquals("", text(sounds, R.id.track_title));
	}

	/** A page ignores the service while it plays another page's list, and moves only its own cursor. */
	@Test
	public void anotherPagesPlaybackLeavesThePageAlone() {
		Audio421029 clips = open(Audio421029.class).get();
		row(clips, 0).performClick();
		run();
		Audio421000 sounds = open(Audio421000.class).get();
		// Sounds was opened while clips played, so the service still plays "Hello" and sounds
		// shows no track.
		assertEquals("Hello", service.getCurrentItem().title);
		assertEquals(app.getString(R.string.no_track), text(sounds, R.id.track_title));
		assertFalse(shown(sounds, R.id.pause));

		sounds.findViewById(R.id.next).performClick();
		run();
		// Next on a page whose list is not playing leaves the service's current track alone.
		assertEquals("Hello", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		// Only the page's own current track moved on; it is the bold row.
		assertEquals(Typeface.BOLD, ((TextView) row(sounds, 1).findViewById(R.id.title)).getTypeface().getStyle());
		clips.findViewById(R.id.pause).performClick();
		run();
		assertTrue(service.isPaused());
		// Pausing clips does not make sounds show a track either.
		assertEquals(app.getString(R.string.no_track), text(sounds, R.id.track_title));
		assertTrue(shown(clips, R.id.play));
	}

	@Test
	public void shuffleAndRepeatChangeTheModeAndTheNextStartKeepsIt() {
		Audio421029 clips = open(Audio421029.class).get();
		row(clips, 0).performClick();
		run();
		clips.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Modes are stored as enum names: shuffle stores "SHUFFLE", and turning it off stores
		// "SEQUENTIAL".
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		// The repeat button cycles the mode on each click: the first gives ONE_TRACK, the second
		// ALL_TRACKS and the third OFF, each with its own toast and icon.
		clips.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(clips, R.id.indicator_repeat));
		clips.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		clips.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("OFF", modes().getString("REPEAT_MODE", null));
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

		// The menu items set the same modes.
		select(clips, R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		select(clips, R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

		// Both pages share the modes: the next start shows them.
		Audio421000 sounds = open(Audio421000.class).get();
		// Rebuilding the options menu and idling makes its checked items reflect the saved modes.
		sounds.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu(sounds).findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu(sounds).findItem(R.id.shuffle_mode_off).isChecked());
		assertEquals(R.drawable.ic_repeat_black_24dp, drawable(sounds, R.id.indicator_repeat));
	}

	@Test
	public void refreshExpandsAndSavesAndALaterStartLoadsTheSavedList() throws Exception {
		ActivityController<Audio421000> controller = open(Audio421000.class);
		Audio421000 sounds = controller.get();
		File saved = app.getFileStreamPath("Audio421000_playlist.json");
		// The first open saved the list, so delete succeeds; with the file gone, only the refresh
		// can write it again.
		assertTrue(saved.delete());

		select(sounds, R.id.refresh);
		// The refresh item's action view stays expanded while the expand request is pending, and
		// collapses once the services have run it.
		assertTrue(menu(sounds).findItem(R.id.refresh).isActionViewExpanded());
		// peek leaves the intent queued, so the following run() still delivers it.
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals(Audio421000_PlaylistManager.getActionPrefix() + "action.EXPAND", expand.getAction());
		run();
		assertFalse(menu(sounds).findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio421000_PlaylistManager.getStatus(sounds));
		assertTrue(saved.exists());
		assertEquals(LIST_421000, rows(sounds));
		close(controller);
		// Running the services after closing lets them finish the work the closed page left.
		run();

		// The next start loads the saved file rather than expanding the arrays again.
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Renaming "Bell" in the saved JSON shows that the next start loads the file: an expand
		// would bring back "Bell".
		Files.write(saved.toPath(), json.replace("\"Bell\"", "\"Saved bell\"").getBytes(StandardCharsets.UTF_8));
		Audio421000 again = start(Audio421000.class).get();
		// The first request of a start with a saved file is LOAD rather than EXPAND.
		assertEquals(Audio421000_PlaylistManager.getActionPrefix() + "action.LOAD", shadowOf(app).peekNextStartedService().getAction());
		run();
		assertEquals("Saved bell", rows(again).get(0));
		assertEquals(LIST_421000.size(), rows(again).size());
		assertEquals(PlaylistStatus.SAVED, Audio421000_PlaylistManager.getStatus(again));
	}
}
