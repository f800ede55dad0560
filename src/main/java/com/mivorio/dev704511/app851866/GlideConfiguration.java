package com.mivorio.dev704511.app851866;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration.
 */
public class GlideConfiguration implements a {

	@Override
	public void a(f_2 builder) {
		// Decode images as ARGB_8888
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
