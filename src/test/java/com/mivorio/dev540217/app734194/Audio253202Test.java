/*
 * Tests the Audio253202 screen opened from the dashboard, each test covering one job against the
 * real AudioService and the screen's playlist manager. Before each test the support is started,
 * the service bound and the screen opened. After each test the support is stopped. The static
 * helpers do the work of settled rows, clicks, menu picks, context menu entries and waits for the
 * info dialog. Most expected strings come from the app's resources, so the tests follow changes to
 * the wording.
 */
package com.mivorio.dev540217.app734194;

import static com.mivorio.dev540217.app734194.ScreenTestSupport.awaitInfoDialog;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The screen Audio253202 as the dashboard opens it, one test per job, against the real
 * AudioService and its Audio253202_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio253202Test {
	/**
	 * The five titles in list order, joined with "|" as titles(screen) returns them; the open,
	 * rotation and refresh tests all compare against it.
	 */
	private static final String TRACKS = "Tone 1|Tone 2|Live stream|Episode 1|Episode 2";

	private AudioService service;
	private ActivityController<Audio253202> controller;
	private Audio253202 screen;

	/**
	 * Runs before each test, so each one starts from a freshly opened screen and a newly bound
	 * service.
	 */
	@Before
	public void setUp() throws Exception {
		ScreenTestSupport.start();
		service = ScreenTestSupport.bindAudioService();
		controller = ScreenTestSupport.openLoaded(Audio253202.class);
		screen = controller.get();
	}

	@After
	public void tearDown() {
		ScreenTestSupport.stop();
	}

	@Test
	public void opensFromTheDashboardWithItsTitleAndListsItsTracks() {
		// The title is compared with the string resource rather than with a literal.
		assertEquals(screen.getString(R.string.Audio253202_activity_title), screen.getTitle().toString());
		assertEquals(TRACKS, titles(screen));
	}

	@Test
	public void aTapPlaysTheTrack() throws Exception {
		// settledRow is used here so the tap lands on a row that is already in place.
		settledRow(screen, 1).performClick();
		ScreenTestSupport.runStartedServices();
		assertTrue(service.isPlaying());
		assertEquals("Tone 2", service.getCurrentItem().title);
		assertEquals("Tone 2", text(screen, R.id.track_title));
	}

	@Test
	public void thePlayingTrackAndTheListSurviveRotation() throws Exception {
		settledRow(screen, 1).performClick();
		ScreenTestSupport.runStartedServices();
		// recreate returns the controller and get gives the new instance; the services are run
		// again before the title and the pause button are checked.
		screen = controller.recreate().get();
		ScreenTestSupport.runStartedServices();
		assertEquals("Tone 2", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(TRACKS, titles(screen));
	}

	@Test
	public void theWiredControlsPlayPauseSkipAndStop() throws Exception {
		// Play with nothing queued starts the first track and hides the play button entirely
		// (GONE, not INVISIBLE).
		click(screen, R.id.play);
		assertEquals("Tone 1", text(screen, R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.next);
		assertEquals("Tone 2", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Tone 1", text(screen, R.id.track_title));
		// Stop has no button of its own in this test and is reached through the options menu.
		menu(screen, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void theSeekBarAndTimesFollowPlaybackAndTheTimeBlinksWhilePaused() throws Exception {
		click(screen, R.id.play);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The seek bar's maximum equals the track length in milliseconds, which is shown as 0:05.
		assertEquals(ScreenTestSupport.DURATION, seekBar.getMax());
		assertEquals("0:05", text(screen, R.id.time_total));
		// The current time follows each second; half a second more lets the second tick land.
		idleFor(2500);
		assertEquals("0:02", text(screen, R.id.time_current));
		// Seeking to 4000 ms shows 0:04 at once; the service's position catches up only after the
		// idle step.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		assertEquals("0:04", text(screen, R.id.time_current));
		ScreenTestSupport.idle();
		assertEquals(4000, service.getCurrentPosition());

		click(screen, R.id.pause);
		// Two half-second steps while paused: the first hides the current time, the second shows
		// it again.
		idleFor(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void shuffleAndRepeatToggleTheirIndicatorsAndMenuChecks() throws Exception {
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// The play button's filter serves as the reference for the lit colour: with shuffle on,
		// the indicator matches it, and after the menu turns shuffle off it no longer does.
		Object lit = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(lit, shuffle.getColorFilter());
		menu(screen, R.id.shuffle_mode_off);
		assertNotEquals(lit, shuffle.getColorFilter());

		// From the starting mode, one click on the repeat indicator gives the one-track icon; the
		// menu then sets all tracks, and the menu is prepared by hand so its check marks are
		// current.
		click(screen, R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		menu(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		screen.onPrepareOptionsMenu(options(screen));
		assertTrue(options(screen).findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception {
		// No track has been played, so the screen reports that there is none.
		menu(screen, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsAndSavesThePlaylistThroughItsManager() throws Exception {
		// performIdentifierAction triggers the refresh item just as a tap would, expanding its
		// action view until the started manager service has run; after that the list is unchanged,
		// the status is SAVED and the playlist file exists.
		options(screen).performIdentifierAction(R.id.refresh, 0);
		assertTrue(options(screen).findItem(R.id.refresh).isActionViewExpanded());
		assertEquals("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager.action.EXPAND",
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
		ScreenTestSupport.runStartedServices();
		assertFalse(options(screen).findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(TRACKS, titles(screen));
		assertEquals(PlaylistStatus.SAVED, Audio253202_PlaylistManager.readStatus(screen));
		assertTrue(new File(screen.getFilesDir(), Audio253202.Audio253202_PLAYLIST_FILENAME).exists());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
		// Row 0 is an asset, so the artist comes from its own tags; the dialog is closed through
		// the screen before the next request.
		contextItem(screen, 0, R.string.audio_context_menu_track_info);
		Dialog info = awaitInfoDialog();
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(info, R.id.artist_text));
		close(screen, info);

		contextItem(screen, 2, R.string.audio_context_menu_track_info);
		info = awaitInfoDialog();
		// For the stream, the title joins the playlist title, a blank line and the stream's
		// current song, and the status text includes the bitrate of 128.
		assertEquals("Live stream\n\nTest Artist - Live Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void trackInfoFallsBackToThePlaylistFieldsAndRemembersADeadStream() throws Exception {
		((AudioItem) settledList(screen).getAdapter().getItem(1)).uri = "missing.wav";
		contextItem(screen, 1, R.string.audio_context_menu_track_info);
		Dialog info = awaitInfoDialog();
		assertEquals("Another short tone", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		close(screen, info);

		// A stream URL on which nothing answers; the title shows only the playlist title and the
		// screen records the URL as failing.
		String dead = "http://127.0.0.1:1/stream";
		((AudioItem) settledList(screen).getAdapter().getItem(2)).uri = dead;
		contextItem(screen, 2, R.string.audio_context_menu_track_info);
		info = awaitInfoDialog();
		assertEquals("Live stream", text(info, R.id.title_text));
		assertEquals(dead, screen.lastBadUrl);
	}

	@Test
	public void shareSendsTheTrackFromTheContextMenuAndTheOptionsMenu() throws Exception {
		// For a stream, the share text is the title, a space and the stream_url string.
		contextItem(screen, 2, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Live stream " + screen.getString(R.string.stream_url)),
				share.getStringExtra(Intent.EXTRA_TEXT));

		// The options menu shares the playing track, so one is played first.
		settledRow(screen, 0).performClick();
		ScreenTestSupport.runStartedServices();
		menu(screen, R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Tone 1"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
