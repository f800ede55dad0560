/*
 * Runs SetRingtoneService against an in-memory media store provider and records its local
 * broadcasts. setUp registers the provider under MediaStore.AUTHORITY and a receiver for
 * RINGTONE_SET and ERROR. setSound passes the service its extras and drives it on the test thread.
 * Each test then checks the media row, the bytes copied into the provider's folder and the default
 * sound that RingtoneManager reports.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Setting a track as ringtone or alarm sound, as the audio pages start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** The device's media store, reduced to what the service and RingtoneManager use. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Rows keyed by the id that insert hands out; update, delete and getType find a row by the
		 * id at the end of its URI.
		 */
		final Map<Long, ContentValues> rows = new HashMap<>();
		/**
		 * Holds one file per media row, named after the row's id, so tests can read back what the
		 * service wrote.
		 */
		final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media");

		@Override
		public boolean onCreate() {
			return dir.mkdirs();
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids start at 1 and follow the row count: the first insert gets 1 and returns the
			// given URI with "/1" appended.
			long id = rows.size() + 1;
			// Copies the values so later changes by the caller do not reach the stored row.
			rows.put(id, new ContentValues(values));
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			rows.get(ContentUris.parseId(uri)).putAll(values);
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
		}

		@Override
		public String getType(Uri uri) {
			ContentValues row = rows.get(ContentUris.parseId(uri));
			return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// MODE_CREATE is added to whatever mode is asked for, so the first write to a new
			// row's URI creates its file.
			return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()),
					ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Returning null means a query never finds anything.
			return null;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private MediaStoreProvider media;
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		// Media URIs resolved through the content resolver reach this provider instead of the
		// platform's.
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// The pages' SetRingtoneReceiver listens so.
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Actions are kept in arrival order so a test can compare the whole sequence.
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** Starts the service with the intent Audio421000.setSystemSound sends. */
	private void setSound(AudioItem track, String folder, int type) {
		// The extra keys must match the names under which the service reads the track, the folder
		// and the sound type.
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev704511.app851866.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra("com.mivorio.dev704511.app851866.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.mivorio.dev704511.app851866.SetRingtoneService.RINGTONE_TYPE", type);
		SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
		// Calling onHandleIntent directly runs the work on the test thread, so it is finished when
		// this returns.
		service.onHandleIntent(intent);
		// Delivers the broadcasts the service posted to the main looper, so broadcasts is complete
		// afterwards.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void trackBecomesTheDefaultRingtone() throws Exception {
		File sound = new File(context.getFilesDir(), "bell.ogg");
		// Compared at the end to show that the file content reached the media store, not just a
		// row.
		byte[] bytes = {'O', 'g', 'g', 'S', 1, 2, 3};
		Files.write(sound.toPath(), bytes);

		setSound(new AudioItem(sound.getPath(), "Bell", "", AudioItem.TrackType.AUDIO), "sounds", RingtoneManager.TYPE_RINGTONE);

		assertEquals(List.of(SetRingtoneService.RINGTONE_SET), broadcasts);
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		ContentValues row = media.rows.get(ContentUris.parseId(ringtone));
		assertEquals("Bell", row.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals("Ringtones", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// IS_PENDING back at 0 shows the row was released once the copy finished.
		assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		// The ringtone URI's last segment is the row id, which also names the provider file the
		// service wrote.
		assertArrayEquals(bytes, Files.readAllBytes(new File(media.dir, ringtone.getLastPathSegment()).toPath()));
	}

	@Test
	public void downloadedTrackBecomesTheAlarmAndMissingOneIsAnError() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/wake.ogg", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[]{9, 8, 7, 6});
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/wake.ogg";
			// The service fetches the http URL itself, with no folder given; the server only has
			// to live until setSound returns.
			setSound(new AudioItem(url, "Wake", "", AudioItem.TrackType.AUDIO), null, RingtoneManager.TYPE_ALARM);
		} finally {
			server.stop(0);
		}
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		ContentValues row = media.rows.get(ContentUris.parseId(alarm));
		assertEquals("Alarms", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertArrayEquals(new byte[]{9, 8, 7, 6}, Files.readAllBytes(new File(media.dir, alarm.getLastPathSegment()).toPath()));

		// An asset that is not there: nothing is registered and the ringtone stays unset.
		setSound(new AudioItem("missing.ogg", "Gone", "", AudioItem.TrackType.AUDIO), "sounds", RingtoneManager.TYPE_RINGTONE);
		// The earlier RINGTONE_SET stays first, and the failed call adds only ERROR.
		assertEquals(List.of(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR), broadcasts);
		// Only the alarm row remains, so the failure leaves no row behind.
		assertEquals(1, media.rows.size());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
