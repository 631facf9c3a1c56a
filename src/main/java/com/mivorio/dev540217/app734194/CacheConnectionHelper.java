/*
 * Contract for a download cache keyed by URL. It looks up items and their state, creates or
 * assigns file paths under a root, records progress and completion, and tells a CacheListener when
 * an entry's state changes.
 */
package com.mivorio.dev540217.app734194;

/**
 * Entries are keyed by URL.
 */
public interface CacheConnectionHelper {
	CacheItem getItem(String url);

	boolean contains(String url);

	boolean isCached(String url);

	CacheItem.CacheItemState getStatus(String url);

	String createPath(String url);

	String getPath(String url);

	void setProgress(String url, int progress);

	String getFileName(String url);

	void setListener(CacheListener listener);

	void setPath(String url, String path);

	void setStatus(String url, CacheItem.CacheItemState state);

	String getRoot();

	void setProgressStatus(String url, int progress, CacheItem.CacheItemState state);

	void setCompleted(String url, boolean completed);

	interface CacheListener {
		void onStatusChanged(String url, CacheItem.CacheItemState state);
	}
}
