/*
 * Runnable for a failed track info lookup: it drops dialog 3 and shows a long toast, using the
 * activity given at construction as context.
 */
package com.mivorio.dev704511.app851866;

import android.widget.Toast;

final class Audio421029_TrackInfoFailureTask implements Runnable {
	final Audio421029 audio;

	Audio421029_TrackInfoFailureTask(Audio421029 that) {
		audio = that;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed before the message shows.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
