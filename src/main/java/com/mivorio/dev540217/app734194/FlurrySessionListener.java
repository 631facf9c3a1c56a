package com.mivorio.dev540217.app734194;

import com.flurry.android.FlurryAgentListener;

/**
 * The analytics session listener that MivorioApplication hands to Flurry: it logs the app
 * launch.
 */
final class FlurrySessionListener implements FlurryAgentListener {
	@Override
	public final void onSessionStarted() {
		new AppLaunchListener().onSessionStarted();
	}
}
