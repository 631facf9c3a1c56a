/*
 * When Flurry reports that a session has started, sets package_name as a session property and logs
 * an app_launch event that carries the same pair as its parameter.
 */
package com.mivorio.dev540217.app734194;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements FlurryAgentListener {
	private static final String PACKAGE_NAME_KEY = "package_name";
	private static final String PACKAGE_NAME_VAL = "com.mivorio.dev540217.app734194";

	@Override
	public final void onSessionStarted() {
		FlurryAgent.addSessionProperty(PACKAGE_NAME_KEY, PACKAGE_NAME_VAL);
		Map<String, String> params = new HashMap<String, String>();
		params.put(PACKAGE_NAME_KEY, PACKAGE_NAME_VAL);
		FlurryAgent.logEvent("app_launch", params);
	}
}
