/*
 * Checks Audio253206 under Robolectric, with each test covering one job: listing, tap to play, the
 * transport controls, rotation, shuffle and repeat, go-to-current, refresh, track info and
 * sharing. Each test starts the servers, binds AudioService and opens the screen loaded through
 * ScreenTestSupport, then stops the servers afterwards. Actions that start services are followed
 * by runStartedServices, and time-based UI is moved by idling the main looper.
 */
package com.mivorio.dev540217.app734194;

import static com.mivorio.dev540217.app734194.ScreenTestSupport.awaitManagedInfoDialog;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.click;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.contextMenu;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.list;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.menuItem;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.row;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The screen Audio253206 as the dashboard opens it, one test per job.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio253206Test {
	private AudioService audioService;
	private ActivityController<Audio253206> controller;
	private Audio253206 activity;

	@Before
	public void openScreen() throws Exception {
		ScreenTestSupport.start();
		audioService = ScreenTestSupport.bindAudioService();
		controller = ScreenTestSupport.openLoaded(Audio253206.class);
		activity = controller.get();
	}

	@After
	public void stopServers() {
		ScreenTestSupport.stop();
	}

	@Test
	public void opensWithItsTitleAndListsItsTracks() {
		assertEquals("Audio 8", activity.getTitle().toString());
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
			// Each title gets a leading bar, so the whole order is checked in one string.
			titles.append('|').append(((TextView) row(activity, i).findViewById(R.id.title)).getText());
		}
		assertEquals("|Tone 1|Tone 2|Live stream|Episode 1|Episode 2", titles.toString());
		// Nothing plays at start, so play shows and pause is gone.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void aTapPlaysTheTrack() throws Exception {
		row(activity, 1).performClick();
		ScreenTestSupport.runStartedServices();
		assertTrue(audioService.isPlaying());
		assertEquals("Tone 2", text(activity, R.id.track_title));
	}

	@Test
	public void controlsSeekBarAndTimesFollowThePlayer() throws Exception {
		// Next with nothing playing starts the first track; 2.5 s of idle shows 0:02, as the label
		// drops the half second.
		click(activity, R.id.next);
		assertEquals("0:05", text(activity, R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("0:02", text(activity, R.id.time_current));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		ScreenTestSupport.idle();
		// The drag to 3000 reaches the service once the queued work has run; pause then hides the
		// time after one blink interval.
		assertEquals(3000, audioService.getCurrentPosition());
		click(activity, R.id.pause);
		assertTrue(audioService.isPaused());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.INTERVAL_MILLIS));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		// Next from the first track gives Tone 2.
		click(activity, R.id.next);
		assertEquals("Tone 2", audioService.getNowPlayingText());
	}

	@Test
	public void thePlayingTrackAndTheListSurviveRotation() throws Exception {
		row(activity, 1).performClick();
		ScreenTestSupport.runStartedServices();
		// recreate returns the controller, so get gives the rotated activity.
		activity = controller.recreate().get();
		ScreenTestSupport.runStartedServices();
		assertEquals("Tone 2", text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(5, list(activity).getAdapter().getCount());
	}

	@Test
	public void shuffleAndRepeatButtonsSetTheModes() {
		// From the starting modes, one shuffle tap turns shuffle on, and one repeat tap gives
		// single-track repeat.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		// onOptionsItemSelected is called directly with the screen's own menu item.
		activity.onOptionsItemSelected(menuItem(activity, R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsThroughItsPlaylistManager() throws Exception {
		// The refresh item's action view stays expanded until the EXPAND service started on the
		// application has run.
		activity.onOptionsItemSelected(menuItem(activity, R.id.refresh));
		assertTrue(menuItem(activity, R.id.refresh).isActionViewExpanded());
		assertEquals("com.mivorio.dev540217.app734194.Audio253206.PlaylistManager.action.EXPAND",
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
		ScreenTestSupport.runStartedServices();
		assertFalse(menuItem(activity, R.id.refresh).isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio253206_PlaylistManager.getStatus(activity));
	}

	@Test
	public void trackInfoShowsAssetTagsStreamStatusOrTheTrackAlone() throws Exception {
		contextMenu(activity, 0, "Track info");
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(awaitManagedInfoDialog(activity), R.id.artist_text));
		contextMenu(activity, 2, "Track info");
		// The stream's status lines are joined with a newline here.
		assertTrue(text(awaitManagedInfoDialog(activity), R.id.shoutcast_text).startsWith("Online\nListeners: 5 (4 unique)"));
		// An asset that cannot be opened: the fallback shows the track's own title and description.
		((AudioListAdapter) list(activity).getAdapter()).getItem(1).uri = "missing.wav";
		contextMenu(activity, 1, "Track info");
		Dialog info = awaitManagedInfoDialog(activity);
		assertEquals("Another short tone", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void shareSendsTheTrack() {
		contextMenu(activity, 1, "Share");
		Intent share = shadowOf(activity).getNextStartedActivity();
		// The share text names the row's track after "Listening to".
		assertEquals("Listening to Tone 2", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
