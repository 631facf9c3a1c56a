/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server. One path answers with
 * a 40000-byte audio/mpeg body and another .mp3 path answers with an HTML page. Each test sends
 * intents through onStartCommand, then runs by hand, via onHandleIntent, the IntentService the
 * cache service asked to start (FileDownloader, AudioCacheSaver or AudioCacheLoader). It then
 * idles the main looper so posted work and broadcasts happen, and reads results from the service's
 * getters and the newest broadcast of an action.
 */
package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mivorio.dev540217.app734194.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action and extra name; start and last add it, so
	 * "AudioCache.action.DOWNLOAD" is sent as P plus that string.
	 */
	private static final String P = "com.mivorio.dev540217.app734194.";
	private static final byte[] AUDIO = new byte[40000];

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/tone.mp3", "audio/mpeg", AUDIO);
		// An HTML content type under an .mp3 path, which htmlAnswerIsRefusedWithError expects to
		// end in ERROR.
		serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The three receivers counted in receiversTakeOnlyThisAppsBroadcasts are already
		// registered after this create(), since that test sends the service nothing first.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void downloadCachesTheFileAndAnswersAlreadyInCacheAfter() {
		String url = base + "/tone.mp3";
		download(url);

		File file = new File(service.getPath(url));
		assertTrue(file.getPath().startsWith(service.getRoot()));
		assertEquals(AUDIO.length, file.length());
		assertEquals(CacheItemState.DOWNLOADED, service.getItem(url).state);
		assertTrue(service.getItem(url).completed);
		assertEquals(file.getAbsolutePath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

		start("AudioCache.action.DOWNLOAD", P + "extra.FROM_URI", url);
		assertEquals(url, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
		// download already took the first FileDownloader intent, so null here means the repeat
		// DOWNLOAD started no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void htmlAnswerIsRefusedWithError() {
		String url = base + "/page.mp3";
		download(url);
		assertEquals(CacheItemState.ERROR, service.getStatus(url));
		assertNotNull(last("AudioCache.broadcast.ERROR"));
		assertFalse(new File(service.getPath(url)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndSendsDeleted() {
		String url = base + "/tone.mp3";
		download(url);
		File file = new File(service.getPath(url));
		assertTrue(file.exists());
		// Makes AsyncTask work run on the calling thread, so any task the DELETE action starts has
		// finished before start idles the looper and the checks below run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start("AudioCache.action.DELETE", P + "extra.FROM_URI", url);
		assertFalse(file.exists());
		assertEquals(url, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
		assertFalse(service.isCached(url));
	}

	@Test
	public void saveThenLoadGivesBackTheItems() {
		String url = base + "/tone.mp3";
		download(url);
		// Set directly, so the saved file holds a QUEUED item with progress 1500 next to the
		// DOWNLOADED one.
		service.setProgressStatus(base + "/other.mp3", 1500, CacheItemState.QUEUED);
		// SAVE_CACHE makes the service start AudioCacheSaver; the test then runs that saver itself
		// and idles for its SAVED broadcast.
		start("AudioCache.action.SAVE_CACHE", P + "extra.FILENAME", "test_cache.dat");
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class));
		idle();
		assertEquals("test_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
		loaded.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
				.putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
		Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
		idle();
		assertEquals("test_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertEquals(service.getPath(url), loaded.getPath(url));
		assertEquals(CacheItemState.DOWNLOADED, loaded.getStatus(url));
		assertTrue(loaded.isCached(url));
		assertEquals(CacheItemState.QUEUED, loaded.getStatus(base + "/other.mp3"));
		assertEquals(1500, loaded.getItem(base + "/other.mp3").progress);
	}

	@Test
	public void cancelOfAQueuedDownloadKeepsItFromStarting() {
		String url = base + "/tone.mp3";
		start("AudioCache.action.DOWNLOAD", P + "extra.FROM_URI", url);
		Intent download = next(FileDownloader.class);
		assertEquals(CacheItemState.QUEUED, service.getStatus(url));

		service.cancelDownload(url);
		Intent cancel = next(FileDownloader.class);
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// The cancel reaches the downloader through onStartCommand and is handled before the
		// pending download intent, which must then leave the item CANCELLED and write no file.
		downloader.onStartCommand(cancel, 0, 2);
		downloader.onHandleIntent(cancel);
		downloader.onHandleIntent(download);
		idle();
		assertEquals(CacheItemState.CANCELLED, service.getStatus(url));
		assertFalse(new File(service.getPath(url)).exists());
	}

	@Test
	public void receiversTakeOnlyThisAppsBroadcasts() {
		int receivers = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			// Picks the receivers declared inside AudioCacheService, anonymous ones included;
			// receivers of other classes are skipped.
			if (wrapper.broadcastReceiver.getClass().getEnclosingClass() == AudioCacheService.class) {
				assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
				receivers++;
			}
		}
		assertEquals(3, receivers);
	}

	private void serve(String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/** Sends the service a DOWNLOAD and runs the FileDownloader it starts. */
	private void download(String url) {
		start("AudioCache.action.DOWNLOAD", P + "extra.FROM_URI", url);
		Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next(FileDownloader.class));
		idle();
	}

	private void start(String action, String extra, String value) {
		service.onStartCommand(new Intent(P + action).putExtra(extra, value), 0, 1);
		idle();
	}

	/** The intent the cache service last started, checked to be for the given class. */
	private Intent next(Class<? extends IntentService> type) {
		// Takes the oldest intent from Robolectric's queue of started services, so each call sees
		// the next one.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String action) {
		Intent found = null;
		// Keeps overwriting found, so the newest broadcast with this action wins; the result is
		// null if there is none.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((P + action).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}
}
