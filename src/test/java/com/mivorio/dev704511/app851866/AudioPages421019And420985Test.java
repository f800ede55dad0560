/*
 * Robolectric tests for Audio421019 and Audio420985, reusing the statics of AudioPage421000Test
 * for the application, opening a page from the home list, finding rows, picking menu entries and
 * reading dialog text. check() drives both pages the same way: it compares the listed titles, taps
 * a track, runs the services, checks that the track plays and is shown, then opens track info and
 * compares its title, artist, album and year. open() records each controller in pages so that
 * tearDown can end it before the services are destroyed.
 */
package com.mivorio.dev704511.app851866;

import static com.mivorio.dev704511.app851866.AudioPage421000Test.app;
import static com.mivorio.dev704511.app851866.AudioPage421000Test.choose;
import static com.mivorio.dev704511.app851866.AudioPage421000Test.row;
import static com.mivorio.dev704511.app851866.AudioPage421000Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The pages written as Audio421000 is: each opened from the home page, with its own tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioPages421019And420985Test {
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	private final List<ActivityController<?>> pages = new ArrayList<>();

	@Before
	public void setUp() {
		// Every source reports 2000 ms, which is enough for a track to start playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		audio = Host.bindAudioService(app);
		cache = Host.bindCacheService(app);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Pages are ended first so they unbind before the services are destroyed.
		for (ActivityController<?> page : pages)
			page.pause().stop().destroy();
		audio.destroy();
		cache.destroy();
	}

	/** Lists the page's tracks, plays one and shows its tags through the page's own Audio<page>_TrackInfoLoadCallback. */
	private Activity check(Class<? extends Activity> type, List<String> tracks, int play, String artist, String album, String year) {
		Activity page = AudioPage421000Test.open(type, pages, audio.get());
		List<String> titles = new ArrayList<>();
		// Walks the adapter's item count rather than the laid-out children, so every track is
		// compared.
		for (int i = 0; i < ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++)
			titles.add(((TextView) row(page, i).findViewById(R.id.title)).getText().toString());
		assertEquals(tracks, titles);

		row(page, play).performClick();
		// The tap only queues a request; running the services starts playback and sends the
		// broadcasts the page follows.
		Host.runServices(app, audio.get());
		assertTrue(audio.get().isPlaying());
		assertEquals(tracks.get(play), ((TextView) page.findViewById(R.id.track_title)).getText().toString());

		choose(page, play, R.string.audio_context_menu_track_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// Comparing all four fields as one list makes a single mismatch show every value at once.
		assertEquals(Arrays.asList(tracks.get(play), artist, album, year), Arrays.asList(text(info, R.id.title_text),
				text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
		return page;
	}

	@Test
	public void natureSoundsListsPlaysAndShowsTrackInfo() {
		check(Audio421019.class, Arrays.asList("Rain", "Wind", "Forest at dawn", "Bird Radio"), 1, "Mivorio Nature", "Outdoors", "2023");
	}

	@Test
	public void spokenWordsExpandsItsListWithItsOwnManager() {
		// The .m3u is expanded into its two words by Audio420985_PlaylistManager, which saves the list.
		Activity page = check(Audio420985.class, Arrays.asList("Welcome", "One", "Two", "The first talk", "Talk Radio"), 2, "Mivorio Voices", "Words", "2024");
		assertEquals(PlaylistStatus.SAVED, Audio420985_PlaylistManager.getStatus(page));
		// The manager saves the list in the app's files directory under this name.
		assertTrue(page.getFileStreamPath("Audio420985_playlist.json").exists());
	}
}
