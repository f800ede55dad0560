// STAND-IN (README, "Stand-ins"): the settings of the app's ad service, which is not part of this
// project; only the placement the pages name is kept.
package com.mivorio.dev704511.app851866;

public class AdSettings {

	/** Where on a page an ad goes. */
	public enum AdPlacement {
		CONTENT
	}
}
