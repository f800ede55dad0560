/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev704511.app851866;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audio421023 outer;
	
	TrackInfoFailureTask(Audio421023 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
