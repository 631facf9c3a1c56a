package com.mivorio.dev540217.app734194;

import android.content.Context;

/**
 * The app's name as the screens show it: a string resource id, and its text.
 */
public final class AppNames {
	private AppNames() {
	}

	/**
	 * The id of the app's name, its application label.
	 */
	public static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameId) {
		return context.getString(nameId);
	}
}
