/*
 * Exercises AssetTrackInfoTask and FileTrackInfoTask, which read tags through
 * MediaMetadataRetriever, and AudioLoader, which fetches /7.html from a local HttpServer and
 * parses its comma-separated status line. Robolectric's shadow retriever serves metadata or
 * exceptions registered per data source, so each test registers them first. Results come back
 * through detailsCallback and streamListener into the info, details and errors fields that the
 * assertions read. Each task is driven by finish, and the servers serve starts are stopped after
 * every test.
 */
package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info loaders: tags of assets and files, and a live stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Every server serve starts, kept so stopServers can shut each one down.
	 */
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	/**
	 * Each error the stream listener reports, recorded as the code, a space and the URL.
	 */
	private final List<String> errors = new ArrayList<String>();
	private TrackInfo info;
	private TrackDetails details;
	private final InfoCallback detailsCallback = d -> details = d;
	private final AudioLoader.Listener streamListener = new AudioLoader.Listener() {
		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			info = trackInfo;
		}

		@Override
		public void onError(String url, int code) {
			errors.add(code + " " + url);
		}
	};

	@After
	public void stopServers() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	@Test
	public void assetTaskDeliversTheAssetsTags() throws Exception {
		AssetFileDescriptor fd = asset();
		tag(fd, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		tag(fd, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
		tag(fd, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		tag(fd, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		finish(new AssetTrackInfoTask(detailsCallback).execute(fd));
		// Genre was never tagged, so it must come back as an empty string, not null.
		assertEquals(Arrays.asList("Tone", "Band", "Tones", "2016", ""),
				Arrays.asList(details.title, details.artist, details.album, details.year, details.genre));
	}

	@Test
	public void assetTaskGivesEmptyDetailsOnFailure() throws Exception {
		AssetFileDescriptor fd = asset();
		// An exception registered for the asset's source makes the shadow retriever throw, and the
		// task must then deliver the shared TrackDetails.empty() instance.
		ShadowMediaMetadataRetriever.addException(source(fd), new IllegalArgumentException("unreadable"));
		finish(new AssetTrackInfoTask(detailsCallback).execute(fd));
		assertSame(TrackDetails.empty(), details);
	}

	@Test
	public void fileTaskDeliversTheFilesTags() throws Exception {
		DataSource file = DataSource.toDataSource("/sdcard/Music/song.mp3");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
		finish(new FileTrackInfoTask(detailsCallback).execute("file:///sdcard/Music/song.mp3"));
		assertEquals(Arrays.asList("Singer", "Pop"), Arrays.asList(details.artist, details.genre));
	}

	@Test
	public void fileTaskGivesEmptyDetailsOnFailure() throws Exception {
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/bad.mp3"),
				new IllegalArgumentException("unreadable"));
		// Here the bare path is passed straight to the task.
		finish(new FileTrackInfoTask(detailsCallback).execute("/sdcard/Music/bad.mp3"));
		assertSame(TrackDetails.empty(), details);
	}

	@Test
	public void streamLoaderReadsTheStatusPage() throws Exception {
		// The status fields 12,1,30,100,9,128 map to current listeners 12, status 1, peak 30, max
		// 100, unique 9 and bitrate 128. The title is everything after the sixth comma, its own
		// comma included, with &amp; unescaped to &.
		String stream = serve(200, "<html><body>12,1,30,100,9,128,Band - Song, live &amp; loud</body></html>") + "/;stream.mp3";
		finish(new AudioLoader(streamListener).execute(stream));
		assertEquals(Arrays.asList(1, 12, 9, 30, 100, 128), Arrays.asList(info.status, info.currentListeners,
				info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate));
		assertEquals("Band - Song, live & loud", info.getStreamTitle());
		assertTrue(errors.isEmpty());
	}

	@Test
	public void streamLoaderReportsBadAnswers() throws Exception {
		// A 200 answer whose body holds no status line gives code -3, and a 404 gives -1. In both
		// cases the listener still receives TrackInfo.empty().
		String notStatus = serve(200, "<html><body>Welcome</body></html>");
		String missing = serve(404, "gone");
		finish(new AudioLoader(streamListener).execute(notStatus));
		assertSame(TrackInfo.empty(), info);
		// Clearing info makes the second assertSame check the second load rather than what is left
		// over from the first.
		info = null;
		finish(new AudioLoader(streamListener).execute(missing));
		assertSame(TrackInfo.empty(), info);
		assertEquals(Arrays.asList("-3 " + notStatus, "-1 " + missing), errors);
	}

	private static AssetFileDescriptor asset() throws Exception {
		return RuntimeEnvironment.getApplication().getAssets().openFd("Audio253199/tone1.wav");
	}

	/**
	 * Builds the data source from the descriptor, start offset and length, the key under which the
	 * shadow retriever stores and looks up the asset's tags.
	 */
	private static DataSource source(AssetFileDescriptor fd) {
		return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	private static void tag(AssetFileDescriptor fd, int key, String value) {
		ShadowMediaMetadataRetriever.addMetadata(source(fd), key, value);
	}

	/** Waits for the background work, then runs onPostExecute on the main looper. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get blocks for up to ten seconds and rethrows any failure from doInBackground. A timeout
		// throws TimeoutException, which fails the test.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A local stream server whose /7.html answers with the given code and body. */
	private String serve(int code, String body) throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the returned base
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The given code is sent as is, so a test can serve a 404 that still has a body.
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		servers.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
