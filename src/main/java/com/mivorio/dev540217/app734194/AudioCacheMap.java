/*
 * Keeps one CacheItem per url in a map guarded by the instance's own lock. Setters add an entry on
 * first use, while getters answer with defaults for unknown urls and add nothing. The index
 * round-trips through JSON, which AudioCacheLoader parses from a saved file, and through a Parcel
 * so it can travel in an intent. A state change is reported to the listener only after the lock is
 * released.
 */
package com.mivorio.dev540217.app734194;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev540217.app734194.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a CacheItem per url, each change of state reported to the listener. The
 * cached files lie in a folder under the app's storage.
 */
public class AudioCacheMap implements CacheConnectionHelper, Parcelable {

	/**
	 * Intent extra keys for the parcelled map and for the name of the app file the index is read
	 * from.
	 */
	static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev540217.app734194.extra.AUDIO_CACHE";
	static final String EXTRA_FILENAME = "com.mivorio.dev540217.app734194.extra.FILENAME";

	/** Stands for "no index yet"; compared by reference. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept, so JSON and parcel output list urls in the order they were first
	 * added, and both readers rebuild that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Not written to JSON or the parcel; when it is null, status changes go unreported.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * The cache folder, or null while the app's storage is not there.
	 */
	static File getCacheFolder() {
		Context context = MivorioApplication.getContext();
		File storage = context != null ? context.getExternalFilesDir(null) : null;
		return storage != null ? new File(storage, "audio_cache") : null;
	}

	@Override
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// An unknown url gets CacheItem.empty() and is not added, so lookups never grow the index.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean contains(String url) {
		return items.containsKey(url);
	}

	@Override
	public synchronized boolean isCached(String url) {
		CacheItem item = items.get(url);
		// Only the completed flag decides this; the state is not checked.
		return item != null && item.completed;
	}

	@Override
	public synchronized CacheItemState getStatus(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.state : CacheItemState.NONE;
	}

	/**
	 * A new path in the cache folder for the download of url, named after its last segment.
	 */
	@Override
	public String createPath(String url) {
		// Example: for an item with last segment "a b.mp3", the name becomes "a_b.mp3" and the
		// file is "<hex of url.hashCode()>_a_b.mp3" under getRoot(). A url with no path segment
		// yields a name that ends in "_".
		String name = Uri.parse(url).getLastPathSegment();
		name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		return new File(getRoot(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
	}

	@Override
	public synchronized String getPath(String url) {
		CacheItem item = items.get(url);
		// Gives "" rather than null for an unknown url; getFileName depends on that length check.
		return item != null ? item.path : "";
	}

	@Override
	public synchronized void setProgress(String url, int progress) {
		getOrAdd(url).progress = progress;
	}

	@Override
	public String getFileName(String url) {
		String path = getPath(url);
		return path.length() > 0 ? new File(path).getName() : "";
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setPath(String url, String path) {
		// A null path is stored as "", which matches the default getPath returns for unknown urls.
		getOrAdd(url).path = path != null ? path : "";
	}

	@Override
	public void setStatus(String url, CacheItemState state) {
		// The listener is captured under the lock but called after it is released, and only when
		// the state really changes, so setting the same state twice reports once.
		CacheListener changed = null;
		synchronized (this) {
			CacheItem item = getOrAdd(url);
			if (item.state != state) {
				item.state = state;
				changed = listener;
			}
		}
		if (changed != null) {
			changed.onStatusChanged(url, state);
		}
	}

	@Override
	public String getRoot() {
		File folder = getCacheFolder();
		return folder != null ? folder.getPath() : "";
	}

	@Override
	public void setProgressStatus(String url, int progress, CacheItemState state) {
		// These are two separately locked steps, so another thread can see the new progress before
		// the new state.
		setProgress(url, progress);
		setStatus(url, state);
	}

	@Override
	public synchronized void setCompleted(String url, boolean completed) {
		getOrAdd(url).completed = completed;
	}

	/**
	 * Callers must hold the lock, or work on a fresh map that no other thread can see yet, as
	 * fromJson and createFromParcel do.
	 */
	private CacheItem getOrAdd(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	synchronized JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// The state is stored by enum name so that valueOf can read it back.
			array.put(new JSONObject().put("url", entry.getKey()).put("path", item.path)
					.put("state", item.state.name()).put("completed", item.completed)
					.put("progress", item.progress));
		}
		return new JSONObject().put("items", array);
	}

	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		// A missing key throws JSONException, and an unknown state name throws
		// IllegalArgumentException. A repeated url overwrites the fields of the earlier entry.
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject entry = array.getJSONObject(i);
			CacheItem item = map.getOrAdd(entry.getString("url"));
			item.path = entry.getString("path");
			item.state = CacheItemState.valueOf(entry.getString("state"));
			item.completed = entry.getBoolean("completed");
			item.progress = entry.getInt("progress");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the items; the listener stays behind.
	 */
	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// The count comes first, then five values per item; createFromParcel must read them in
		// exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeString(item.state.name());
			out.writeInt(item.completed ? 1 : 0);
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.getOrAdd(in.readString());
				item.path = in.readString();
				item.state = CacheItemState.valueOf(in.readString());
				item.completed = in.readInt() != 0;
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
