package com.mivorio.dev540217.app734194;

/**
 * A singleton that MivorioApplication creates at start-up, after the ad manager starts.
 */
public final class LateStartupComponent {
	private LateStartupComponent() {
	}

	/**
	 * The holder class defers creating the instance until INSTANCE is first read.
	 */
	static final class Holder {
		public static final LateStartupComponent INSTANCE = new LateStartupComponent();
	}
}
