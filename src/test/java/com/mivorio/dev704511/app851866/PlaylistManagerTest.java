/*
 * Tests the five page playlist managers, IntentServices named after each page, as they load,
 * expand, save and cancel. A test writes a list file with PlaylistFile or seeds a manager's static
 * current playlist, and registers a receiver on that manager's action prefix. It then calls
 * onHandleIntent directly and compares broadcasts() with the manager's getCurrentPlaylist and
 * getStatus. Tests that loop over every page reach the managers by reflection, through a class
 * name built from the page name.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every manager takes its extras under this one prefix, while each broadcasts its actions
	 * under its own prefix.
	 */
	private static final String EXTRA = "com.mivorio.dev704511.app851866.PlaylistManager.extra.";
	/**
	 * Each name is also the prefix of its manager class, its list id and its track array
	 * resources.
	 */
	private static final String[] PAGES = {"Audio420985", "Audio421000", "Audio421019", "Audio421023", "Audio421029"};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();

	private void listen(String prefix) {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + action);
		}
		// An intent matches only if the filter lists each of its categories, so DEFAULT admits
		// broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** The actions received, without the manager's prefix, and the last one's STATUS. */
	private String broadcasts() {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder text = new StringBuilder();
		for (Intent intent : received) {
			// Adding 10 skips "broadcast.", so an action ending in "broadcast.PLAYLIST_LOADED"
			// contributes "PLAYLIST_LOADED".
			text.append(intent.getAction().substring(intent.getAction().indexOf("broadcast.") + 10)).append(' ');
		}
		// Fails with an exception if nothing was received; a missing STATUS prints as "null",
		// giving results such as "PLAYLIST_LOADED null".
		Intent last = received.get(received.size() - 1);
		return text + String.valueOf(last.getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * Writes a two-track list with the given name into the app's files under filename, then
	 * returns the filename for the load intent.
	 */
	private String save(String name, String filename) throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = name;
		Playlist playlist = builder.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"}, new String[2], new String[2]).build();
		new Playlist.PlaylistFile(playlist).save(app, filename);
		return filename;
	}

	/**
	 * Expects exactly one LOADED broadcast without a STATUS, whose PLAYLIST_ID and current list id
	 * both equal the saved name, and status FRESH for a file saved moments ago.
	 */
	private void assertLoaded(String id, Playlist current, PlaylistStatus status) {
		assertEquals("PLAYLIST_LOADED null", broadcasts());
		assertEquals(id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(id, current.id);
		assertEquals(2, current.getCount());
		assertEquals(PlaylistStatus.FRESH, status);
	}

	@Test
	public void audio420985LoadsItsSavedPlaylist() throws Exception {
		String file = save("Audio420985/list", "Audio420985_playlist.json");
		listen(Audio420985_PlaylistManager.getActionPrefix());
		Robolectric.buildIntentService(Audio420985_PlaylistManager.class).create().get()
				.onHandleIntent(Audio420985_PlaylistManager.createLoadIntent(app, file));
		assertLoaded("Audio420985/list", Audio420985_PlaylistManager.getCurrentPlaylist(), Audio420985_PlaylistManager.getStatus(app));
	}

	@Test
	public void audio421000LoadsItsSavedPlaylist() throws Exception {
		String file = save("Audio421000/list", "Audio421000_playlist.json");
		listen(Audio421000_PlaylistManager.getActionPrefix());
		Robolectric.buildIntentService(Audio421000_PlaylistManager.class).create().get()
				.onHandleIntent(Audio421000_PlaylistManager.createLoadIntent(app, file));
		assertLoaded("Audio421000/list", Audio421000_PlaylistManager.getCurrentPlaylist(), Audio421000_PlaylistManager.getStatus(app));
	}

	@Test
	public void audio421019LoadsItsSavedPlaylist() throws Exception {
		String file = save("Audio421019/list", "Audio421019_playlist.json");
		listen(Audio421019_PlaylistManager.getActionPrefix());
		Robolectric.buildIntentService(Audio421019_PlaylistManager.class).create().get()
				.onHandleIntent(Audio421019_PlaylistManager.createLoadIntent(app, file));
		assertLoaded("Audio421019/list", Audio421019_PlaylistManager.getCurrentPlaylist(), Audio421019_PlaylistManager.getStatus(app));
	}

	@Test
	public void audio421023LoadsItsSavedPlaylist() throws Exception {
		String file = save("Audio421023/list", "Audio421023_playlist.json");
		listen(Audio421023_PlaylistManager.getActionPrefix());
		Robolectric.buildIntentService(Audio421023_PlaylistManager.class).create().get()
				.onHandleIntent(Audio421023_PlaylistManager.createLoadIntent(app, file));
		assertLoaded("Audio421023/list", Audio421023_PlaylistManager.getCurrentPlaylist(), Audio421023_PlaylistManager.getStatus(app));
	}

	@Test
	public void audio421029LoadsItsSavedPlaylist() throws Exception {
		String file = save("Audio421029/list", "Audio421029_playlist.json");
		listen(Audio421029_PlaylistManager.getActionPrefix());
		Robolectric.buildIntentService(Audio421029_PlaylistManager.class).create().get()
				.onHandleIntent(Audio421029_PlaylistManager.createLoadIntent(app, file));
		assertLoaded("Audio421029/list", Audio421029_PlaylistManager.getCurrentPlaylist(), Audio421029_PlaylistManager.getStatus(app));
	}

	@Test
	public void aMissingFileIsNotFound() {
		// Expected to report UNKNOWN before this test has run any load.
		assertEquals(PlaylistStatus.UNKNOWN, Audio421019_PlaylistManager.getStatus(app));
		listen(Audio421019_PlaylistManager.getActionPrefix());
		Robolectric.buildIntentService(Audio421019_PlaylistManager.class).create().get()
				.onHandleIntent(Audio421019_PlaylistManager.createLoadIntent(app, "Audio421019_playlist.json"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", broadcasts());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio421019_PlaylistManager.getStatus(app));
	}

	@Test
	public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
		File file = app.getFileStreamPath(save("Audio421023/list", "Audio421023_playlist.json"));
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// 25 hours back, 25 × 60 × 60 × 1000 = 90,000,000 ms before now.
		long dayAndHourAgo = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
		// Rewrites only the saved timestamp field, keeping the rest of the saved list.
		Files.write(file.toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + dayAndHourAgo).getBytes(StandardCharsets.UTF_8));
		listen(Audio421023_PlaylistManager.getActionPrefix());
		// Without MAX_AGE_MILLISECS a saved list may be a day old.
		Intent load = new Intent(Audio421023_PlaylistManager.getActionPrefix() + "action.LOAD").putExtra(EXTRA + "FILENAME", file.getName());
		Robolectric.buildIntentService(Audio421023_PlaylistManager.class).create().get().onHandleIntent(load);
		assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts());
		assertEquals(PlaylistStatus.STALE, Audio421023_PlaylistManager.getStatus(app));
	}

	@Test
	public void expandingBuildsTheListFromThePageArraysAndSavesIt() throws Exception {
		// The page seeds the manager with a list that has only its name, modes, owner and metadata.
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
		seed.name = "Audio421000/playlist_851866_704511_421000";
		seed.author = "The Band";
		seed.ownerClass = Audio421000.class.getName();
		Playlist template = seed.build();
		// The seed has a name, author and owner but no tracks; expansion is expected to keep all
		// three and add the tracks.
		Audio421000_PlaylistManager.setCurrentPlaylist(template);
		Context withArrays = TestArrays.with(app, new String[]{"one.mp3", "http://host/two.mp3"}, new String[]{"One", "Two"},
				new String[]{"", ""}, new String[]{"audio", "stream"});
		Audio421000_PlaylistManager manager = new Audio421000_PlaylistManager();
		// Gives the manager the TestArrays context, so the resource ids below resolve to the two
		// test tracks; onCreate and onDestroy wrap the call as the system would.
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, manager, "attachBaseContext",
				ReflectionHelpers.ClassParameter.from(Context.class, withArrays));
		manager.onCreate();
		listen(Audio421000_PlaylistManager.getActionPrefix());
		Intent expand = new Intent(Audio421000_PlaylistManager.getActionPrefix() + "action.EXPAND");
		expand.putExtra(EXTRA + "FILES_RES_ID", TestArrays.ID);
		expand.putExtra(EXTRA + "TITLES_RES_ID", TestArrays.ID + 1);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", TestArrays.ID + 2);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TestArrays.ID + 3);
		expand.putExtra(EXTRA + "FILENAME", "Audio421000_playlist.json");
		// Saving after expanding adds a PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED and
		// leaves the status SAVED.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		manager.onHandleIntent(expand);
		manager.onDestroy();

		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED null", broadcasts());
		// The expanded and the saved list keep the seed's id rather than taking a new one.
		assertEquals(template.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED, Audio421000_PlaylistManager.getStatus(app));
		Playlist expanded = Audio421000_PlaylistManager.getCurrentPlaylist();
		assertEquals("The Band", expanded.author);
		assertEquals(Audio421000.class.getName(), expanded.ownerClass);
		assertEquals("Audio421000", expanded.folder);
		assertEquals(2, expanded.getCount());
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "Audio421000_playlist.json");
		Playlist saved = file.getPlaylist(app);
		assertEquals(template.id, saved.id);
		// The track typed stream keeps its full URI as given.
		assertEquals("http://host/two.mp3", saved.getUri(1));
	}

	private static Class<? extends IntentService> manager(String page) throws Exception {
		// Builds the manager's class name from the page, for example Audio421000 gives this
		// package plus ".Audio421000_PlaylistManager".
		return Class.forName(PlaylistManagerTest.class.getPackage().getName() + "." + page + "_PlaylistManager").asSubclass(IntentService.class);
	}

	/** Seeds the page's manager with the list the page starts with, as its refresh does. */
	private Playlist seed(String page) throws Exception {
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
		seed.name = page + "/list";
		Playlist template = seed.build();
		// Called by reflection because the manager class is known only at run time.
		ReflectionHelpers.callStaticMethod(manager(page), "setCurrentPlaylist", ClassParameter.from(Playlist.class, template));
		return template;
	}

	/** The page's EXPAND request with its own track arrays. */
	private Intent expand(String page) {
		Intent expand = new Intent("com.mivorio.dev704511.app851866." + page + ".PlaylistManager.action.EXPAND");
		String[][] arrays = {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}};
		for (String[] array : arrays) {
			// Looks up arrays named after the page, such as page + "_track_files"; getIdentifier
			// returns 0 when no such array exists.
			int id = app.getResources().getIdentifier(page + "_track_" + array[1], "array", app.getPackageName());
			expand.putExtra(EXTRA + array[0] + "_RES_ID", id);
		}
		return expand;
	}

	@Test
	public void eachManagerHandsItsExpandedListToAStoppedService() throws Exception {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		for (String page : PAGES) {
			Playlist template = seed(page);
			// The service holds the seed as its current list and stays stopped, since nothing is
			// played.
			service.setPlaylist(template);
			Robolectric.buildIntentService(manager(page), expand(page)).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			Playlist expanded = ReflectionHelpers.callStaticMethod(manager(page), "getCurrentPlaylist");
			// Expansion must produce a new object, and the service must then hold that object
			// instead of the seed; the page name labels a failure.
			assertNotSame(page, template, expanded);
			assertSame(page, expanded, service.getPlaylist());
		}
	}

	@Test
	public void anExpandAfterACancelEndsCancelledWithOneError() throws Exception {
		for (String page : PAGES) {
			received.clear();
			listen("com.mivorio.dev704511.app851866." + page + ".PlaylistManager.");
			seed(page);
			IntentService manager = Robolectric.buildIntentService(manager(page)).create().get();
			// The cancel arrives through onStartCommand before the expand is handled, so the
			// expand below finds it pending.
			manager.onStartCommand(new Intent("com.mivorio.dev704511.app851866." + page + ".PlaylistManager.action.CANCEL"), 0, 1);
			// Called by reflection because the manager is typed only as IntentService here.
			ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, expand(page)));
			// The expand must end with one ERROR carrying CANCELLED_EXPANDING, with no EXPANDED
			// broadcast before it.
			assertEquals(page, "ERROR CANCELLED_EXPANDING", broadcasts());
		}
	}

	@Test
	public void savingWithoutAPlaylistFails() {
		// With no current playlist there is nothing to write, so the save must end with
		// ERROR_SAVING.
		Audio421029_PlaylistManager.setCurrentPlaylist(null);
		listen(Audio421029_PlaylistManager.getActionPrefix());
		Intent save = new Intent(Audio421029_PlaylistManager.getActionPrefix() + "action.SAVE").putExtra(EXTRA + "FILENAME", "Audio421029_playlist.json");
		Robolectric.buildIntentService(Audio421029_PlaylistManager.class).create().get().onHandleIntent(save);
		assertEquals("ERROR ERROR_SAVING", broadcasts());
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio421029_PlaylistManager.getStatus(app));
	}

	@Test
	public void cancelEndsAQueuedLoad() throws Exception {
		String file = save("Audio420985/list", "Audio420985_playlist.json");
		// Cleared first, so the null check below shows that the cancelled load kept nothing.
		Audio420985_PlaylistManager.setCurrentPlaylist(null);
		listen(Audio420985_PlaylistManager.getActionPrefix());
		Audio420985_PlaylistManager manager = Robolectric.buildIntentService(Audio420985_PlaylistManager.class).create().get();
		// Cancel before the queued load: the load then ends with CANCELLED_LOADING and leaves no
		// current playlist.
		manager.onStartCommand(new Intent(Audio420985_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(Audio420985_PlaylistManager.createLoadIntent(app, file));
		assertEquals("ERROR CANCELLED_LOADING", broadcasts());
		assertNull(Audio420985_PlaylistManager.getCurrentPlaylist());
		assertSame(PlaylistStatus.CANCELLED_LOADING, Audio420985_PlaylistManager.getStatus(app));
	}
}
