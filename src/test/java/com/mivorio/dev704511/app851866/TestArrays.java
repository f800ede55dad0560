/*
 * Wraps a context so tests can supply string arrays where code reads track arrays by resource id.
 */
package com.mivorio.dev704511.app851866;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

/**
 * Test setup: a context whose resources also hold the given string-arrays, under the ids
 * ID, ID + 1, ..., in place of a page's track arrays.
 */
final class TestArrays {
	static final int ID = 0x7f990000;

	private TestArrays() {
	}

	@SuppressWarnings("deprecation")
	static Context with(Context base, final String[]... arrays) {
		Resources resources = base.getResources();
		// Built on the base's assets, metrics and configuration, so every other lookup answers as
		// before.
		final Resources withArrays = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				// With four arrays, ID + 3 gives arrays[3] and ID + 4 falls through to super.
				return (id >= ID) && (id < ID + arrays.length) ? arrays[id - ID] : super.getStringArray(id);
			}
		};
		return new ContextWrapper(base) {
			@Override
			public Resources getResources() {
				return withArrays;
			}
		};
	}
}
