package com.mivorio.dev540217.app734194;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while blinking, e.g. to blink the current time
 * while playback is paused.
 */
public final class BlinkController implements Runnable {
	static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void startBlinking() {
		handler.removeCallbacks(this);
		handler.postDelayed(this, INTERVAL_MILLIS);
	}

	public void stopBlinking() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		tick.run();
		handler.postDelayed(this, INTERVAL_MILLIS);
	}
}
