// STAND-IN (README, "Stand-ins"): the app's ad service is not part of this project. This class
// shows no ad: it hides the container a page gives for its banner.
package com.mivorio.dev704511.app851866;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {

	/** Would load or refresh the banner in the container (which may be null); shows none. */
	public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
		if (container != null)
			container.setVisibility(View.GONE);
	}

	/** Would drop the loaded ads, so that the next loadAd fetches new ones; there are none. */
	public static void reset() {
	}
}
