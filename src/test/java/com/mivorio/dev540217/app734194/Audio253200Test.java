/*
 * Drives the Audio253200 screen much as Audio253199Test drives its sibling, but through the shared
 * ScreenTestSupport helpers for clicks, menus, context items, dialogs and rows. setUp starts the
 * local servers and tearDown stops them. Each test calls open(), which binds AudioService, opens
 * the screen from the dashboard and runs the started services so the playlist manager loads the
 * list. The tests then check the views, the service, the manager's saved status and file, and a
 * short-lived local HTTP server.
 */
package com.mivorio.dev540217.app734194;

import static com.mivorio.dev540217.app734194.ScreenTestSupport.awaitInfoDialog;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.awaitManagedInfoDialog;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.click;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.close;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.contextItem;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.idleFor;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.menu;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.options;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.settledList;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.settledRow;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.text;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The screen Audio253200 as the dashboard opens it: its list, playback controls, options menu,
 * track context menu and rotation, against the real AudioService and its PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio253200Test {
	/**
	 * The prefix of the playlist manager's intent actions; the tests append LOAD or EXPAND to it.
	 */
	private static final String MANAGER = "com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.action.";

	private AudioService service;
	private ActivityController<Audio253200> controller;
	/**
	 * Replaced with controller.get() after each recreate, since the old activity is gone.
	 */
	private Audio253200 screen;

	@Before
	public void setUp() throws Exception {
		ScreenTestSupport.start();
	}

	@After
	public void tearDown() {
		ScreenTestSupport.stop();
	}

	@Test
	public void opensWithItsTitleListsItsTracksAndPlaysATappedOne() throws Exception {
		open();
		assertEquals(screen.getString(R.string.Audio253200_activity_title), screen.getTitle().toString());
		// titles joins the row titles with "|", so one check fixes both the count and the order.
		assertEquals("Tone 1|Tone 2|Live stream|Episode 1|Episode 2", titles(screen));

		settledRow(screen, 1).performClick();
		ScreenTestSupport.runStartedServices();
		assertTrue(service.isPlaying());
		assertEquals("Tone 2", service.getCurrentItem().title);
		assertEquals("Tone 2", text(screen, R.id.track_title));
	}

	@Test
	public void controlsPlayPauseSkipAndStopWhileTheSeekBarAndTimesFollow() throws Exception {
		open();
		click(screen, R.id.next);
		// With nothing playing, next only marks row 0 as current; play then starts it.
		assertTrue(settledRow(screen, 0).isActivated());
		click(screen, R.id.play);
		assertEquals("Tone 1", text(screen, R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(ScreenTestSupport.DURATION, seekBar.getMax());
		assertEquals("0:05", text(screen, R.id.time_total));
		idleFor(2000);
		assertEquals("0:02", text(screen, R.id.time_current));
		// 2000 ms of looper time gives a progress of 2000 ms or a little more, hence the division
		// to whole seconds.
		assertEquals(2, seekBar.getProgress() / 1000);

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		assertEquals("0:04", text(screen, R.id.time_current));
		ScreenTestSupport.idle();
		// Once idled, the seek lands exactly at 4000.
		assertEquals(4000, service.getCurrentPosition());

		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// The test expects the paused time to be hidden 500 ms after the pause and shown again 500
		// ms later.
		idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(screen, R.id.play);
		assertTrue(service.isPlaying());

		click(screen, R.id.next);
		assertEquals("Tone 2", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Tone 1", text(screen, R.id.track_title));

		// Stop comes from the options menu. It resets the label and the bar to zero.
		menu(screen, R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(0, seekBar.getProgress());
	}

	@Test
	public void optionsMenuShufflesRepeatsGoesToTheTrackAndRefreshesThePlaylist() throws Exception {
		// The first request the screen sends its manager on opening is LOAD.
		assertEquals(MANAGER + "LOAD", openAndPeekManager());
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// The play button's tint serves as the lit colour that an active mode button shares.
		Object lit = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();

		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// With shuffle on, the button shows the lit tint; turning shuffle off from the menu
		// removes it.
		assertEquals(lit, shuffle.getColorFilter());
		menu(screen, R.id.shuffle_mode_off);
		assertNotEquals(lit, shuffle.getColorFilter());
		assertTrue(prepared().findItem(R.id.shuffle_mode_off).isChecked());

		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// One tap gives repeat one. Choosing repeat all from the menu brings back the plain icon,
		// still lit.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		menu(screen, R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(lit, repeat.getColorFilter());
		assertTrue(prepared().findItem(R.id.repeat_mode_all).isChecked());

		menu(screen, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// Kept to show that the refresh rebuilds the items: afterwards, index 3 holds a new object
		// with the same title.
		Object episode = ((ListView) screen.findViewById(R.id.recycler)).getAdapter().getItem(3);
		options(screen).performIdentifierAction(R.id.refresh, 0);
		// The refresh item's action view stays expanded until the EXPAND request is run.
		assertTrue(options(screen).findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(MANAGER + "EXPAND", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
		ScreenTestSupport.runStartedServices();
		assertFalse(options(screen).findItem(R.id.refresh).isActionViewExpanded());
		assertEquals("Tone 1|Tone 2|Live stream|Episode 1|Episode 2", titles(screen));
		assertNotSame(episode, ((ListView) screen.findViewById(R.id.recycler)).getAdapter().getItem(3));
		// After the expand, the manager reports the list as saved, and its file is in the app's
		// files directory.
		assertEquals(PlaylistStatus.SAVED, Audio253200_PlaylistManager.readStatus(screen));
		assertTrue(new File(screen.getFilesDir(), Audio253200.Audio253200_PLAYLIST_FILENAME).exists());
	}

	@Test
	public void contextMenuShowsTrackInfoForAnAssetAndAStreamAndSharesATrack() throws Exception {
		open();
		// Row 0 is an asset, so its tags come from the file and no stream status shows.
		contextItem(screen, 0, R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog info = awaitInfoDialog();
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		close(screen, info);

		contextItem(screen, 2, R.string.audio_context_menu_track_info);
		info = awaitInfoDialog();
		// The stream title, a blank line, then the song from the local status page.
		assertEquals("Live stream\n\nTest Artist - Live Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
		close(screen, info);

		contextItem(screen, 2, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// For the stream, the share text is its title, a space and the stream_url string.
		assertEquals(screen.getString(R.string.listening_to, "Live stream " + screen.getString(R.string.stream_url)),
				share.getStringExtra(Intent.EXTRA_TEXT));

		// A stream whose server has no status page: the dialog shows the playlist's fields, and
		// the server is not asked again.
		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system pick a free port. Each request is counted and answered 404 with
		// no body, the -1 length.
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		down.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		down.start();
		try {
			((AudioItem) settledList(screen).getAdapter().getItem(2)).uri = "http://127.0.0.1:" + down.getAddress().getPort() + "/stream";
			for (int i = 0; i < 2; i++) {
				contextItem(screen, 2, R.string.audio_context_menu_track_info);
				info = awaitInfoDialog();
				assertEquals("Live stream", text(info, R.id.title_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
				close(screen, info);
			}
		} finally {
			// Stops with no wait, even when an assertion above failed.
			down.stop(0);
		}
		assertEquals(1, asked.get());
	}

	@Test
	public void rotationKeepsTheTrackInfoDialogTheTitleAndThePlayingTrack() throws Exception {
		open();
		settledRow(screen, 0).performClick();
		ScreenTestSupport.runStartedServices();
		contextItem(screen, 0, R.string.audio_context_menu_track_info);
		awaitInfoDialog();

		// Rotates the screen; the services run after recreate so the new screen gets its list and
		// the playing track.
		controller.recreate();
		screen = controller.get();
		ScreenTestSupport.runStartedServices();
		// The latest dialog is the info dialog, shown again by the new screen with the same tags.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(info, R.id.artist_text));
		assertEquals("Tone 1", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Tone 1|Tone 2|Live stream|Episode 1|Episode 2", titles(screen));
		assertTrue(service.isPlaying());
	}

	@Test
	public void rotationWhileAnAssetsTrackInfoLoadsShowsItOnceThePlaylistArrives() throws Exception {
		open();
		// The lookup is still running when the screen rotates.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextItem(screen, 0, R.string.audio_context_menu_track_info);
		controller.recreate();
		screen = controller.get();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The platform prepares the restored progress dialog while the playlist is still loading.
		screen.onPrepareDialog(3, new ProgressDialog(screen));
		ScreenTestSupport.runStartedServices();
		// Once the playlist arrives, the rebuilt screen must still end in the info dialog with the
		// asset's artist.
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(awaitManagedInfoDialog(screen), R.id.artist_text));
	}

	/** Binds the service as the system would, opens the screen and lets its manager expand the list. */
	private void open() throws Exception {
		// Used by the tests that do not need the manager's first action.
		openAndPeekManager();
	}

	private String openAndPeekManager() throws Exception {
		service = ScreenTestSupport.bindAudioService();
		controller = ScreenTestSupport.openFromDashboard(Audio253200.class);
		screen = controller.get();
		// Peeked before the started services run, while the manager's intent is still pending.
		String action = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction();
		ScreenTestSupport.runStartedServices();
		return action;
	}

	/** The options menu as it opens, its checks set. */
	private Menu prepared() {
		// onPrepareOptionsMenu is called by hand, as the platform does before showing the menu, so
		// the checked items match the current modes.
		screen.onPrepareOptionsMenu(options(screen));
		return options(screen);
	}
}
