package com.mivorio.dev540217.app734194;

/**
 * Receives the tags read from an asset or a file, on the main thread.
 */
public interface InfoCallback {
	void onTrackDetails(TrackDetails details);
}
