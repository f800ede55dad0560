/*
 * Drives Audio421000 as a user would. It opens the page from HomeActivity's list with AudioService
 * and AudioCacheService bound through Host. A local HttpServer serves a stream status page at
 * /7.html and an episode file, and their URLs are written into rows 3 and 4 once the page is open.
 * The static helpers lay the RecyclerView out at a fixed size so view holders exist, long-click a
 * row to open its context menu, tap entries by title and read dialog fields. Results are checked
 * on dialogs, toasts, the settings activity the page starts, a fake media provider and cache
 * files.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio421000's track menu, opened from the home page: track info, ringtone and the
 * download cache. The radio and the podcast of the page are served here by a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPage421000Test {
	static final Application app = RuntimeEnvironment.getApplication();
	private static final byte[] EPISODE = new byte[4000];

	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cacheService;
	private final List<ActivityController<?>> pages = new ArrayList<>();
	private HttpServer server;
	/**
	 * Volatile because server threads read it while the test thread replaces it. The assertions
	 * read 12 and 9 as the listener figures, 128 as the bitrate and the last field as the current
	 * title.
	 */
	private volatile String statusPage = "<html><body>12,1,30,100,9,128,Evening news</body></html>";
	/**
	 * Counts status lookups, to prove a stream with a bad status page is not asked again.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		audio = Host.bindAudioService(app);
		cacheService = Host.bindCacheService(app);
		// AsyncTasks run at once on the calling thread; their results still wait for the main
		// looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Makes code that checks the storage state see external storage as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", ex -> {
			statusRequests.incrementAndGet();
			// The status body is sent as ISO-8859-1 bytes with an exact length.
			byte[] page = statusPage.getBytes("ISO-8859-1");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		server.createContext("/episode.ogg", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/ogg");
			ex.sendResponseHeaders(200, EPISODE.length);
			ex.getResponseBody().write(EPISODE);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// A page a test already destroyed is skipped, since it cannot be destroyed twice.
		for (ActivityController<?> page : pages)
			if (!page.get().isDestroyed())
				page.pause().stop().destroy();
		audio.destroy();
		cacheService.destroy();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Opens the page from its entry on the home page, and runs the services it starts. */
	static <T extends Activity> T open(Class<T> type, List<ActivityController<?>> pages, AudioService service) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.home_list);
		// The list position is found from the page's class name in home_page_classes, so the test
		// does not depend on list order.
		shadowOf(list).performItemClick(Arrays.asList(home.getResources().getStringArray(R.array.home_page_classes)).indexOf(type.getName()));
		// The page is built from the intent that the home click actually started.
		ActivityController<T> page = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
		pages.add(page);
		Host.runServices(app, service);
		return page.get();
	}

	static View row(Activity page, int position) {
		RecyclerView recycler = page.findViewById(R.id.recycler);
		// Without a measure and layout pass the RecyclerView binds no view holders. A 480 × 2000
		// px pass binds every row that fits, and a row past that would make
		// findViewHolderForAdapterPosition return null.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The entries of the row's context menu. */
	static List<String> entries(Activity page, int position) {
		assertTrue(row(page, position).performLongClick());
		// The long click opens the row's context menu as an AlertDialog, whose list items are
		// MenuItems.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
		return titles;
	}

	/** Chooses an entry of the row's context menu, as the user taps it. */
	static void choose(Activity page, int position, int entry) {
		// An entry that is not offered gives index -1 and fails with that entry's text as the
		// message.
		int index = entries(page, position).indexOf(app.getString(entry));
		assertTrue(app.getString(entry), index >= 0);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
		// Runs what the tap posted to the main looper before the test checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Returns null for a field the dialog hides, so tests can assert that a field is absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private Audio421000 open() {
		Audio421000 page = open(Audio421000.class, pages, audio.get());
		// The page's radio and podcast are here.
		PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter();
		// Only the episode is served at its own path; track info for the /live stream is fetched
		// from /7.html on the same host and port, as statusRequests shows.
		list.getItem(3).uri = url("/episode.ogg");
		list.getItem(4).uri = url("/live");
		return page;
	}

	private String cacheText(Activity page, int position) {
		TextView state = row(page, position).findViewById(R.id.cache_state);
		return state.getVisibility() == View.VISIBLE ? state.getText().toString() : null;
	}

	@Test
	public void trackInfoShowsTheStatusOfAStreamAndTheTagsOfASound() {
		Audio421000 sounds = open();
		choose(sounds, 4, R.string.audio_context_menu_track_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The dialog's text is joined with the platform line separator.
		String nl = System.lineSeparator();
		assertEquals("Example Radio" + nl + nl + "Evening news", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online) + nl
				+ app.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(text(info, R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));
		assertEquals(null, text(info, R.id.artist_text));

		// Robolectric prepares a dialog only when it makes it; a device prepares it each time.
		sounds.removeDialog(2);
		choose(sounds, 0, R.string.audio_context_menu_track_info);
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Bell", text(info, R.id.title_text));
		assertEquals("Mivorio", text(info, R.id.artist_text));
		assertEquals("Sound Library", text(info, R.id.album_text));
		assertEquals("2019", text(info, R.id.year_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
		assertEquals("A door bell, rung once.", text(info, R.id.description_text));
	}

	@Test
	public void aBadStatusPageShowsTheToastAndTheNextLookupSkipsTheStream() {
		Audio421000 sounds = open();
		// A status page without the comma-separated fields makes the lookup fail.
		statusPage = "<html><body>Server busy</body></html>";
		choose(sounds, 4, R.string.audio_context_menu_track_info);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The failed stream's URL is remembered, and the next lookup compares against it.
		assertEquals(url("/live"), sounds.lastBadHtml);

		// The stream's server is not asked again: the dialog shows what the list knows.
		choose(sounds, 4, R.string.audio_context_menu_track_info);
		assertEquals(1, statusRequests.get());
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Example Radio", text(info, R.id.title_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
	}

	@Test
	public void aSoundSetAsRingtoneBecomesTheDefaultRingtone() {
		// Inserts made while setting the ringtone go to this fake provider's rows, registered
		// under the MediaStore authority.
		SetRingtoneServiceTest.MediaStoreProvider media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED makes Settings.System.canWrite report false, so the page must ask before it
		// writes settings.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio421000 sounds = open();
		choose(sounds, 0, R.string.audio_context_menu_ringtone);
		// First the page asks to change system settings, on the system's screen.
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(sounds).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Grants the permission, then hands back the result as if the user returned from the
		// settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(sounds).receiveResult(settings, Activity.RESULT_OK, null);
		// Then for the storage.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(sounds).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A grant result of 0 is PERMISSION_GRANTED.
		sounds.onRequestPermissionsResult(shadowOf(sounds).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		Host.runServices(app, audio.get());

		// The default ringtone URI ends in the id of the row that the fake provider stored.
		long id = ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals("Bell", media.rows.get(id).getAsString(MediaStore.MediaColumns.TITLE));
	}

	@Test
	public void downloadAndDeleteFromTheMenuReachTheCacheAndTheRowFollows() throws Exception {
		Audio421000 sounds = open();
		AudioCacheService cache = cacheService.get();
		String uri = url("/episode.ogg");
		// Before the download the menu offers Download but not Delete.
		List<String> menu = entries(sounds, 3);
		assertTrue(menu.contains(app.getString(R.string.cache_menu_download)));
		assertFalse(menu.contains(app.getString(R.string.cache_menu_delete)));
		// Sounds of the app and live streams are not downloaded.
		assertFalse(entries(sounds, 0).contains(app.getString(R.string.cache_menu_download)));
		assertFalse(entries(sounds, 4).contains(app.getString(R.string.cache_menu_download)));

		choose(sounds, 3, R.string.cache_menu_download);
		// The row shows the queued state at once, before any service has run.
		assertEquals(app.getString(R.string.cache_state_queued), cacheText(sounds, 3));
		Host.runServices(app, audio.get());
		assertTrue(cache.getItem(uri).cached);
		assertEquals(app.getString(R.string.cache_state_cached), cacheText(sounds, 3));
		File file = new File(cache.getCachedPath(uri));
		assertEquals(EPISODE.length, file.length());
		menu = entries(sounds, 3);
		assertTrue(menu.contains(app.getString(R.string.cache_menu_play)));
		assertFalse(menu.contains(app.getString(R.string.cache_menu_download)));

		choose(sounds, 3, R.string.cache_menu_delete);
		// With AsyncTasks run inline, the file is gone and the row's state is hidden right after
		// the tap.
		assertFalse(file.exists());
		assertEquals(null, cacheText(sounds, 3));
	}
}
