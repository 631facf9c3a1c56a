/*
 * Stand-in for Glide's DecodeFormat: the bitmap format Glide prefers when it decodes images.
 * PREFER_RGB_565 is Glide's default.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
	PREFER_ARGB_8888,
	PREFER_RGB_565
}
