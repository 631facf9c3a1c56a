/*
 * Drives Audio253204 under Robolectric the way the dashboard opens it, with a bound AudioService
 * and the servers that ScreenTestSupport starts before each test and stops after it. Each test
 * acts on the screen's list, player controls, options menu or row context menu. It then checks
 * both the views and the service those actions reach. Actions that start a service only take
 * effect after runStartedServices, and timed UI such as the seek bar and the blinking time only
 * moves when the main looper is idled for a duration. Track info is reached through a row's
 * context menu: a progress dialog shows first, then the info dialog replaces it. Rotation is
 * checked by recreating the controller.
 */
package com.mivorio.dev540217.app734194;

import static com.mivorio.dev540217.app734194.ScreenTestSupport.awaitInfoDialog;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.click;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.laidOutList;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The screen as the dashboard opens it: its playlist (two tone assets, the live stream and the
 * podcast feed's episodes) comes through its PlaylistManager, and it plays through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio253204Test {
	/**
	 * Prefix of the PlaylistManager's intent actions; the refresh test appends EXPAND to it to
	 * match the action of the service the screen starts.
	 */
	private static final String MANAGER = "com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.action.";

	private AudioService service;
	private ActivityController<Audio253204> controller;
	private Audio253204 screen;

	/**
	 * Order matters: the servers start before the service is bound and the screen is opened. The
	 * queued main-thread work and the started services run last, so each test begins after the
	 * screen's startup work is done.
	 */
	@Before
	public void setUp() throws Exception {
		ScreenTestSupport.start();
		service = ScreenTestSupport.bindAudioService();
		controller = ScreenTestSupport.openFromDashboard(Audio253204.class);
		screen = controller.get();
		ScreenTestSupport.idle();
		ScreenTestSupport.runStartedServices();
	}

	@After
	public void tearDown() {
		// Pairs with start in setUp, so each test brings the servers up and down on its own.
		ScreenTestSupport.stop();
	}

	@Test
	public void opensWithItsTitleListsItsTracksAndPlaysATappedTrack() throws Exception {
		assertEquals("Audio 6", screen.getTitle().toString());
		ListView list = list();
		// Five rows: two tones, the live stream at row 2, and the feed's episodes from row 3.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Tone 1", rowTitle(0));
		assertEquals("Live stream", rowTitle(2));
		assertEquals("Episode 1", rowTitle(3));

		// The service is asserted only after runStartedServices has run what the tap started.
		list.getChildAt(1).performClick();
		ScreenTestSupport.runStartedServices();

		assertTrue(service.isPlaying());
		assertEquals("tone2.wav", service.getCurrentItem().uri);
		assertEquals("Tone 2", text(screen, R.id.track_title));
		// The playing row is marked activated, and the play button is swapped for pause.
		assertTrue(list.getChildAt(1).isActivated());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
	}

	@Test
	public void controlsSeekBarAndTimesFollowPlaybackAndThePausedTimeBlinks() throws Exception {
		list().getChildAt(0).performClick();
		ScreenTestSupport.runStartedServices();
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		// The seek bar's maximum is the track's duration, which the total-time label shows as
		// 0:05.
		assertEquals(ScreenTestSupport.DURATION, seekBar.getMax());
		assertEquals("0:05", text(screen, R.id.time_total));

		// Idling the main looper for one second advances playback, so the label reads 0:01 and the
		// progress lies in the range from 1000 to below 2000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("0:01", text(screen, R.id.time_current));
		assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 2000);
		// Calls the listener as a user drag would, with fromUser true. The label updates at once
		// to 0:03, while the seek reaches the service only after the queued work has run.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		assertEquals("0:03", text(screen, R.id.time_current));
		ScreenTestSupport.idle();
		assertEquals(3000, service.getCurrentPosition());
		// After another second, playback has moved past the seek point, and the label is the same
		// progress run through TimeFormatter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(seekBar.getProgress() > 3000);
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		View currentTime = view(R.id.time_current);
		// While paused, the current time blinks: it is hidden after 500 ms and shown again after
		// another 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, currentTime.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, currentTime.getVisibility());

		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		click(screen, R.id.next);
		assertEquals("tone2.wav", service.getCurrentItem().uri);
		assertEquals("Tone 2", text(screen, R.id.track_title));
		// Prev from the second track goes back to the first.
		click(screen, R.id.prev);
		assertEquals("tone1.wav", service.getCurrentItem().uri);

		// Stop is an options-menu item; once its service has run, the time resets to 0:00 and play
		// shows again.
		shadowOf(screen).clickMenuItem(R.id.stop);
		ScreenTestSupport.runStartedServices();
		assertTrue(service.isStopped());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void shuffleRepeatGoToCurrentTrackAndRefreshFromTheOptionsMenu() throws Exception {
		ImageButton shuffle = (ImageButton) view(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) view(R.id.indicator_repeat);
		// The play button's filter is taken as the active tint; shuffle starts off, so its filter
		// must differ.
		PorterDuffColorFilter active = (PorterDuffColorFilter) ((ImageButton) view(R.id.play)).getColorFilter();
		assertFalse(active.equals(shuffle.getColorFilter()));

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(active, shuffle.getColorFilter());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		// Single-track repeat swaps the indicator to the repeat-one icon, tints it active, and
		// sets the mode on the service.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(active, repeat.getColorFilter());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		Menu menu = shadowOf(screen).getOptionsMenu();
		// onPrepareOptionsMenu is called by hand so the checked states are refreshed from the
		// current modes before they are read.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

		// Tapping the indicators cycles the modes: shuffle turns off, and repeat moves from one
		// track to all tracks, each announced by a toast.
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// Nothing is playing in this test, so going to the current track only shows a toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		// The row 3 item is kept to show that the refresh replaces the items rather than reusing
		// them.
		Object before = list().getAdapter().getItem(3);
		assertNotNull(menu.findItem(R.id.refresh));
		// The refresh item's action view stays expanded while the EXPAND request waits, and
		// collapses once the started service has run.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(MANAGER + "EXPAND", shadowOf(screen.getApplication()).peekNextStartedService().getAction());
		ScreenTestSupport.runStartedServices();
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(5, list().getAdapter().getCount());
		assertEquals("Episode 2", rowTitle(4));
		assertNotSame(before, list().getAdapter().getItem(3));
		// After the refresh, the manager reports the playlist as saved.
		assertEquals(PlaylistStatus.SAVED, Audio253204_PlaylistManager.getStatus(screen));
	}

	@Test
	public void trackContextMenuShowsAssetTagsStreamStatusAndSharesTheTrack() throws Exception {
		chooseFromContextMenu(0, "Track info");
		// A progress dialog shows while the track info is looked up; awaitInfoDialog then returns
		// the info dialog that follows it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		AlertDialog info = awaitInfoDialog();
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(info, R.id.artist_text));
		assertEquals("A short tone", text(info, R.id.description_text));
		// The stream-status line is hidden for an asset.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		close(info);

		chooseFromContextMenu(2, "Track info");
		info = awaitInfoDialog();
		String title = text(info, R.id.title_text);
		// For the stream, the title starts with the playlist title and ends with the now-playing
		// text, and the status lists the server's listener and bitrate figures.
		assertTrue(title, title.startsWith("Live stream") && title.endsWith("Test Artist - Live Song"));
		String status = text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Online"));
		assertTrue(status, status.contains("Listeners: 5 (4 unique)") && status.contains("Bitrate: 128 kbps"));
		close(info);

		// The stream's server goes away: the dialog shows what the playlist knows, and the stream is
		// not asked again.
		ScreenTestSupport.stop();
		// With the servers down, the dialog falls back to the playlist title, hides the status,
		// and the screen records the stream URL in lastBadUrl. The finally block restarts the
		// servers so the share checks that follow run as before.
		try {
			chooseFromContextMenu(2, "Track info");
			info = awaitInfoDialog();
			assertEquals("Live stream", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals(screen.getString(R.string.stream_url), screen.lastBadUrl);
			close(info);
			// On this second try only idle runs before the info dialog is read; there is no wait
			// for a lookup.
			chooseFromContextMenu(2, "Track info");
			ScreenTestSupport.idle();
			assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
			assertEquals("Live stream", text((AlertDialog) ShadowDialog.getLatestDialog(), R.id.title_text));
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			close((AlertDialog) ShadowDialog.getLatestDialog());
		} finally {
			ScreenTestSupport.start();
		}

		// Sharing from a row's context menu sends ACTION_SEND naming that row's track. The
		// options-menu share, with no track playing, sends a different text.
		chooseFromContextMenu(0, "Share");
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone 1", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Mivorio Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rotationKeepsTheInfoDialogTitleModesAndPlayback() throws Exception {
		// One tap on the repeat indicator gives single-track repeat, which the rotated screen must
		// still show.
		click(screen, R.id.indicator_repeat);
		list().getChildAt(0).performClick();
		ScreenTestSupport.runStartedServices();
		chooseFromContextMenu(0, "Track info");
		awaitInfoDialog();

		// recreate builds a new activity instance; the open info dialog, the title, the repeat
		// icon and playback must carry over to it.
		controller.recreate();
		Audio253204 rotated = controller.get();
		assertNotSame(screen, rotated);
		screen = rotated;
		ScreenTestSupport.idle();
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text((AlertDialog) restored, R.id.artist_text));
		assertEquals("Tone 1", text(screen, R.id.track_title));
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		// Once the started services run, the list holds the service's own playlist item instances,
		// with the playing row activated.
		ScreenTestSupport.runStartedServices();
		assertEquals(5, list().getAdapter().getCount());
		assertTrue(list().getChildAt(0).isActivated());
		assertSame(service.getPlaylist().getItem(0), list().getAdapter().getItem(0));
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}

	/** The list, laid out once what is queued on the main thread has run. */
	private ListView list() {
		ScreenTestSupport.idle();
		return laidOutList(screen);
	}

	/**
	 * getChildAt only reaches rows that are laid out, so the row must be on screen.
	 */
	private String rowTitle(int row) {
		return ((TextView) list().getChildAt(row).findViewById(R.id.title)).getText().toString();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	/** Long-presses a row and picks an entry of the context menu the screen builds for it. */
	private void chooseFromContextMenu(int row, String title) {
		// The long press shows the menu as an AlertDialog, so its entries are the dialog list's
		// items, matched by their text.
		list().getChildAt(row).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (title.equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(entries).performItemClick(i);
				return;
			}
		}
		// Fails the test when no entry carries the title.
		throw new AssertionError("no context menu entry " + title);
	}

	/**
	 * Closes the track-info dialog with its OK button. Robolectric's showDialog prepares a managed
	 * dialog only when it creates it (the platform prepares it on every show), so the closed dialog
	 * is also dropped: the next show then creates and prepares it as the platform's would.
	 */
	private void close(AlertDialog info) {
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTestSupport.idle();
		// The OK button must have dismissed the dialog once the queued work ran.
		assertFalse(info.isShowing());
		screen.removeDialog(2);
	}
}
