/*
 * Stand-in for the Flurry analytics library's session listener (FlurryAgentListener, named b in
 * the app's build): called when an analytics session starts.
 */
package com.flurry.android;

public interface b {
	void a();
}
