/*
 * Exposes the generated styleable arrays of three custom views as constants, under the nested
 * StyleableIds class, for the rest of the program.
 */
package com.mivorio.dev704511.app851866;

/**
 * Styleable attribute arrays of the custom views; their attrs sort into the indexes the views read.
 */
public final class AppResources {
	public static final class StyleableIds {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		public static final int[] TintableImageView = R.styleable.TintableImageView;
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
