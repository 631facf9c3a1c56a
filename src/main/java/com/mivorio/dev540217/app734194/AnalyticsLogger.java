package com.mivorio.dev540217.app734194;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsLogger {
	private static final String PACKAGE_NAME_KEY = "package_name";
	private static final String PACKAGE_NAME_VAL = "com.mivorio.dev540217.app734194";

	/**
	 * Nothing is built or sent when a.a() returns false.
	 */
	public static void logPageView(String activityType) {
		if (a.a()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(PACKAGE_NAME_KEY, PACKAGE_NAME_VAL);
			// A null or empty type is left out, so the event then carries only the package name.
			if (activityType != null && !activityType.equals("")) {
				params.put("activity_type", activityType);
			}
			a.a("page_view", params);
		}
	}

	public static boolean isEnabled() {
		return a.a();
	}

	public static void endSession() {
		if (a.a()) {
			a.b();
		}
	}

	public static void logBannerAd() {
		if (a.a()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(PACKAGE_NAME_KEY, PACKAGE_NAME_VAL);
			a.a("banner_ad", params);
		}
	}
}
