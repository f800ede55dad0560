/*
 * Opens Audio421023 from the home list and checks its toolbar title, rows and playback through
 * AudioService. It then checks track info for an asset row and for a stream row pointed at a local
 * server that answers with a bare "OK". The services are bound in field initializers, so each test
 * instance gets fresh ones. tearDown destroys the page, then the services, then the server if one
 * was started.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio421023, written as Audio421029 is, with its own tracks and its own track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class AudioPage421023Test {
	/**
	 * JUnit makes a new instance for each test, so these initializers bind new services every
	 * time.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceController<AudioService> audio = Host.bindAudioService(app);
	private final ServiceController<AudioCacheService> cache = Host.bindCacheService(app);
	private ActivityController<Audio421023> controller;
	private HttpServer server;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		cache.destroy();
		audio.destroy();
		if (server != null)
			server.stop(0);
	}

	private RecyclerView list() {
		RecyclerView recycler = controller.get().findViewById(R.id.recycler);
		// Measures and lays out at 480 × 2000 px so the rows are bound; all four tracks fit.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	private View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void trackInfo(int position) {
		assertTrue(row(position).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Track info must be the first menu entry; index 0 is tapped on that basis.
		assertEquals(app.getString(R.string.audio_context_menu_track_info), ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle());
		shadowOf(menu.getListView()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fromTheHomeItListsItsTracksPlaysOneAndShowsTrackInfo() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every media source is reported as 4000 ms long with no preparation delay, so playback
		// can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView pages = home.findViewById(R.id.home_list);
		int entry = Arrays.asList(home.getResources().getStringArray(R.array.home_page_classes)).indexOf(Audio421023.class.getName());
		assertEquals("Morning Sounds", pages.getAdapter().getItem(entry));
		shadowOf(pages).performItemClick(entry);
		controller = Robolectric.buildActivity(Audio421023.class, shadowOf(home).getNextStartedActivity()).setup();
		Audio421023 page = controller.get();
		Host.runServices(app, audio.get());
		assertEquals("Morning Sounds", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
		List<String> titles = new ArrayList<>();
		// Children are read in layout order, which matches adapter order here because every row
		// fits.
		for (int i = 0; i < list().getChildCount(); i++)
			titles.add(text(list().getChildAt(i), R.id.title));
		assertEquals(Arrays.asList("Welcome", "Birdsong", "Weather report", "Morning Radio"), titles);
		assertEquals("Birds at dawn.", text(row(1), R.id.description));

		row(1).performClick();
		Host.runServices(app, audio.get());
		assertTrue(audio.get().isPlaying());
		assertEquals("Birdsong", text(page.getWindow().getDecorView(), R.id.track_title));
		// The playlist's folder is the page's class name.
		assertEquals("Audio421023", audio.get().getPlaylist().folder);

		// An asset's tags, through TrackInfoLoadCallback.
		trackInfo(0);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Welcome", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Mivorio Mornings", text(info.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("2022", text(info.getWindow().getDecorView(), R.id.year_text));

		// A stream whose server answers with no status line: TrackInfoDownloadCallback keeps its
		// URL, TrackInfoFailureTask tells the lookup failed.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", ex -> {
			// The body is 200 with just "OK" and no status fields, so the lookup fails.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("OK".getBytes());
			ex.close();
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/morning";
		((PlaylistAdapter) list().getAdapter()).getItem(3).uri = stream;
		trackInfo(3);
		assertEquals(stream, page.lastBadHtml);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
