package com.mivorio.dev540217.app734194;

/**
 * A singleton that MivorioApplication creates at start-up, before analytics start.
 */
public final class EarlyStartupComponent {
	private EarlyStartupComponent() {
	}

	/**
	 * The holder class defers creating the instance until INSTANCE is first read.
	 */
	static final class Holder {
		public static final EarlyStartupComponent INSTANCE = new EarlyStartupComponent();
	}
}
