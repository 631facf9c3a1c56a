package com.mivorio.dev540217.app734194;

/**
 * Entries are keyed by URL. Only getString and setString take a separate key.
 */
public interface CacheConnectionHelper {
	CacheItem getItem(String url);

	boolean contains(String url);

	boolean isReady(String url);

	CacheItem.CacheItemState getState(String url);

	String getString(String key);

	String getPath(String url);

	void setInt(String url, int timeout);

	String getName(String url);

	void setListener(CacheListener listener);

	void setString(String key, String value);

	void setState(String url, CacheItem.CacheItemState state);

	String getRoot();

	void setInt(String url, int requiredStartMode, CacheItem.CacheItemState state);

	void setBoolean(String url, boolean isForced);

	/**
	 * Receives the URL together with its new state.
	 */
	interface CacheListener {
		void onStateChanged(String url, CacheItem.CacheItemState state);
	}
}
