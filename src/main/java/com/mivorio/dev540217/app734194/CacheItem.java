package com.mivorio.dev540217.app734194;

/**
 * One entry of the cache index: where the download of a url lies, its state, whether the file is
 * complete, and the playback position kept for it.
 */
public class CacheItem {

	public enum CacheItemState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public String path = "";
	public CacheItemState state = CacheItemState.NONE;
	/** True once the file has been downloaded in full. */
	public boolean completed;
	public int progress;

	/**
	 * A placeholder for a url the index does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
