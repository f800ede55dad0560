/*
 * Robolectric tests of Audio421029's row context menu with AudioService and AudioCacheService
 * bound and a loopback HTTP server standing in for the remote hosts. setUp starts the server with
 * two handlers, binds both services, builds the page, runs the services once and only then points
 * rows 2 and 3 at the server. The status handler counts its hits and serves whatever statusPage
 * holds at that moment. The clip handler sends half the clip, counts down requested, may block on
 * hold, then sends the rest, so a download can be caught midway. The tests go through choose() for
 * menu picks and confirm() for yes/no dialogs, use run() to let the services process what the page
 * queued, and use idle() to deliver results on the main looper.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio421029's track menu with the audio and cache services bound: track info through the page's
 * own callback classes, a sound set as ringtone, and the cache entries. A local server
 * stands in for the hosts of the live stream and of the news clip.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPage421029Test {
	/**
	 * Eight bytes served by /today.ogg, written as two halves of four so the gap between them can
	 * be held open.
	 */
	private static final byte[] CLIP = { 'O', 'g', 'g', 'S', 0, 0, 2, 0 };

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts fetches of the status page; the stream test expects 2 after three track-info picks,
	 * showing the third pick made no request.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * Volatile because the server thread reads it while a test swaps it; the 12 and 9 listeners
	 * and the "Morning show" title that the first stream dialog expects come from this line.
	 */
	private volatile String statusPage = "<html><body>12,1,40,500,9,128,Morning show</body></html>";
	/**
	 * Reaches zero once the clip handler has flushed its first half, which tells the cancel test
	 * the download has started.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Null except in the cancel test; when set, the clip handler waits on it for up to 10 seconds
	 * before sending the second half.
	 */
	private volatile CountDownLatch hold;
	private HttpServer server;
	private String base;
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<Audio421029> controller;
	private Audio421029 page;

	@Before
	public void setUp() throws Exception {
		// Lookups, syncs and deletes run at once; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every prepared data source reports 125000 ms, so anything the page or service plays has
		// a known length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
		// The cached files are on the external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", ex -> {
			statusRequests.incrementAndGet();
			byte[] body = statusPage.getBytes(StandardCharsets.ISO_8859_1);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.createContext("/today.ogg", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/ogg");
			// The declared length is the full eight bytes while only four go out first, so the
			// client keeps reading and the download stays in progress.
			ex.sendResponseHeaders(200, CLIP.length);
			ex.getResponseBody().write(CLIP, 0, 4);
			ex.getResponseBody().flush();
			requested.countDown();
			try {
				if (hold != null)
					hold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			// Reached once hold is released, its wait times out, or hold is null.
			ex.getResponseBody().write(CLIP, 4, CLIP.length - 4);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		audio = Host.bindAudioService(app);
		cache = Host.bindCacheService(app);
		// Both services are bound before the activity is built and set up.
		controller = Robolectric.buildActivity(Audio421029.class).setup();
		page = controller.get();
		// Lets the services finish what the page queued on start before any row is read or
		// changed.
		run();
		// Rows 2 and 3 ("Today's news" and "Example Stream") are repointed after the page has
		// listed them, so their clip and stream requests go to the local server.
		adapter().getItem(2).uri = base + "/today.ogg";
		adapter().getItem(3).uri = base + "/radio";
	}

	@After
	public void tearDown() {
		// The page is ended before the services it is bound to are destroyed.
		controller.pause().stop().destroy();
		cache.destroy();
		audio.destroy();
		server.stop(0);
	}

	private void run() {
		Host.runServices(app, audio.get());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String string(int id) {
		return app.getString(id);
	}

	/**
	 * Measures and lays out at a fixed 480x2000 on every call so that view holders exist for the
	 * rows the tests look up by position.
	 */
	private RecyclerView list() {
		RecyclerView recycler = page.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	private PlaylistAdapter adapter() {
		return (PlaylistAdapter) list().getAdapter();
	}

	private View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	/** The row's cache state as it shows it, null when it shows none. */
	private String cacheState(int position) {
		TextView state = row(position).findViewById(R.id.cache_state);
		// Both GONE and INVISIBLE count as showing no state and give null.
		return state.getVisibility() == View.VISIBLE ? state.getText().toString() : null;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Long-presses the row and picks the entry of its context menu with this title (0: none).
	 * Returns the titles of the entries after the alarm sound one: the cache entries.
	 */
	private List<String> choose(int position, int title) {
		// performLongClick returns true only when a listener took the press, which is how the page
		// opens its menu.
		assertTrue(row(position).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> titles = new ArrayList<>();
		// The menu dialog's list adapter holds the MenuItems themselves, so their titles can be
		// read directly.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
		if (title != 0)
			shadowOf(menu.getListView()).performItemClick(titles.indexOf(string(title)));
		// Dismissing and idling lets the picked entry's work and its posted results run before the
		// caller checks them.
		menu.dismiss();
		idle();
		// Only the entries after the alarm-sound entry are returned; when that entry is the last
		// one, as for the asset row, the list is empty.
		return titles.subList(titles.indexOf(string(R.string.audio_context_menu_alarm_sound)) + 1, titles.size());
	}

	private List<String> strings(int... ids) {
		List<String> strings = new ArrayList<>();
		for (int id : ids)
			strings.add(string(id));
		return strings;
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() {
		// Row 0 is the bundled asset "Hello", whose tags are read from the file itself.
		choose(0, R.string.audio_context_menu_track_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Hello", text(info, R.id.title_text));
		assertEquals("Mivorio Radio", text(info, R.id.artist_text));
		assertEquals("Clips", text(info, R.id.album_text));
		assertEquals("2021", text(info, R.id.year_text));
		// An asset has no stream status, so the status text view is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A short welcome.", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatusAndABadStatusPageIsNotAskedAgain() throws Exception {
		// Row 3 now points at base + "/radio", so track info fetches the status page and sees its
		// default body.
		choose(3, R.string.audio_context_menu_track_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Example Stream\n\nMorning show", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(string(R.string.metadata_status_online) + "\n" + app.getString(R.string.metadata_current_listeners, 12, 9)));
		info.dismiss();

		// A page without a status line: the lookup failed, and the stream is not asked again.
		String stream = adapter().getItem(3).uri;
		// A body with no comma-separated status line makes the lookup fail.
		statusPage = "<html><body>It works!</body></html>";
		ShadowToast.reset();
		choose(3, R.string.audio_context_menu_track_info);
		assertEquals(string(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The page keeps the failing stream's uri in lastBadHtml, and the next pick checks against
		// it.
		assertEquals(stream, page.lastBadHtml);
		// (Robolectric prepares a dialog only when it creates it.)
		info.dismiss();
		// With managed dialog 2 removed, the next showDialog creates it again and so prepares it
		// with the failed lookup's result.
		page.removeDialog(2);
		choose(3, R.string.audio_context_menu_track_info);
		// Still 2: the third pick matched lastBadHtml and made no request, and its dialog falls
		// back to the row's own title and description.
		assertEquals(2, statusRequests.get());
		info = ShadowDialog.getLatestDialog();
		assertEquals("Example Stream", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A live internet radio stream.", text(info, R.id.description_text));
	}

	/** Confirms the latest dialog; returns its message. */
	private String confirm() {
		// The page's questions are support-library AlertDialogs, unlike the framework AlertDialog
		// that carries the context menu.
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The message is read after the click; the dismissed dialog still holds its views.
		return ((TextView) ask.findViewById(android.R.id.message)).getText().toString();
	}

	private void writeSettings(int mode) {
		// Sets the WRITE_SETTINGS app op for this app's uid and package, which is what the page
		// checks before changing system settings.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void aSoundSetAsRingtoneBecomesTheDefaultRingtone() {
		// The provider registered at the MediaStore authority keeps inserted rows in its rows map,
		// keyed by id.
		SetRingtoneServiceTest.MediaStoreProvider media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
		// With a rationale due, the page explains the storage permission in a dialog before it
		// asks for it.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// Settings access starts out denied, so the page has to send the user to the settings
		// screen first.
		writeSettings(AppOpsManager.MODE_ERRORED);
		choose(0, R.string.audio_context_menu_ringtone);

		// The page asks for the grant to change system settings and opens its screen.
		assertEquals(string(R.string.write_settings_permission_request), confirm());
		ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// Granted before the result comes back, so the page's check on return succeeds and it
		// moves on to storage.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);
		idle();

		// Then it tells why it needs the storage permission and asks for it.
		assertEquals(string(R.string.file_save_permission_request), confirm());
		ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 0 is PERMISSION_GRANTED; the permission is granted in the shadow beforehand so that
		// later checks agree with this result.
		page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0 });
		// Runs the services so the ringtone work the page queued completes.
		run();

		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// The id at the end of the default ringtone uri looks up the inserted row, whose title
		// must be the asset's.
		assertEquals("Hello", media.rows.get(ContentUris.parseId(ringtone)).getAsString(MediaStore.MediaColumns.TITLE));
	}

	@Test
	public void downloadAndPlayThenDeleteFromTheMenu() {
		// The asset row has no cache entries, while the remote clip row offers three.
		assertEquals(List.of(), choose(0, 0));
		assertEquals(strings(R.string.cache_menu_download_and_play, R.string.cache_menu_download, R.string.cache_menu_stream), choose(2, 0));
		choose(2, R.string.cache_menu_download_and_play);
		// The request only waits in the queue until the services run.
		assertEquals(string(R.string.cache_state_queued), cacheState(2));

		run();
		// getCachedPath maps the clip's url to the file the cache service wrote.
		File file = new File(cache.get().getCachedPath(base + "/today.ogg"));
		assertTrue(file.exists());
		assertEquals(string(R.string.cache_state_cached), cacheState(2));
		// The finished download started the clip, from its cached copy.
		assertTrue(audio.get().isPlaying());
		assertFalse(audio.get().isStreaming());
		assertEquals("Today's news", audio.get().getCurrentItem().title);
		// With the clip cached and playing, its entries become playback controls plus delete.
		assertEquals(strings(R.string.cache_menu_pause, R.string.cache_menu_stop, R.string.cache_menu_rewind, R.string.cache_menu_delete), choose(2, 0));

		choose(2, R.string.cache_menu_delete);
		assertFalse(file.exists());
		assertNull(cacheState(2));
	}

	@Test
	public void aRunningDownloadIsCancelledFromTheMenu() throws Exception {
		// Holding the clip handler leaves the download stuck after its first four bytes.
		hold = new CountDownLatch(1);
		choose(2, R.string.cache_menu_download);
		// FileDownloader runs the download on its worker thread, as when the system starts it.
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
		Thread worker = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("IntentService[FileDownloader]"))
				.max(Comparator.comparingLong(Thread::getId)).get();
		// Hands the download intent the page started to the service as start id 1.
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		idle();
		// idle() lets the progress update reach the row before its state is read.
		assertEquals(string(R.string.cache_state_downloading), cacheState(2));
		// While a download runs, cancelling is the only cache entry.
		assertEquals(strings(R.string.cache_menu_cancel_download), choose(2, 0));

		choose(2, R.string.cache_menu_cancel_download);
		// The cancel request is the next started service, delivered as start id 2.
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		idle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getItem(base + "/today.ogg").state);
		assertNull(cacheState(2));
		// After cancelling, the row offers the three download entries again.
		assertEquals(3, choose(2, 0).size());

		// The stopped downloader ends its download.
		downloader.destroy();
		// The downloader is destroyed before hold is released; the worker must then end within 10
		// seconds.
		hold.countDown();
		worker.join(10000);
		assertFalse(worker.isAlive());
	}
}
