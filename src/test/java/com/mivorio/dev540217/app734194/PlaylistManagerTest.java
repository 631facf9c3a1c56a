/*
 * Runs the intent handling of Audio253199_PlaylistManager, and for bad files two other screens'
 * managers, directly through onHandleIntent, then checks the reported status and newest broadcast.
 * LOAD intents name a file and a maximum age; EXPAND intents name the resource arrays to read and
 * whether to save afterwards. A missing file gives NOT_FOUND, an expansion reads a feed served
 * locally at the podcast_feed_url address and can be saved and loaded back FRESH, an old file
 * gives STALE, and a file with no playlist gives ERROR_LOADING.
 */
package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action and broadcast names include the screen name; extra names do not, so EXTRA serves the
	 * other screens' managers too.
	 */
	private static final String ACTION = "com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.action.";
	private static final String BROADCAST = "com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.mivorio.dev540217.app734194.PlaylistManager.extra.";
	private static final String FILE = "Audio253199_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void loadOfAMissingFileIsNotFound() {
		// 86400000 ms is one day; nothing earlier in this test writes the file, so the age does
		// not matter.
		handle(load(86400000L));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio253199_PlaylistManager.getStatus(app));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandReadsTheFeedAndSavesAPlaylistThatLoadsFresh() throws Exception {
		// The server binds to the host and port of the podcast_feed_url resource, so the manager's
		// fetch of that URL reaches it.
		URL feed = new URL(app.getString(R.string.podcast_feed_url));
		String base = "http://" + feed.getHost() + ":" + feed.getPort() + "/";
		byte[] rss = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
				+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"" + base + "e1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Episode 2</title><description>Second</description><enclosure url=\"" + base + "e2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress(feed.getHost(), feed.getPort()), 0);
		server.createContext(feed.getPath(), exchange -> {
			exchange.sendResponseHeaders(200, rss.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(rss);
			}
		});
		server.start();
		// Resource entries come first, the stream_url entry included, then the feed's enclosure
		// URLs in feed order.
		List<String> expected = List.of("tone1.wav", "tone2.wav", app.getString(R.string.stream_url), base + "e1.mp3", base + "e2.mp3");
		try {
			expand(false);
			assertEquals(PlaylistStatus.EXPANDED, Audio253199_PlaylistManager.getStatus(app));
			assertEquals(BROADCAST + "PLAYLIST_EXPANDED", lastBroadcast().getAction());
			// The id is the one expand() gives the playlist it installs, echoed in the broadcast.
			assertEquals("Audio253199/playlist_734194_540217_253199", lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
			Playlist expanded = Audio253199_PlaylistManager.getCurrentPlaylist();
			assertEquals(expected, uris(expanded));
			// Index 4 is the second feed item, whose title and description come from its RSS
			// elements.
			assertEquals("Episode 2", expanded.getItem(4).title);
			assertEquals("Second", expanded.getItem(4).description);

			// Expands again, this time saving; expand() installs a new empty playlist first, so
			// the saved playlist comes from this expansion alone, done while the server still
			// runs.
			expand(true);
		} finally {
			server.stop(0);
		}
		assertEquals(PlaylistStatus.SAVED, Audio253199_PlaylistManager.getStatus(app));
		assertEquals(BROADCAST + "PLAYLIST_SAVED", lastBroadcast().getAction());

		// Clears the in-memory playlist so the LOAD has to rebuild it from the saved file.
		Audio253199_PlaylistManager.setCurrentPlaylist(null);
		handle(load(86400000L));
		assertEquals(PlaylistStatus.FRESH, Audio253199_PlaylistManager.getStatus(app));
		assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
		Playlist loaded = Audio253199_PlaylistManager.getCurrentPlaylist();
		assertEquals(expected, uris(loaded));
		assertEquals("t", loaded.title);
		// The stream entry keeps its STREAM type through save and load.
		assertEquals(AudioItem.Type.STREAM, loaded.getItem(2).type);
	}

	@Test
	public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
		// A one-track playlist saved straight to FILE, with no expansion.
		Playlist playlist = new Playlist.PlaylistExpander("Audio253199/playlist_734194_540217_253199", "t")
				.expand(new String[] {"tone1.wav"}, new String[] {"Tone 1"}, new String[] {"d"}, new String[] {"audio"}).build();
		new Playlist.PlaylistLoader(playlist).save(app, FILE);
		// Waits so the file is older than the 1 ms maximum age; the same file then counts as FRESH
		// under a 60000 ms maximum.
		Thread.sleep(20);
		handle(load(1L));
		assertEquals(PlaylistStatus.STALE, Audio253199_PlaylistManager.getStatus(app));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		handle(load(60000L));
		assertEquals(PlaylistStatus.FRESH, Audio253199_PlaylistManager.getStatus(app));
	}

	@Test
	public void aFileThatHoldsNoPlaylistEndsTheLoadInError() throws Exception {
		// Writes text that holds no playlist under each screen's own file name; the first manager
		// is checked through readStatus, the second through getStatus.
		Intent load203 = brokenFileLoad("Audio253203");
		Robolectric.buildIntentService(Audio253203_PlaylistManager.class, load203).create().get().onHandleIntent(load203);
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio253203_PlaylistManager.readStatus(app));
		assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		Intent load204 = brokenFileLoad("Audio253204");
		Robolectric.buildIntentService(Audio253204_PlaylistManager.class, load204).create().get().onHandleIntent(load204);
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio253204_PlaylistManager.getStatus(app));
		assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	private Intent brokenFileLoad(String screen) throws Exception {
		try (OutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
			out.write("no playlist".getBytes(StandardCharsets.UTF_8));
		}
		return new Intent("com.mivorio.dev540217.app734194." + screen + ".PlaylistManager.action.LOAD")
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
	}

	private static void expand(boolean save) {
		// Each call starts from an empty playlist with the fixed id and title t, so the result
		// holds only what this EXPAND added.
		Audio253199_PlaylistManager.setCurrentPlaylist(
				new Playlist.PlaylistExpander("Audio253199/playlist_734194_540217_253199", "t").build());
		handle(new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio253199_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio253199_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio253199_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio253199_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save));
	}

	private static Intent load(long maxAge) {
		return new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private static void handle(Intent intent) {
		// create() runs the service's onCreate; onHandleIntent is then called on the test thread,
		// so the work is done when handle returns.
		Robolectric.buildIntentService(Audio253199_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
	}

	private Intent lastBroadcast() {
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertNotNull(broadcasts);
		// Throws if nothing has been broadcast.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) {
			uris.add(playlist.getItem(i).uri);
		}
		return uris;
	}
}
