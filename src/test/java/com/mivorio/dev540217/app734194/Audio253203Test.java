/*
 * Tests the Audio253203 screen opened from the dashboard, with a shadow that routes managed dialog
 * calls to Activity's own code, so dialogs are prepared on every show and are restored after
 * rotation. Setup only starts the support and binds the service; each test calls open itself. This
 * lets the refresh test write an unexpanded saved playlist first and see the screen load it. Row
 * titles are read from the laid-out child rows of the list. Context menu entries are chosen by
 * their title from the dialog that a long press opens.
 */
package com.mivorio.dev540217.app734194;

import static com.mivorio.dev540217.app734194.ScreenTestSupport.awaitInfoDialog;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.click;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.idleFor;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.laidOutList;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.row;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen Audio253203 as the app opens it from the dashboard, one test per job: its list and
 * a tap that plays, the controls with the seek bar and times, the options menu, the track context
 * menu, and rotation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio253203Test.ShadowManagedDialogsActivity.class)
public class Audio253203Test {
	/**
	 * Name of the file the playlist is saved under; saveUnexpandedPlaylist writes it and
	 * savedPlaylist reads it back.
	 */
	private static final String PLAYLIST_FILE = "Audio253203_playlist.json";
	private static final String MANAGER_ACTION = "com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.action.";

	private AudioService audioService;
	private ActivityController<Audio253203> controller;
	private Audio253203 screen;

	/**
	 * The screen is not opened here, so that a test can prepare saved data before calling open.
	 */
	@Before
	public void setUp() throws Exception {
		ScreenTestSupport.start();
		audioService = ScreenTestSupport.bindAudioService();
	}

	@After
	public void tearDown() {
		ScreenTestSupport.stop();
	}

	@Test
	public void opensWithItsTitleListsItsTracksAndATapPlaysOne() throws Exception {
		open();
		assertEquals(screen.getString(R.string.Audio253203_activity_title), screen.getTitle().toString());
		assertEquals(Arrays.asList("Tone 1", "Tone 2", "Live stream", "Episode 1", "Episode 2"), rowTitles());

		row(screen, 1).performClick();
		ScreenTestSupport.runStartedServices();
		assertTrue(audioService.isPlaying());
		assertEquals("tone2.wav", audioService.getCurrentItem().uri);
		assertEquals("Tone 2", text(screen, R.id.track_title));
		assertTrue(row(screen, 1).isActivated());
	}

	@Test
	public void controlsSeekBarAndTimesFollowPlayback() throws Exception {
		open();
		row(screen, 0).performClick();
		ScreenTestSupport.runStartedServices();
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(ScreenTestSupport.DURATION, seekBar.getMax());
		assertEquals("0:05", text(screen, R.id.time_total));
		// The pause button is visible and the play button is GONE while playing.
		assertShowing(R.id.pause, R.id.play);

		// 2100 ms passes two second ticks; after seeking to 3000 and idling one more second, the
		// progress must be at least 3000 and below 4100, which allows the one second plus a 100 ms
		// margin.
		idleFor(2100);
		assertEquals("0:02", text(screen, R.id.time_current));
		assertTrue(seekBar.getProgress() >= 2000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		assertEquals("0:03", text(screen, R.id.time_current));
		idleFor(1000);
		assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() < 4100);

		click(screen, R.id.pause);
		assertTrue(audioService.isPaused());
		assertShowing(R.id.play, R.id.pause);
		View currentTime = screen.findViewById(R.id.time_current);
		idleFor(BlinkController.INTERVAL_MILLIS);
		assertEquals(View.INVISIBLE, currentTime.getVisibility());
		idleFor(BlinkController.INTERVAL_MILLIS);
		assertEquals(View.VISIBLE, currentTime.getVisibility());

		click(screen, R.id.play);
		assertTrue(audioService.isPlaying());
		assertShowing(R.id.pause, R.id.play);
		click(screen, R.id.next);
		assertEquals("Tone 2", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Tone 1", text(screen, R.id.track_title));

		// The started services must run before the service reports that it has stopped.
		shadowOf(screen).clickMenuItem(R.id.stop);
		ScreenTestSupport.runStartedServices();
		assertTrue(audioService.isStopped());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertShowing(R.id.play, R.id.pause);
	}

	@Test
	public void optionsMenuSetsShuffleAndRepeatGoesToTheTrackAndRefreshesThePlaylist() throws Exception {
		// The playlist is saved before the screen opens, so the screen starts with four rows and
		// the feed listed as one unexpanded "Podcast" row.
		saveUnexpandedPlaylist();
		open();
		assertEquals(Arrays.asList("Tone 1", "Tone 2", "Live stream", "Podcast"), rowTitles());
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// Read before any mode change, this is the filter used while shuffle is off.
		PorterDuffColorFilter offFilter = (PorterDuffColorFilter) shuffle.getColorFilter();

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		Menu menu = shadowOf(screen).getOptionsMenu();
		// The check marks follow the modes only after onPrepareOptionsMenu runs.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertFalse(offFilter.equals(shuffle.getColorFilter()));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// Clicking the indicators toggles back: shuffle returns to the off filter, and repeat
		// moves from one track to all tracks with the plain repeat icon.
		shuffle.performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(offFilter, shuffle.getColorFilter());
		repeat.performClick();
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		// Refresh starts the manager with EXPAND; once it has run, the feed is replaced by its
		// episodes, the status is SAVED and the saved file includes the second episode.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertEquals(MANAGER_ACTION + "EXPAND",
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
		ScreenTestSupport.runStartedServices();
		assertEquals(Arrays.asList("Tone 1", "Tone 2", "Live stream", "Episode 1", "Episode 2"), rowTitles());
		assertEquals(PlaylistStatus.SAVED, Audio253203_PlaylistManager.readStatus(screen));
		assertTrue(savedPlaylist().contains("episode2.mp3"));
	}

	@Test
	public void trackContextMenuShowsTrackInfoAndShares() throws Exception {
		open();
		chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
		// Just after the choice, the newest dialog is the progress dialog; it is no longer showing
		// once the info dialog arrives.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Dialog info = awaitInfoDialog();
		assertFalse(progress.isShowing());
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(info, R.id.artist_text));
		info.dismiss();

		chooseFromContextMenu(2, R.string.audio_context_menu_track_info);
		info = awaitInfoDialog();
		assertEquals("Live stream\n\nTest Artist - Live Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 5 (4 unique)\n"));
		info.dismiss();

		// With the stream's server down, its status cannot be had: the dialog still opens, with
		// the playlist's fields only.
		ScreenTestSupport.stop();
		// The support is started again as soon as the dialog has arrived, before the asserts and
		// the share step.
		chooseFromContextMenu(2, R.string.audio_context_menu_track_info);
		info = awaitInfoDialog();
		ScreenTestSupport.start();
		assertEquals("Live stream", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();

		chooseFromContextMenu(0, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone 1", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stateSurvivesRotation() throws Exception {
		open();
		row(screen, 1).performClick();
		ScreenTestSupport.runStartedServices();
		// The info dialog for row 1 is left open over a playing track, so both must be restored
		// after the recreate.
		chooseFromContextMenu(1, R.string.audio_context_menu_track_info);
		awaitInfoDialog();

		controller.recreate();
		screen = controller.get();
		// Pending main-thread work runs before the started services, as in open.
		ScreenTestSupport.idle();
		ScreenTestSupport.runStartedServices();
		assertEquals("Tone 2", text(screen, R.id.track_title));
		assertShowing(R.id.pause, R.id.play);
		assertEquals(Arrays.asList("Tone 1", "Tone 2", "Live stream", "Episode 1", "Episode 2"), rowTitles());
		assertTrue(row(screen, 1).isActivated());
		// The newest dialog is the restored info dialog; it shows because the shadow passes dialog
		// handling to Activity's own code.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(info, R.id.artist_text));
	}

	/**
	 * Robolectric's ShadowActivity keeps the managed dialogs in a map of its own: its removeDialog
	 * does not dismiss the dialog and its showDialog prepares a dialog only when it creates it, which
	 * Android's Activity does on every show. This shadow hands those calls to Activity's own code, so
	 * the screen's dialogs behave as on a device, rotation included.
	 */
	@Implements(Activity.class)
	public static class ShadowManagedDialogsActivity extends ShadowActivity {
		/**
		 * direct = true makes the reflector call Activity's original methods instead of this
		 * shadow's, so the overrides below do not call themselves.
		 */
		@ForType(value = Activity.class, direct = true)
		interface ManagedDialogs {
			boolean showDialog(int id, Bundle args);

			void dismissDialog(int id);

			void removeDialog(int id);
		}

		/**
		 * The one-argument form passes null args to the two-argument form, so both routes reach
		 * Activity's code.
		 */
		@Override
		@Implementation
		protected void showDialog(int id) {
			showDialog(id, null);
		}

		@Override
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// realActivity is the activity this shadow stands behind.
			return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
		}

		@Override
		@Implementation
		protected void dismissDialog(int id) {
			reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
		}

		@Override
		@Implementation
		protected void removeDialog(int id) {
			reflector(ManagedDialogs.class, realActivity).removeDialog(id);
		}
	}

	/** Opens the screen from the dashboard and lets its playlist manager load or expand its list. */
	private void open() throws Exception {
		// Pending main-thread work is run first, then the started services, so the manager's load
		// or expansion has finished when open returns.
		controller = ScreenTestSupport.openFromDashboard(Audio253203.class);
		screen = controller.get();
		ScreenTestSupport.idle();
		ScreenTestSupport.runStartedServices();
	}

	/**
	 * Only child rows that have been laid out are read, so the result is the visible rows in
	 * order.
	 */
	private List<String> rowTitles() {
		ListView list = laidOutList(screen);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** Long-presses a row and picks the context menu entry with the given title. */
	private void chooseFromContextMenu(int position, int titleRes) {
		assertTrue(row(screen, position).performLongClick());
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (screen.getString(titleRes).equals(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString())) {
				shadowOf(entries).performItemClick(i);
				return;
			}
		}
		fail("no context menu entry " + screen.getString(titleRes));
	}

	/**
	 * The hidden view must be GONE, not just INVISIBLE.
	 */
	private void assertShowing(int shownId, int hiddenId) {
		assertEquals(View.VISIBLE, screen.findViewById(shownId).getVisibility());
		assertEquals(View.GONE, screen.findViewById(hiddenId).getVisibility());
	}

	/** A saved playlist as the resources give it, its feed not yet expanded. */
	private void saveUnexpandedPlaylist() throws Exception {
		Playlist saved = new Playlist.PlaylistExpander("Audio253203/playlist_734194_540217_253203", null)
				.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio253203_track_files,
						R.array.Audio253203_track_titles, R.array.Audio253203_track_descriptions,
						R.array.Audio253203_track_types)
				.build();
		new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), PLAYLIST_FILE);
	}

	/**
	 * Reads the whole saved file as UTF-8 text so its contents can be searched.
	 */
	private static String savedPlaylist() throws Exception {
		File file = RuntimeEnvironment.getApplication().getFileStreamPath(PLAYLIST_FILE);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
