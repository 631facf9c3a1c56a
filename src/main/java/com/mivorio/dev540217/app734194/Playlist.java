package com.mivorio.dev540217.app734194;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a shuffle order and play modes. Built from a
 * screen's resource arrays; podcast feeds among them are expanded into their episodes.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSaveMode { AUTOMATIC }

	/**
	 * Why the playlist moves on: the listener asked (MANUAL) or the track finished (AUTOMATIC).
	 */
	public enum PlaylistAdvance { MANUAL, AUTOMATIC }

	public String id;
	public String title;
	public String description;
	public String imageUrl;
	public String author;
	public String artist;
	public String album;
	public String year;
	public String category;
	public String link;
	public String info;
	public String options;
	/** The asset folder: the part of the id before its '/'. */
	public String folder;
	public String activityClassName;
	public long timestamp;
	public int flags;
	public PlaylistSaveMode saveMode;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The shuffle order: positions in play order. */
	private final Integer[] order;
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		order = new Integer[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getItemUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes a new random play order, used while the shuffle mode is SHUFFLE.
	 */
	public void shuffle() {
		Collections.shuffle(Arrays.asList(order));
	}

	/**
	 * Moves to the next track in play order. A finished track (AUTOMATIC) is played again under
	 * ONE_TRACK; past the last track the list wraps under ALL_TRACKS and ends otherwise.
	 *
	 * @return false when there is no next track; the current index then stays.
	 */
	public boolean moveNext(PlaylistAdvance advance) {
		if (items.isEmpty()) {
			return false;
		}
		if (advance == PlaylistAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		return moveTo(playPosition() + 1);
	}

	/**
	 * Moves to the previous track in play order; before the first track the list wraps under
	 * ALL_TRACKS.
	 *
	 * @return false when there is no previous track; the current index then stays.
	 */
	public boolean movePrevious() {
		if (items.isEmpty()) {
			return false;
		}
		return moveTo(currentIndex == -1 ? 0 : playPosition() - 1);
	}

	private int playPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		return Arrays.asList(order).indexOf(currentIndex);
	}

	private boolean moveTo(int position) {
		if (position < 0 || position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = (position + items.size()) % items.size();
		}
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
		return true;
	}

	/**
	 * The same playlist, possibly in another state: the ids are equal.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same tracks in the same play order.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size() || shuffleMode != other.shuffleMode) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))
					|| (shuffleMode == ShuffleMode.SHUFFLE && !order[i].equals(other.order[i]))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Called before playlists are compared; there is nothing to prepare.
	 */
	public static void prepareComparison() {
	}

	/**
	 * True when an entry of the arrays is a podcast feed, to be expanded into its episodes.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.Type.fromCode(type) == AudioItem.Type.PODCAST) {
				return true;
			}
		}
		return false;
	}

	static String folderOf(String id) {
		return id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
	}

	/**
	 * Builds a playlist: straight from a screen's resource arrays, or by expanding its feeds.
	 * expand() reads each feed over HTTP; cancel() stops it after the current entry.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE }

		public String id;
		public String title;
		public String description;
		public String imageUrl;
		public String author;
		public String artist;
		public String album;
		public String year;
		public String category;
		public String link;
		public String info;
		public String options;
		public String folder;
		public String activityClassName;
		public long timestamp;
		public int flags;
		public PlaylistSaveMode saveMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per entry of the four arrays, feeds as they are.
		 */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromCode(types[i])));
			}
			return this;
		}

		/**
		 * Adds the entries of the four arrays, each feed replaced by its episodes. A feed that
		 * cannot be read fails the expansion.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.fromCode(types[i]);
					if (type == AudioItem.Type.PODCAST) {
						items.addAll(readFeed(files[i]));
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				failed = true;
			}
			state = State.DONE;
			return this;
		}

		/**
		 * The episodes of an RSS feed: each item with an enclosure.
		 */
		private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String episodeTitle = null, episodeDescription = null, enclosure = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(name)) {
						inItem = true;
						episodeTitle = episodeDescription = enclosure = null;
					} else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
						episodeTitle = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
						episodeDescription = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
						enclosure = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						inItem = false;
						if (enclosure != null) {
							episodes.add(new AudioItem(enclosure, episodeTitle, episodeDescription, AudioItem.Type.AUDIO));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
			return episodes;
		}

		/**
		 * The playlist built so far, or null when the expansion failed.
		 */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.artist = artist;
			playlist.album = album;
			playlist.year = year;
			playlist.category = category;
			playlist.link = link;
			playlist.info = info;
			playlist.options = options;
			playlist.folder = folder != null ? folder : folderOf(id);
			playlist.activityClassName = activityClassName;
			playlist.timestamp = timestamp;
			playlist.flags = flags;
			playlist.saveMode = saveMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private files, with the time it was
	 * saved.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
					text.write(buffer, 0, n);
				}
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
			try {
				json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
			}
		}

		/**
		 * The loaded playlist, or null when the file does not hold one.
		 */
		public Playlist getPlaylist(Context context) {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
							entry.optString("description"), AudioItem.Type.valueOf(entry.getString("type")));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
				loaded.description = json.optString("description", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.author = json.optString("author", null);
				loaded.artist = json.optString("artist", null);
				loaded.album = json.optString("album", null);
				loaded.year = json.optString("year", null);
				loaded.category = json.optString("category", null);
				loaded.link = json.optString("link", null);
				loaded.info = json.optString("info", null);
				loaded.options = json.optString("options", null);
				loaded.folder = json.optString("folder", folderOf(loaded.id));
				loaded.activityClassName = json.optString("activityClassName", null);
				loaded.flags = json.optInt("flags");
				loaded.timestamp = timestamp;
				if (json.has("saveMode")) {
					loaded.saveMode = PlaylistSaveMode.valueOf(json.getString("saveMode"));
				}
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				finish(LoaderState.FAILED);
				return null;
			}
		}

		/**
		 * Writes the playlist, stamped with the current time.
		 */
		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject out = new JSONObject();
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("imageUrl", playlist.imageUrl);
				out.put("author", playlist.author);
				out.put("artist", playlist.artist);
				out.put("album", playlist.album);
				out.put("year", playlist.year);
				out.put("category", playlist.category);
				out.put("link", playlist.link);
				out.put("info", playlist.info);
				out.put("options", playlist.options);
				out.put("folder", playlist.folder);
				out.put("activityClassName", playlist.activityClassName);
				out.put("flags", playlist.flags);
				if (playlist.saveMode != null) {
					out.put("saveMode", playlist.saveMode.name());
				}
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				out.put("items", array);
				try (OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					stream.write(out.toString().getBytes("UTF-8"));
				}
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		/** A cancel from another thread is kept. */
		private void finish(LoaderState result) {
			if (state != LoaderState.CANCELLED) {
				state = result;
			}
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
