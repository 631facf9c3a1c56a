package com.mivorio.dev540217.app734194;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Runs a caller's action around an interstitial. getInterstitialState picks when: before showing,
 * right after showing, on dismissal, or on dismissal or failure.
 */
public abstract class InterstitialHelperBase {

	static Context appContext;
	boolean enabled = true;
	private Runnable pendingAction;
	static AudioItem currentAudioItem;
	static boolean awaitingAudioItem;
	static boolean isAudioPlaying;
	private static AudioServiceReceiver stateReceiver;

	/**
	 * Returns the current interstitial state, one of the InterstitialState constants.
	 */
	protected abstract int getInterstitialState();

	/**
	 * Requests an ad load.
	 */
	protected abstract void loadAd();

	/**
	 * @return true if an ad has been loaded
	 */
	protected abstract boolean isAdLoaded();

	/**
	 * Check to see if the interstitial is ready to show.
	 *
	 * @param activity Current activity
	 * @return true if the interstitial is ready to show
	 */
	protected abstract boolean isReadyToShow(Activity activity);

	/**
	 * Try to show an interstitial.
	 * @param activity Activity to show the interstitial in
	 * @return false if the interstitial was not shown
	 */
	protected abstract boolean tryShow(Activity activity);

	/**
	 * Set up to monitor audio service playback state. While awaitingAudioItem is set, the item
	 * current when playback pauses is stored in currentAudioItem.
	 */
	static void registerAudioReceiver(Context context) {
		// There is one receiver for the whole process; repeat calls do nothing until it is
		// unregistered.
		if (stateReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			// It takes this app's own broadcasts only.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(stateReceiver, filter);
			}
		}
	}

	/**
	 * Needs a context the receiver was registered with. Otherwise unregisterReceiver throws
	 * IllegalArgumentException, which is logged, and the receiver is dropped anyway.
	 */
	static void unregisterAudioReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.STATE");
					// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Paused:
							if (awaitingAudioItem) {
								//Remember the item that was current when playback paused
								currentAudioItem = intent.getParcelableExtra("com.mivorio.dev540217.app734194.extra.CURRENT_ITEM");
								// Cleared after one capture, so only the first pause after the
								// request is recorded.
								awaitingAudioItem = false;
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Cleared after running, so an action runs at most once per showInterstitial.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected void onShown() {

	}

	public final boolean showInterstitial(final Activity activity, final Runnable action) {
		// Replaces any action still pending from an earlier call.
		pendingAction = action;
		if (getInterstitialState() == InterstitialState.RUN_BEFORE_SHOW) {
			//Take the action right away (and load the next ad)
			runPendingAction();
			AdManager.loadNext();
		}
		boolean showed = tryShow(activity);
		// Under RUN_BEFORE_SHOW the action has already been cleared, so it does not run a second
		// time here.
		if (!showed || getInterstitialState() == InterstitialState.RUN_AFTER_SHOW) {
			//Ad did not show, or the action runs straight after showing: take the action (and load the next ad)
			runPendingAction();
			AdManager.loadNext();
		}
		return showed;
	}

	protected final void handleAdDismissed() {
		//Ad has been dismissed

		if (getInterstitialState() == InterstitialState.RUN_ON_DISMISS || getInterstitialState() == InterstitialState.RUN_ON_DISMISS_OR_FAILURE) {
			//Interstitial has been dismissed, so carry on with whatever we were doing
			runPendingAction();
		}

		//Set up the next ad now
		AdManager.loadNext();
	}

	/**
	 * Under RUN_ON_DISMISS a failure leaves the action pending until the next dismissal or until
	 * the next showInterstitial replaces it.
	 */
	protected final void handleAdFailed() {
		//Ad has failed

		if (getInterstitialState() == InterstitialState.RUN_ON_DISMISS_OR_FAILURE) {
			//There is no interstitial, so just carry on
			runPendingAction();
		}

		AdManager.loadNext();
	}

}
