/*
 * Stand-in for the app's ad network. No ad service is rebuilt and no ad is fetched: it keeps
 * whether ads were started, and the screens' banner containers stay empty and hidden.
 */
package com.mivorio.dev540217.app734194;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
	private static boolean started;

	private AdManager() {
	}

	public static void init() {
		started = true;
	}

	public static boolean isStarted() {
		return started;
	}

	/** Sets up a screen's banner: with no ad to show, its container is hidden. */
	public static void loadAds(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Called when a screen with a banner comes back. */
	public static void refresh() {
	}

	/** Asks for the next interstitial. */
	public static void loadNext() {
	}
}
