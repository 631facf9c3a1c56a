package com.mivorio.dev540217.app734194;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {
	private static final String PACKAGE_NAME_KEY = "package_name";
	private static final String PACKAGE_NAME_VAL = "com.mivorio.dev540217.app734194";

	@Override
	public final void a() {
		// The package name is passed both as its own pair and inside the app_launch parameters.
		a.a(PACKAGE_NAME_KEY, PACKAGE_NAME_VAL);
		Map<String, String> params = new HashMap<String, String>();
		params.put(PACKAGE_NAME_KEY, PACKAGE_NAME_VAL);
		a.a("app_launch", params);
	}
}
