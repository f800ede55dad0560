/*
 * Runnable for a failed track-info lookup: it removes the owner's dialog 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev704511.app851866;

import android.widget.Toast;

final class Audio420985_TrackInfoFailureTask
		implements Runnable {
	final Audio420985 owner;
	
	Audio420985_TrackInfoFailureTask(Audio420985 audio420985) {
		owner = audio420985;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
