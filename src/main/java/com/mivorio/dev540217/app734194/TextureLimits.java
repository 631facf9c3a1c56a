package com.mivorio.dev540217.app734194;

/**
 * The largest bitmap size a hardware-accelerated canvas allows, as MaxTextureSizeLinearLayout
 * records it; 0 until recorded.
 */
public final class TextureLimits {
	public static int maximumWidth;
	public static int maximumHeight;

	private TextureLimits() {
	}
}
