/*
 * Checks Playlist along three paths: a built playlist saved to app storage by PlaylistFile and
 * loaded back with its state, a missing or truncated file that must not give a playlist, and
 * PlaylistBuilder expanding M3U and PLS list entries into their tracks. The lists are fetched from
 * a local HttpServer or read from a file. Tracks come in as four parallel arrays (URIs, titles,
 * descriptions, types), passed directly or read through TestArrays resource ids.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aSavedPlaylistLoadsBackFromItsJsonFile() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = "Audio421029/playlist_test";
		builder.ownerClass = "com.mivorio.dev704511.app851866.Audio421029";
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.author = "Author";
		builder.album = "Album";
		builder.addTracks(new String[]{"a.mp3", "http://radio.example/live", "/music/c.mp3"}, new String[]{"A", "Live", "C"},
				new String[]{"first", "", "third"}, new String[]{"audio", "STREAM", ""});
		Playlist saved = builder.build();
		// Advancing once and editing item 0 after build() gives the file state the builder did not
		// produce; the asserts below expect the current index and the artist to come back
		// unchanged.
		saved.next(Playlist.AdvanceReason.MANUAL);
		saved.getItem(0).artist = "Artist";
		saved.playerState = AudioService.PlaybackState.Paused;

		long before = System.currentTimeMillis();
		new Playlist.PlaylistFile(saved).save(app, "test_playlist.json");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "test_playlist.json");
		assertEquals(Playlist.PlaylistFile.PlaylistFileMode.DONE, file.mode);
		assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
		Playlist loaded = file.getPlaylist(app);

		assertTrue(loaded.isSamePlaylist(saved));
		// The folder is the part of the name before the slash: "Audio421029/playlist_test" gives
		// "Audio421029".
		assertEquals("Audio421029", loaded.folder);
		assertEquals(saved.ownerClass, loaded.ownerClass);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
		assertEquals("Author", loaded.author);
		assertEquals("Album", loaded.album);
		assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
		// With SHUFFLE on, this checks that the saved play order is restored, not only the items.
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals(3, loaded.getCount());
		assertTrue(AudioItem.isSame(saved.getItem(1), loaded.getItem(1)));
		assertEquals("Artist", loaded.getItem(0).artist);
		assertEquals("third", loaded.getItem(2).description);
	}

	@Test
	public void aMissingOrBrokenFileDoesNotLoad() throws Exception {
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		try {
			file.load(app, "no_such_playlist.json");
			fail();
		} catch (FileNotFoundException expected) {
			// A failed load leaves no playlist, so getPlaylist returns null.
			assertNull(file.getPlaylist(app));
		}
		try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			// An unclosed JSON array, so the file is found but parsing fails; the same
			// PlaylistFile is reused and must then report isFailed.
			out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
		}
		try {
			file.load(app, "broken.json");
			fail();
		} catch (IOException expected) {
			assertTrue(file.isFailed());
		}
	}

	@Test
	public void playlistFilesExpandIntoTheirTracks() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// EXTINF titles the entry after it and the blank line is skipped; "songs/one.mp3" resolves
		// against the list's folder and "/media/b.mp3" against the server root, as asserted below.
		serve(server, "/lists/mix.m3u", "#EXTM3U\n#EXTINF:123,First song\nsongs/one.mp3\n\nhttp://cdn.example/two.mp3\n/media/b.mp3\n");
		// The PLS entries are out of order on purpose: File1 must still come first, and File2,
		// having no Title2, takes the entry's own title "Radio".
		serve(server, "/radio.pls", "[playlist]\nNumberOfEntries=2\nFile2=http://radio.example/b\nTitle1=Radio A\nFile1=http://radio.example/a\n");
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		java.io.File local = new java.io.File(app.getFilesDir(), "local.m3u");
		try (OutputStream out = new FileOutputStream(local)) {
			out.write("x.mp3\n/abs/y.mp3\n".getBytes(StandardCharsets.UTF_8));
		}
		try {
			Context context = TestArrays.with(app,
					new String[]{"intro.mp3", base + "/lists/mix.m3u", base + "/radio.pls", local.getPath()},
					new String[]{"Intro", "Mix", "Radio", "Local"}, new String[]{"", "from the mix", "", ""},
					new String[]{"audio", "audio", "stream", "audio"});
			// The types array id comes first, then the URI array id; the lists among the URIs make
			// this true.
			assertTrue(Playlist.hasExpandableTracks(context, TestArrays.ID + 3, TestArrays.ID));
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio421000/list", "Audio421000/list");
			assertTrue(builder.isPending());
			Playlist playlist = builder.addTracks(context.getResources().getStringArray(TestArrays.ID),
					context.getResources().getStringArray(TestArrays.ID + 1), context.getResources().getStringArray(TestArrays.ID + 2),
					context.getResources().getStringArray(TestArrays.ID + 3)).build();
			assertFalse(builder.isPending() || builder.isRunning());

			// 1 intro + 3 from mix.m3u + 2 from radio.pls + 2 from local.m3u = 8 tracks.
			assertEquals(8, playlist.getCount());
			assertEquals("intro.mp3", playlist.getUri(0));
			assertEquals(base + "/lists/songs/one.mp3", playlist.getUri(1));
			assertEquals("First song", playlist.getItem(1).title);
			assertEquals("from the mix", playlist.getItem(1).description);
			assertEquals("http://cdn.example/two.mp3", playlist.getUri(2));
			// An entry without an EXTINF line takes the title of the list entry it came from, as
			// item 1 takes its description.
			assertEquals("Mix", playlist.getItem(2).title);
			assertEquals(base + "/media/b.mp3", playlist.getUri(3));
			assertEquals("http://radio.example/a", playlist.getUri(4));
			assertEquals("Radio A", playlist.getItem(4).title);
			assertEquals("Radio", playlist.getItem(5).title);
			assertTrue(playlist.getItem(5).trackType.isLiveStream());
			// A relative line in a local list resolves against the list file's folder, while
			// "/abs/y.mp3" is kept as is.
			assertEquals(local.getParent() + "/x.mp3", playlist.getUri(6));
			assertEquals("/abs/y.mp3", playlist.getUri(7));

			// A list that cannot be fetched fails the whole build.
			Playlist.PlaylistBuilder failing = new Playlist.PlaylistBuilder("id", "name");
			failing.addTracks(new String[]{base + "/missing.pls"}, new String[]{"x"}, new String[]{""}, new String[]{""});
			// The 404 for "/missing.pls" makes build() return null instead of a partial playlist.
			assertNull(failing.build());
		} finally {
			server.stop(0);
		}
		Context plain = TestArrays.with(app, new String[]{"a.mp3", "http://host/b.mp3"}, new String[]{"audio", "stream"});
		// Only two arrays here, so ID + 1 holds the types; neither URI is a list, so nothing
		// expands.
		assertFalse(Playlist.hasExpandableTracks(plain, TestArrays.ID + 1, TestArrays.ID));
		Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder(app);
		// Cancelling before any tracks are added is enough for build() to return null.
		cancelled.cancel();
		assertNull(cancelled.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{""}, new String[]{""}).build());
	}

	/**
	 * Each path answers every request with status 200, the exact byte length and the fixed UTF-8
	 * body.
	 */
	private static void serve(HttpServer server, String path, final String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}
}
