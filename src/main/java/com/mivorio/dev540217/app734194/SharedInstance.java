/*
 * Holds one instance, created when the nested Holder class is first loaded.
 */
package com.mivorio.dev540217.app734194;

public final class SharedInstance {
	private SharedInstance() {

	}

	static final class Holder {
		public static final SharedInstance INSTANCE = new SharedInstance();
	}
}
