/*
 * Stand-in for Glide's GlideBuilder (named f_2 in the app's build): holds the options Glide is
 * created with; here only the decode format, which starts at Glide's default.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
	public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
