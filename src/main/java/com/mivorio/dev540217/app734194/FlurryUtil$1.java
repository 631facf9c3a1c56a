package com.mivorio.dev540217.app734194;

import com.flurry.android.b;

/**
 * The analytics session listener that MivorioApplication hands to Flurry: it logs the app
 * launch.
 */
final class FlurryUtil$1 implements b {
	@Override
	public final void a() {
		new AppLaunchListener().a();
	}
}
