/*
 * Two static lookups: resolve reads colorPrimary from the context's theme, and getName loads the
 * application label through the package manager.
 */
package com.mivorio.dev704511.app851866;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The colour of the app's theme and the name the app goes by in it.
 */
public class ThemeColors {

	/** The theme's primary colour, or -1 when the theme sets none. */
	public static int resolve(Context context) {
		TypedArray values = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		try {
			// -1 is also opaque white (0xffffffff), so a white primary colour returns the same
			// value as none.
			return values.getColor(0, -1);
		} finally {
			// Recycling in finally returns the TypedArray even when getColor throws.
			values.recycle();
		}
	}

	/**
	 * The name shown for the app in the given theme colour: the app's label, which is the same in
	 * every colour.
	 */
	public static String getName(Context context, int color) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
