/*
 * Runs each request on the IntentService worker thread, one at a time: onHandleIntent reads the
 * item, folder and kind from the extras, saveSound copies the sound into the media store through
 * openSound and copy, and the returned entry becomes the default for that kind. Success is judged
 * by reading the default back. Because requests never overlap, saveSound can reuse one fixed cache
 * file for downloads. Both result broadcasts go through LocalBroadcastManager, so only receivers
 * in this process get them.
 */
package com.mivorio.dev704511.app851866;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset of the
 * playlist's folder, a file, or a download) to the shared storage of its kind, registers it with
 * the media store and sets it. Then broadcasts RINGTONE_SET, or ERROR, with the request's extras.
 */
public class SetRingtoneService extends IntentService {

	public static final String AUDIO_ITEM = "com.mivorio.dev704511.app851866.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.mivorio.dev704511.app851866.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.mivorio.dev704511.app851866.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.mivorio.dev704511.app851866.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.mivorio.dev704511.app851866.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		final String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A request without a kind is treated as a ringtone.
		final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		// An item with no uri gets no copy and ends in ERROR.
		if (item != null && item.uri != null && item.uri.length() > 0) {
			// A failed download or copy (IOException) and a refused settings write
			// (SecurityException) both leave set false, so the reply is ERROR.
			try {
				final Uri uri = saveSound(item, folder, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				// The setting is left alone when the media store does not know the sound.
				set = uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
			} catch (IOException | SecurityException ex) {
				ex.printStackTrace();
			}
		}
		final Intent result = new Intent(set ? RINGTONE_SET : ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The reply carries all of the request's extras, item and kind included, so a receiver can
		// tell which request it answers.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Returns the media store entry of the copy. */
	private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
		// A download is named by URLUtil's guess from the URL; a file or asset is named by its
		// last path segment, e.g. "tones/bell.ogg" gives "bell.ogg".
		final String fileName = item.isUrl() ? URLUtil.guessFileName(item.uri, null, null) : new File(item.uri).getName();
		// Any kind other than notification or alarm, including the default, goes to the ringtones
		// directory.
		final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		final ContentValues values = new ContentValues();
		// An empty or missing title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
		// For the three known kinds exactly one of these flags is true; for any other kind all
		// three are false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		final ContentResolver resolver = getContentResolver();
		// A fixed name in the cache directory, deleted in the finally block whether or not a
		// download took place.
		final File download = new File(getCacheDir(), "ringtone.download");
		// The sound is opened first, so a missing one leaves nothing behind.
		try (InputStream in = openSound(item, folder, download)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file, in the folder of the kind.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// IS_PENDING 1 keeps the new entry hidden from other apps until the copy is
				// complete.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					throw new IOException("The media store refused " + fileName);
				try (OutputStream out = resolver.openOutputStream(uri)) {
					copy(in, out);
				} catch (IOException ex) {
					// A failed copy removes the half-made entry before the error is passed on.
					resolver.delete(uri, null, null);
					throw ex;
				}
				// Cleared so that the update touches only IS_PENDING, which publishes the finished
				// file.
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(uri, values, null, null);
				return uri;
			}
			final File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
			// mkdirs returns false when the directory already exists; if the directory truly
			// cannot be made, the FileOutputStream below throws.
			file.getParentFile().mkdirs();
			// An existing file of the same name is overwritten.
			try (OutputStream out = new FileOutputStream(file)) {
				copy(in, out);
			}
			// An earlier copy of the same file is registered anew.
			final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			final Uri uri = resolver.insert(contentUri, values);
			if (uri == null)
				throw new IOException("The media store refused " + file);
			return uri;
		} finally {
			// try-with-resources closes the input stream before this runs, so the download is no
			// longer open when it is deleted.
			download.delete();
		}
	}

	/** An asset is named relative to the playlist's folder; a URL is downloaded first. */
	private InputStream openSound(AudioItem item, String folder, File download) throws IOException {
		if (item.isUrl()) {
			HttpDownloader.download(item.uri, download, null, null, null);
			return new FileInputStream(download);
		}
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		// Anything that is neither a URL nor an asset is a file path.
		return new FileInputStream(item.uri);
	}

	private static String getMimeType(String fileName) {
		// Example: "bell.OGG" gives "ogg"; a name with no dot (lastIndexOf is -1) uses the whole
		// name as the extension.
		final String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		// An unknown extension is sent as MP3.
		return mimeType != null ? mimeType : "audio/mpeg";
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
	}
}
