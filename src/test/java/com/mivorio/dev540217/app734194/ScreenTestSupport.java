package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the screens' tests share: the live stream's server and the podcast feed's server at the
 * addresses the settings name, media info for every track, tags for the asset tones, opening
 * a screen from the dashboard as the app does, and the screens' list, controls, menus and dialogs.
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

	/** Opens the screen from the dashboard and runs the services it starts, so that its list loads. */
	static <T extends Activity> ActivityController<T> openLoaded(Class<T> screen) throws Exception {
		ActivityController<T> controller = openFromDashboard(screen);
		runStartedServices();
		return controller;
	}

	/** Runs what is queued on the main thread, e.g. delivered broadcasts and finished tasks. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread on for the given time, as the clock would. */
	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The screen's list of tracks, as the window has laid it out. */
	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.recycler);
	}

	/** The screen's list, laid out 2000 pixels high so that every row has its view. */
	static ListView laidOutList(Activity screen) {
		ListView list = list(screen);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	/** The screen's list, not laid out again, once what is queued on the main thread has run. */
	static ListView settledList(Activity screen) {
		idle();
		return list(screen);
	}

	/** The row at a position of the screen's laid-out list. */
	static View row(Activity screen, int position) {
		return rowOf(laidOutList(screen), position);
	}

	/** The row at a position of the screen's settled list. */
	static View settledRow(Activity screen, int position) {
		return rowOf(settledList(screen), position);
	}

	/** The row at a position of a list. */
	private static View rowOf(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The titles of the settled list's tracks, joined by "|". */
	static String titles(Activity screen) {
		ListView list = settledList(screen);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.append(i > 0 ? "|" : "").append(((AudioItem) list.getAdapter().getItem(i)).title);
		}
		return titles.toString();
	}

	/** The text of the screen's view with the given id. */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text of the dialog's view with the given id. */
	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Clicks the screen's control with the given id and runs the services the click started. */
	static void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		runStartedServices();
	}

	/** The screen's options menu. */
	static Menu options(Activity screen) {
		return shadowOf(screen).getOptionsMenu();
	}

	/** The item with the given id of the screen's options menu. */
	static MenuItem menuItem(Activity screen, int id) {
		return options(screen).findItem(id);
	}

	/** Chooses the item with the given id of the screen's options menu and runs the services it started. */
	static void menu(Activity screen, int id) throws Exception {
		options(screen).performIdentifierAction(id, 0);
		runStartedServices();
	}

	/** Long-presses a row of the settled list and picks the menu dialog's entry titled titleRes. */
	static void contextItem(Activity screen, int position, int titleRes) {
		assertTrue(settledRow(screen, position).performLongClick());
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (screen.getString(titleRes).equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(entries).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no entry " + screen.getString(titleRes));
	}

	/** Long-presses a row of the laid-out list, runs the main thread and clicks the menu dialog's entry so titled. */
	static void contextMenu(Activity screen, int position, String entry) {
		assertTrue(row(screen, position).performLongClick());
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		fail("no context menu entry " + entry);
	}

	/** Waits for the track info lookup to end in the info dialog, the latest dialog shown, and returns it. */
	static AlertDialog awaitInfoDialog() throws InterruptedException {
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits for the screen's progress dialog (id 3) to go and returns its info dialog (id 2), showing. */
	static AlertDialog awaitManagedInfoDialog(Activity screen) throws InterruptedException {
		await(() -> shadowOf(screen).getDialogById(3) == null);
		Dialog dialog = shadowOf(screen).getDialogById(2);
		assertTrue(dialog.isShowing());
		return (AlertDialog) dialog;
	}

	/** Runs the main thread every 20 ms until the condition holds; fails after ten seconds. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	/** Closes the info dialog and drops it: Robolectric's showDialog prepares a dialog only when it creates it. */
	static void close(Activity screen, Dialog info) {
		info.dismiss();
		screen.removeDialog(2);
	}
}
