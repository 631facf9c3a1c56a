package com.mivorio.dev540217.app734194;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What the screens' tests share: the live stream's server and the podcast feed's server at the
 * addresses the settings name, media info for every track, tags for the asset tones, and opening
 * a screen from the dashboard as the app does.
 */
final class ScreenTestSupport {
	static final String STATUS_PAGE = "<html><body>5,1,10,100,4,128,Test Artist - Live Song</body></html>";
	static final String ASSET_ARTIST = "Tone Artist";
	static final int DURATION = 5000;

	private static HttpServer streamServer;
	private static HttpServer feedServer;
	private static final Map<String, Service> services = new HashMap<String, Service>();

	private ScreenTestSupport() {
	}

	/** Starts the servers and registers the media; call stop() after the test. */
	static void start() throws IOException {
		streamServer = serve(R.string.stream_url);
		streamServer.createContext("/7.html", exchange -> answer(exchange, "text/html", STATUS_PAGE));
		streamServer.createContext("/stream", exchange -> answer(exchange, "audio/mpeg", "ID3"));
		streamServer.start();
		String feed = RuntimeEnvironment.getApplication().getString(R.string.podcast_feed_url);
		String base = feed.substring(0, feed.lastIndexOf('/'));
		feedServer = serve(R.string.podcast_feed_url);
		feedServer.createContext(Uri.parse(feed).getPath(), exchange -> answer(exchange, "application/rss+xml",
				"<rss><channel><title>Feed</title>"
				+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"" + base + "/episode1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Episode 2</title><description>Second</description><enclosure url=\"" + base + "/episode2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>"));
		feedServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, ASSET_ARTIST);
	}

	static void stop() {
		streamServer.stop(0);
		feedServer.stop(0);
		services.clear();
	}

	/** The app's running instance of a service, created on first use. */
	static <T extends Service> T service(Class<T> type) {
		return type.cast(services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get()));
	}

	/** Makes a bind to AudioService connect to its running instance, as the system would. */
	static AudioService bindAudioService() {
		AudioService audioService = service(AudioService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audioService.onBind(null));
		return audioService;
	}

	/**
	 * Hands each intent the app started a service with to that service, as the system would: an
	 * IntentService handles it, another service gets onStartCommand. Then runs the main thread.
	 */
	static void runStartedServices() throws Exception {
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			Service running = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			if (running instanceof IntentService) {
				handle.invoke(running, intent);
			} else {
				running.onStartCommand(intent, 0, 1);
			}
			idle();
		}
	}

	private static HttpServer serve(int urlRes) throws IOException {
		Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(urlRes));
		return HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
	}

	private static void answer(com.sun.net.httpserver.HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Opens the dashboard, clicks the screen's entry and starts the screen with that intent. */
	static <T extends Activity> ActivityController<T> openFromDashboard(Class<T> screen) {
		Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
		ListView list = (ListView) dashboard.findViewById(R.id.list);
		String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
		shadowOf(list).performItemClick(java.util.Arrays.asList(classes).indexOf(screen.getName()));
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Runs what is queued on the main thread, e.g. delivered broadcasts and finished tasks. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
