package com.mivorio.dev540217.app734194;

/**
 * When InterstitialHelperBase runs the caller's action: before the ad shows, right after it
 * shows, when it is dismissed, or when it is dismissed or fails.
 */
public final class InterstitialState {
	public static final int RUN_BEFORE_SHOW = 0;
	public static final int RUN_AFTER_SHOW = 1;
	public static final int RUN_ON_DISMISS = 2;
	public static final int RUN_ON_DISMISS_OR_FAILURE = 3;

	private InterstitialState() {
	}
}
