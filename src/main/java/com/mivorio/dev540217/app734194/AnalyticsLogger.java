/*
 * Static helpers that send page-view and banner-ad events to Flurry and end its session. Each
 * checks FlurryAgent.isSessionActive first, so nothing happens without a live session, and every
 * event carries the same package_name parameter.
 */
package com.mivorio.dev540217.app734194;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsLogger {
	private static final String PACKAGE_NAME_KEY = "package_name";
	private static final String PACKAGE_NAME_VAL = "com.mivorio.dev540217.app734194";

	/**
	 * Nothing is built or sent while no analytics session is active.
	 */
	public static void logPageView(String activityType) {
		if (FlurryAgent.isSessionActive()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(PACKAGE_NAME_KEY, PACKAGE_NAME_VAL);
			// A null or empty activity type is left out, so the event then carries only
			// package_name.
			if (activityType != null && !activityType.equals("")) {
				params.put("activity_type", activityType);
			}
			FlurryAgent.logEvent("page_view", params);
		}
	}

	public static boolean isEnabled() {
		return FlurryAgent.isSessionActive();
	}

	public static void endSession() {
		if (FlurryAgent.isSessionActive()) {
			FlurryAgent.onEndSession(MivorioApplication.getContext());
		}
	}

	public static void logBannerAd() {
		if (FlurryAgent.isSessionActive()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(PACKAGE_NAME_KEY, PACKAGE_NAME_VAL);
			FlurryAgent.logEvent("banner_ad", params);
		}
	}
}
