package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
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
import org.robolectric.shadows.ShadowAlertDialog;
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
		controller = ScreenTestSupport.openFromDashboard(Audio253206.class);
		activity = controller.get();
		ScreenTestSupport.runStartedServices();
	}

	@After
	public void stopServers() {
		ScreenTestSupport.stop();
	}

	@Test
	public void opensWithItsTitleAndListsItsTracks() {
		assertEquals("Audio 8", activity.getTitle().toString());
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			titles.append('|').append(((TextView) row(i).findViewById(R.id.title)).getText());
		}
		assertEquals("|Tone 1|Tone 2|Live stream|Episode 1|Episode 2", titles.toString());
	}

	@Test
	public void aTapPlaysTheTrack() throws Exception {
		row(1).performClick();
		ScreenTestSupport.runStartedServices();
		assertTrue(audioService.isPlaying());
		assertEquals("Tone 2", text(R.id.track_title));
	}

	@Test
	public void controlsSeekBarAndTimesFollowThePlayer() throws Exception {
		click(R.id.next);
		assertEquals("0:05", text(R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("0:02", text(R.id.time_current));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		ScreenTestSupport.idle();
		assertEquals(3000, audioService.getCurrentPosition());
		click(R.id.pause);
		assertTrue(audioService.isPaused());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.INTERVAL_MILLIS));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.next);
		assertEquals("Tone 2", audioService.getNowPlayingText());
	}

	@Test
	public void thePlayingTrackAndTheListSurviveRotation() throws Exception {
		row(1).performClick();
		ScreenTestSupport.runStartedServices();
		activity = controller.recreate().get();
		ScreenTestSupport.runStartedServices();
		assertEquals("Tone 2", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(5, list().getAdapter().getCount());
	}

	@Test
	public void shuffleAndRepeatButtonsSetTheModes() {
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		activity.onOptionsItemSelected(menuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsThroughItsPlaylistManager() throws Exception {
		activity.onOptionsItemSelected(menuItem(R.id.refresh));
		assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
		assertEquals("com.mivorio.dev540217.app734194.Audio253206.PlaylistManager.action.EXPAND",
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
		ScreenTestSupport.runStartedServices();
		assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio253206_PlaylistManager.getStatus(activity));
	}

	@Test
	public void trackInfoShowsAssetTagsStreamStatusOrTheTrackAlone() throws Exception {
		contextMenu(0, "Track info");
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(awaitInfoDialog(), R.id.artist_text));
		contextMenu(2, "Track info");
		assertTrue(text(awaitInfoDialog(), R.id.shoutcast_text).startsWith("Online\nListeners: 5 (4 unique)"));
		// An asset that cannot be opened: the fallback shows the track's own title and description.
		((AudioListAdapter) list().getAdapter()).getItem(1).uri = "missing.wav";
		contextMenu(1, "Track info");
		Dialog info = awaitInfoDialog();
		assertEquals("Another short tone", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void shareSendsTheTrack() {
		contextMenu(1, "Share");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Tone 2", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		ScreenTestSupport.runStartedServices();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private MenuItem menuItem(int id) {
		return shadowOf(activity).getOptionsMenu().findItem(id);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.recycler);
	}

	/** The list's row at a position, after laying the list out. */
	private View row(int position) {
		ListView list = list();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Long-presses a row and picks an entry of the context menu it opens. */
	private void contextMenu(int position, String entry) {
		assertTrue(row(position).performLongClick());
		ScreenTestSupport.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		int i = 0;
		while (!entry.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
			i++;
		}
		shadowOf(menu).clickOnItem(i);
	}

	/** Waits up to ten seconds for the track info lookup to end in the info dialog. */
	private Dialog awaitInfoDialog() throws Exception {
		for (long end = System.currentTimeMillis() + 10000; shadowOf(activity).getDialogById(3) != null; Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ScreenTestSupport.idle();
		}
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		return dialog;
	}
}
