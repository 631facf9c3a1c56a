/*
 * Stand-in for the Flurry analytics library's session listener: called when an analytics session
 * starts.
 */
package com.flurry.android;

public interface FlurryAgentListener {
	void onSessionStarted();
}
