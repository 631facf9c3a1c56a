package com.mivorio.dev540217.app734194;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes image loading prefer the ARGB_8888 decode format.
 */
public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 glideBuilder) {
		glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
