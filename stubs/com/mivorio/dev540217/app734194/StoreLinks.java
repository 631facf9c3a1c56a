/*
 * Stand-in for the app-store link helper: the store is the one that installed the app (Google
 * Play unless the installer says Amazon's or Samsung's store), and a link is opened with a view
 * intent, falling back to its web address. No store or billing is rebuilt.
 */
package com.mivorio.dev540217.app734194;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class StoreLinks {
	static final String AMAZON_INSTALLER = "com.amazon.venezia";
	static final String SAMSUNG_INSTALLER = "com.sec.android.app.samsungapps";
	private static final String DETAILS_PREFIX = "details?id=";

	private StoreLinks() {
	}

	static boolean isAmazon() {
		return AMAZON_INSTALLER.equals(installer());
	}

	static boolean isAlternateStore() {
		return SAMSUNG_INSTALLER.equals(installer());
	}

	/** The Amazon app id for a Play sublink, or "" when the sublink names no app. */
	static String amazonAppId(String sublink) {
		return sublink.startsWith(DETAILS_PREFIX) ? "android?p=" + sublink.substring(DETAILS_PREFIX.length()) : "";
	}

	/** The alternate store's link for a Play sublink, or null when the sublink names no app. */
	static String findAppUri(Context context, String sublink) {
		return sublink.startsWith(DETAILS_PREFIX)
				? "samsungapps://ProductDetail/" + sublink.substring(DETAILS_PREFIX.length()) : null;
	}

	static void openLink(Context context, String uri, String fallbackUri) {
		try {
			context.startActivity(viewIntent(uri));
		} catch (ActivityNotFoundException e) {
			context.startActivity(viewIntent(fallbackUri));
		}
	}

	private static Intent viewIntent(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	private static String installer() {
		Context context = MivorioApplication.getContext();
		return context == null ? null : context.getPackageManager().getInstallerPackageName(context.getPackageName());
	}
}
