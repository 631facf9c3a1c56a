/*
 * Drives the Audio253201 screen under Robolectric and checks each job it does against the bound
 * AudioService: the list, a tap that plays, the player controls with their times, the options
 * menu, the track context menu and rotation. Every test gets a fresh setup in a fixed order: the
 * support is started, the service is bound, and the screen is opened through ScreenTestSupport.
 * The After method stops the support again. Most actions are followed by runStartedServices or an
 * idle step before the asserts, and timed behaviour is reached by advancing the scheduler with
 * idleFor.
 */
package com.mivorio.dev540217.app734194;

import static com.mivorio.dev540217.app734194.ScreenTestSupport.awaitManagedInfoDialog;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.click;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.contextMenu;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.idleFor;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.list;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.menuItem;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.row;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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

/**
 * The screen Audio253201 as the dashboard opens it: its list, the player controls, the options
 * menu, the track context menu and rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio253201Test {
	/**
	 * Intent action prefix for the screen's playlist manager; the refresh test appends a name such
	 * as EXPAND and compares it with the action of the intent the screen starts.
	 */
	private static final String MANAGER = "com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.action.";

	private AudioService audioService;
	/**
	 * Kept so the rotation test can recreate the screen; after a recreate, activity must be read
	 * from it again because the old instance is gone.
	 */
	private ActivityController<Audio253201> controller;
	private Audio253201 activity;

	/**
	 * JUnit runs this before each test, so no test sees the screen, list or service state that
	 * another test left behind.
	 */
	@Before
	public void openScreen() throws Exception {
		ScreenTestSupport.start();
		audioService = ScreenTestSupport.bindAudioService();
		controller = ScreenTestSupport.openLoaded(Audio253201.class);
		activity = controller.get();
	}

	/**
	 * JUnit runs this after every test, failing ones included, so the support started in
	 * openScreen is always stopped.
	 */
	@After
	public void stopServers() {
		ScreenTestSupport.stop();
	}

	@Test
	public void opensWithItsTitleListsItsTracksAndPlaysTheTappedOne() throws Exception {
		assertEquals("Audio 3", activity.getTitle().toString());
		// rowTitles joins the row titles with "|", so all five tracks and their order are checked
		// in one string compare.
		assertEquals("Tone 1|Tone 2|Live stream|Episode 1|Episode 2", rowTitles());

		// Row 1 is the second track; the started services must run before the service reports it
		// as playing.
		row(activity, 1).performClick();
		ScreenTestSupport.runStartedServices();
		assertTrue(audioService.isPlaying());
		assertEquals("tone2.wav", audioService.getCurrentItem().uri);
		assertEquals("Tone 2", text(activity, R.id.track_title));
		// The row of the current track is marked as activated.
		assertTrue(row(activity, 1).isActivated());
	}

	@Test
	public void controlsPlayPauseSkipAndStopWhileTheTimesFollow() throws Exception {
		// Pressing next with nothing playing starts at the first track, as the following assert
		// shows.
		click(activity, R.id.next);
		assertEquals("Tone 1", audioService.getNowPlayingText());
		assertEquals("0:05", text(activity, R.id.time_total));
		// At 2500 ms two whole seconds have passed, so the current time reads 0:02 and the
		// progress in milliseconds divided by 1000 gives 2.
		idleFor(2500);
		assertEquals("0:02", text(activity, R.id.time_current));
		assertEquals(2, seekBar().getProgress() / 1000);

		// The listener is called directly with fromUser true and a progress of 3000 ms; the label
		// changes at once, but the service reports the new position only after the idle step.
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 3000, true);
		assertEquals("0:03", text(activity, R.id.time_current));
		ScreenTestSupport.idle();
		assertEquals(3000, audioService.getCurrentPosition());

		click(activity, R.id.pause);
		assertTrue(audioService.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View currentTime = activity.findViewById(R.id.time_current);
		// After one blink interval the paused time is hidden, and after a second interval it is
		// shown again.
		idleFor(BlinkController.INTERVAL_MILLIS);
		assertEquals(View.INVISIBLE, currentTime.getVisibility());
		idleFor(BlinkController.INTERVAL_MILLIS);
		assertEquals(View.VISIBLE, currentTime.getVisibility());

		click(activity, R.id.play);
		assertTrue(audioService.isPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		click(activity, R.id.next);
		assertEquals("Tone 2", audioService.getNowPlayingText());
		click(activity, R.id.prev);
		assertEquals("Tone 1", audioService.getNowPlayingText());

		// Stop is reached only through the options menu; once the services run, the time goes back
		// to 0:00 and the title is cleared.
		activity.onOptionsItemSelected(menuItem(activity, R.id.stop));
		ScreenTestSupport.runStartedServices();
		assertTrue(audioService.isStopped());
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("", text(activity, R.id.track_title));
	}

	@Test
	public void optionsMenuAndModeButtonsSetShuffleRepeatAndRefreshTheList() throws Exception {
		ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		// The filter is captured before the click so the change to the lit state can be detected.
		Object inactiveFilter = shuffle.getColorFilter();
		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertFalse(inactiveFilter.equals(shuffle.getColorFilter()));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());

		activity.onOptionsItemSelected(menuItem(activity, R.id.repeat_mode_single));
		ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
		// The checks on menu items are updated only by onPrepareOptionsMenu, so it is called by
		// hand here.
		activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
		assertTrue(menuItem(activity, R.id.repeat_mode_single).isChecked());
		assertTrue(menuItem(activity, R.id.shuffle_mode_on).isChecked());
		// From one-track repeat, a tap on the indicator moves on to repeating all tracks.
		repeat.performClick();
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

		// Nothing is playing in this test, so the screen has no track to go to.
		activity.onOptionsItemSelected(menuItem(activity, R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		// While the manager works, the refresh item's action view is expanded;
		// peekNextStartedService reads the intent without removing it, so runStartedServices still
		// runs it, and the item then collapses.
		activity.onOptionsItemSelected(menuItem(activity, R.id.refresh));
		assertTrue(menuItem(activity, R.id.refresh).isActionViewExpanded());
		Intent expand = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(MANAGER + "EXPAND", expand.getAction());
		ScreenTestSupport.runStartedServices();
		assertFalse(menuItem(activity, R.id.refresh).isActionViewExpanded());
		assertEquals("Tone 1|Tone 2|Live stream|Episode 1|Episode 2", rowTitles());
		assertEquals(PlaylistStatus.SAVED, Audio253201_PlaylistManager.readStatus(activity));
	}

	@Test
	public void contextMenuShowsTrackInfoAndSharesTheTrack() throws Exception {
		// Dialog id 3 holds the ProgressDialog shown while the track info loads.
		contextMenu(activity, 0, "Track info");
		assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
		AlertDialog info = awaitManagedInfoDialog(activity);
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(info, R.id.artist_text));
		assertEquals("A short tone", text(info, R.id.description_text));
		info.getButton(Dialog.BUTTON_POSITIVE).performClick();

		// The screen's onPrepareDialog refills the managed dialog at each showDialog; the
		// host's dialog stand-in prepares a dialog only when it is made anew.
		activity.removeDialog(2);
		// Row 2 is the live stream; its title carries the stream's own metadata and the extra text
		// begins with the listener counts.
		contextMenu(activity, 2, "Track info");
		info = awaitManagedInfoDialog(activity);
		assertTrue(text(info, R.id.title_text).endsWith("Test Artist - Live Song"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 5 (4 unique)"));

		// A stream whose server does not answer: the dialog opens without the stream part, and the
		// stream is remembered as failing.
		activity.removeDialog(2);
		ListView list = (ListView) activity.findViewById(R.id.recycler);
		((AudioListAdapter) list.getAdapter()).getItem(2).uri = "http://127.0.0.1:1/stream";
		contextMenu(activity, 2, "Track info");
		info = awaitManagedInfoDialog(activity);
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("http://127.0.0.1:1/stream", activity.lastBadUrl);

		// The share text is built from the title of the chosen row.
		contextMenu(activity, 1, "Share");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone 2", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playingTrackTitleAndTrackInfoSurviveRotation() throws Exception {
		// A track is left playing and an info dialog left open, so both must come back after the
		// recreate.
		row(activity, 1).performClick();
		ScreenTestSupport.runStartedServices();
		contextMenu(activity, 0, "Track info");
		awaitManagedInfoDialog(activity);

		controller.recreate();
		activity = controller.get();
		assertEquals("Tone 2", text(activity, R.id.track_title));
		// The services are run again after the recreate before the row highlight and the controls
		// are checked.
		ScreenTestSupport.runStartedServices();
		assertTrue(row(activity, 1).isActivated());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertTrue(seekBar().isEnabled());
		// The framework shows a managed dialog again after rotation; the host's dialog stand-in
		// does not, so the test does, and the screen fills it from its saved state.
		activity.showDialog(2);
		Dialog info = shadowOf(activity).getDialogById(2);
		// The dialog shows row 0's track rather than the playing one, which shows it was filled
		// from the saved state.
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(info, R.id.artist_text));
	}

	/**
	 * The view is looked up on each call because activity changes after a recreate.
	 */
	private SeekBar seekBar() {
		return (SeekBar) activity.findViewById(R.id.seekbar);
	}

	/**
	 * A separator goes before every title except the first, so two rows give "Tone 1|Tone 2".
	 */
	private String rowTitles() {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
			titles.append(i == 0 ? "" : "|").append(((TextView) row(activity, i).findViewById(R.id.title)).getText());
		}
		return titles.toString();
	}
}
