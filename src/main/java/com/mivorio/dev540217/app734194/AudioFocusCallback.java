package com.mivorio.dev540217.app734194;

/**
 * Told by AudioFocusHelper when the audio focus comes back or is taken away.
 */
public interface AudioFocusCallback {
	void onFocusGained();

	void onFocusLost(boolean canDuck);
}
