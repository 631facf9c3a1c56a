/*
 * Plain JUnit test of InterstitialHelperBase's timing rules. Helper reports a loaded, ready ad,
 * makes tryShow succeed or fail as constructed, and records how often the action had run when
 * tryShow was called. One test walks each InterstitialState value through show and the failure and
 * dismissal callbacks.
 */
package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class InterstitialHelperBaseTest {

	/** An ad whose show succeeds or fails as told, counting the caller's action runs. */
	private static final class Helper extends InterstitialHelperBase {
		final int state;
		final boolean shows;
		int runs;
		/**
		 * Stays -1 until tryShow is called.
		 */
		int runsAtShow = -1;

		Helper(int state, boolean shows) {
			this.state = state;
			this.shows = shows;
		}

		boolean show() {
			return showInterstitial(null, () -> runs++);
		}

		@Override
		protected int getInterstitialState() {
			return state;
		}

		@Override
		protected void loadAd() {
		}

		@Override
		protected boolean isAdLoaded() {
			return true;
		}

		@Override
		protected boolean isReadyToShow(Activity activity) {
			return true;
		}

		@Override
		protected boolean tryShow(Activity activity) {
			runsAtShow = runs;
			return shows;
		}
	}

	@Test
	public void runsTheActionOnceAtTheMomentItsStateSays() {
		// RUN_BEFORE_SHOW runs the action before tryShow, and show returns tryShow's false.
		Helper before = new Helper(InterstitialState.RUN_BEFORE_SHOW, false);
		assertFalse(before.show());
		assertEquals(1, before.runsAtShow);
		assertEquals(1, before.runs);

		// RUN_AFTER_SHOW runs it just after tryShow, and a later dismissal does not run it again.
		Helper after = new Helper(InterstitialState.RUN_AFTER_SHOW, true);
		assertTrue(after.show());
		assertEquals(0, after.runsAtShow);
		assertEquals(1, after.runs);
		after.handleAdDismissed();
		assertEquals(1, after.runs);

		// RUN_ON_DISMISS ignores a failure and runs once on the first of two dismissals.
		Helper onDismiss = new Helper(InterstitialState.RUN_ON_DISMISS, true);
		onDismiss.show();
		onDismiss.handleAdFailed();
		assertEquals(0, onDismiss.runs);
		onDismiss.handleAdDismissed();
		onDismiss.handleAdDismissed();
		assertEquals(1, onDismiss.runs);

		// Here a failure runs the action and the dismissal after it does not.
		Helper onFailure = new Helper(InterstitialState.RUN_ON_DISMISS_OR_FAILURE, true);
		onFailure.show();
		assertEquals(0, onFailure.runs);
		onFailure.handleAdFailed();
		onFailure.handleAdDismissed();
		assertEquals(1, onFailure.runs);

		// When tryShow fails, RUN_ON_DISMISS runs the action at once.
		Helper notShown = new Helper(InterstitialState.RUN_ON_DISMISS, false);
		notShown.show();
		assertEquals(1, notShown.runs);
	}
}
