package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The screen Audio253202 as the dashboard opens it, one test per job, against the real
 * AudioService and its Audio253202_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio253202Test {
	private static final String TRACKS = "Tone 1|Tone 2|Live stream|Episode 1|Episode 2";

	private AudioService service;
	private ActivityController<Audio253202> controller;
	private Audio253202 screen;

	@Before
	public void setUp() throws Exception {
		ScreenTestSupport.start();
		service = ScreenTestSupport.bindAudioService();
		controller = ScreenTestSupport.openFromDashboard(Audio253202.class);
		screen = controller.get();
		ScreenTestSupport.runStartedServices();
	}

	@After
	public void tearDown() {
		ScreenTestSupport.stop();
	}

	@Test
	public void opensFromTheDashboardWithItsTitleAndListsItsTracks() {
		assertEquals(screen.getString(R.string.Audio253202_activity_title), screen.getTitle().toString());
		assertEquals(TRACKS, titles());
	}

	@Test
	public void aTapPlaysTheTrack() throws Exception {
		row(1).performClick();
		ScreenTestSupport.runStartedServices();
		assertTrue(service.isPlaying());
		assertEquals("Tone 2", service.getCurrentItem().title);
		assertEquals("Tone 2", text(R.id.track_title));
	}

	@Test
	public void thePlayingTrackAndTheListSurviveRotation() throws Exception {
		row(1).performClick();
		ScreenTestSupport.runStartedServices();
		screen = controller.recreate().get();
		ScreenTestSupport.runStartedServices();
		assertEquals("Tone 2", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(TRACKS, titles());
	}

	@Test
	public void theWiredControlsPlayPauseSkipAndStop() throws Exception {
		click(R.id.play);
		assertEquals("Tone 1", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals("Tone 2", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone 1", text(R.id.track_title));
		menu(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void theSeekBarAndTimesFollowPlaybackAndTheTimeBlinksWhilePaused() throws Exception {
		click(R.id.play);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(ScreenTestSupport.DURATION, seekBar.getMax());
		assertEquals("0:05", text(R.id.time_total));
		// The current time follows each second; half a second more lets the second tick land.
		advance(2500);
		assertEquals("0:02", text(R.id.time_current));
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		assertEquals("0:04", text(R.id.time_current));
		ScreenTestSupport.idle();
		assertEquals(4000, service.getCurrentPosition());

		click(R.id.pause);
		advance(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		advance(500);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void shuffleAndRepeatToggleTheirIndicatorsAndMenuChecks() throws Exception {
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		Object lit = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(lit, shuffle.getColorFilter());
		menu(R.id.shuffle_mode_off);
		assertNotEquals(lit, shuffle.getColorFilter());

		click(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		screen.onPrepareOptionsMenu(options());
		assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception {
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsAndSavesThePlaylistThroughItsManager() throws Exception {
		options().performIdentifierAction(R.id.refresh, 0);
		assertTrue(options().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager.action.EXPAND",
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
		ScreenTestSupport.runStartedServices();
		assertFalse(options().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(TRACKS, titles());
		assertEquals(PlaylistStatus.SAVED, Audio253202_PlaylistManager.readStatus(screen));
		assertTrue(new File(screen.getFilesDir(), Audio253202.Audio253202_PLAYLIST_FILENAME).exists());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
		contextItem(0, R.string.audio_context_menu_track_info);
		Dialog info = awaitInfoDialog();
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(info, R.id.artist_text));
		close(info);

		contextItem(2, R.string.audio_context_menu_track_info);
		info = awaitInfoDialog();
		assertEquals("Live stream\n\nTest Artist - Live Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void trackInfoFallsBackToThePlaylistFieldsAndRemembersADeadStream() throws Exception {
		((AudioItem) list().getAdapter().getItem(1)).uri = "missing.wav";
		contextItem(1, R.string.audio_context_menu_track_info);
		Dialog info = awaitInfoDialog();
		assertEquals("Another short tone", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		close(info);

		String dead = "http://127.0.0.1:1/stream";
		((AudioItem) list().getAdapter().getItem(2)).uri = dead;
		contextItem(2, R.string.audio_context_menu_track_info);
		info = awaitInfoDialog();
		assertEquals("Live stream", text(info, R.id.title_text));
		assertEquals(dead, screen.lastBadHtml);
	}

	@Test
	public void shareSendsTheTrackFromTheContextMenuAndTheOptionsMenu() throws Exception {
		contextItem(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Live stream " + screen.getString(R.string.stream_url)),
				share.getStringExtra(Intent.EXTRA_TEXT));

		row(0).performClick();
		ScreenTestSupport.runStartedServices();
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Tone 1"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	private ListView list() {
		ScreenTestSupport.idle();
		return (ListView) screen.findViewById(R.id.recycler);
	}

	private String titles() {
		ListView list = list();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.append(i > 0 ? "|" : "").append(((AudioItem) list.getAdapter().getItem(i)).title);
		}
		return titles.toString();
	}

	private View row(int position) {
		ListView list = list();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		ScreenTestSupport.runStartedServices();
	}

	private void menu(int id) throws Exception {
		options().performIdentifierAction(id, 0);
		ScreenTestSupport.runStartedServices();
	}

	private Menu options() {
		return shadowOf(screen).getOptionsMenu();
	}

	/** Long-presses a row and picks an entry of the context menu that opens. */
	private void contextItem(int position, int titleRes) {
		assertTrue(row(position).performLongClick());
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (screen.getString(titleRes).equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(entries).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no entry " + screen.getString(titleRes));
	}

	/** Closes and drops the info dialog, so the next lookup builds and fills its own. */
	private void close(Dialog info) {
		info.dismiss();
		screen.removeDialog(2);
	}

	/** Waits for the lookup to end and the track info dialog to show. */
	private static Dialog awaitInfoDialog() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
			ScreenTestSupport.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
