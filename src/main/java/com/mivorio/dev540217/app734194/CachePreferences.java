package com.mivorio.dev540217.app734194;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The cache settings, kept in the default preferences.
 */
public final class CachePreferences {
	static final String CACHE_ENABLED = "cache_enabled";
	static final String AUTO_DOWNLOAD = "cache_auto_download";

	private CachePreferences() {
	}

	/**
	 * True when the app's storage is there to hold the cache folder.
	 */
	public static boolean isCacheAvailable() {
		File folder = AudioCacheMap.getCacheFolder();
		return folder != null && (folder.isDirectory() || folder.mkdirs());
	}

	/**
	 * Whether downloaded files are kept; on by default.
	 */
	public static boolean isCacheEnabled() {
		return getBoolean(CACHE_ENABLED, true);
	}

	/**
	 * Whether queued downloads start by themselves; off by default.
	 */
	public static boolean isAutoDownloadEnabled() {
		return getBoolean(AUTO_DOWNLOAD, false);
	}

	private static boolean getBoolean(String key, boolean defaultValue) {
		Context context = MivorioApplication.getContext();
		return context != null
				? PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue)
				: defaultValue;
	}
}
