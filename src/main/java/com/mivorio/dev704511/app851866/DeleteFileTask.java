/*
 * Deletes the file at the first path given to execute on a background thread. The result of
 * File.delete goes to the listener on the main thread; with a null listener the result is dropped.
 */
package com.mivorio.dev704511.app851866;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onComplete(boolean success);
	}

	private final Listener listener;

	public DeleteFileTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; a missing file or a non-empty directory gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null)
			listener.onComplete(success);
	}
}
