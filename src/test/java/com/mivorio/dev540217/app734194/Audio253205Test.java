/*
 * Runs Audio253205 under Robolectric with a bound AudioService, opening it through openLoaded so
 * the playlist is already in the list. Tests drive the player controls, the options menu, the mode
 * indicators and the row context menu, then check the views and the service's Playlist. Track info
 * is asynchronous: selecting it shows a progress dialog while the screen's trackInfoLoader
 * AsyncTask runs. finishTrackInfo waits on that task and idles the looper before it reads the info
 * dialog. Rotation tests recreate the controller and show the progress dialog again by hand. They
 * check whether a pending lookup lands in the new screen or ends in a toast.
 */
package com.mivorio.dev540217.app734194;

import static com.mivorio.dev540217.app734194.ScreenTestSupport.click;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.idleFor;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.list;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.options;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.row;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The screen Audio253205 as the dashboard opens it, with the local stream and feed servers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio253205Test {
	private AudioService audioService;
	private ActivityController<Audio253205> controller;
	private Audio253205 screen;

	@Before
	public void setUp() throws Exception {
		// The servers start and the service is bound before openLoaded opens the screen.
		ScreenTestSupport.start();
		audioService = ScreenTestSupport.bindAudioService();
		// LOAD finds no saved list, so the screen has it EXPANDed (the feed's episodes) and saved.
		controller = ScreenTestSupport.openLoaded(Audio253205.class);
		screen = controller.get();
	}

	@After
	public void tearDown() {
		ScreenTestSupport.stop();
	}

	@Test
	public void opensWithItsTitleListsItsTracksAndPlaysATappedTrack() throws Exception {
		// The title is compared with the string resource rather than a literal.
		assertEquals(screen.getString(R.string.Audio253205_activity_title), screen.getTitle().toString());
		assertEquals(Arrays.asList("Tone 1", "Tone 2", "Live stream", "Episode 1", "Episode 2"), titles());
		assertEquals("Tone 2", ((TextView) row(screen, 1).findViewById(R.id.title)).getText().toString());

		row(screen, 1).performClick();
		ScreenTestSupport.runStartedServices();
		assertTrue(audioService.isPlaying());
		assertEquals("tone2.wav", audioService.getCurrentItem().uri);
		assertEquals("Tone 2", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void controlsDriveTheServiceWhileSeekBarAndTimesFollowAndPausedTimeBlinks() throws Exception {
		// Next with nothing playing starts the first track, Tone 1.
		click(screen, R.id.next);
		assertEquals("Tone 1", audioService.getNowPlayingText());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(ScreenTestSupport.DURATION, seekBar.getMax());
		assertEquals("0:05", text(screen, R.id.time_total));
		// After three seconds of idle, at least one second of progress is expected, and the label
		// must match that progress formatted by TimeFormatter.
		idleFor(3000);
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(screen, R.id.time_current));
		// A drag to 4200 shows 0:04 at once, as the label drops the part below a second. The
		// service position is read only after the queued seek has run, and it may already be past
		// 4200.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4200, true);
		assertEquals("0:04", text(screen, R.id.time_current));
		ScreenTestSupport.idle();
		assertTrue(audioService.getCurrentPosition() >= 4200);

		click(screen, R.id.pause);
		assertTrue(audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View currentTime = screen.findViewById(R.id.time_current);
		// One BlinkController.INTERVAL_MILLIS hides the paused time, and the next shows it again.
		idleFor(BlinkController.INTERVAL_MILLIS);
		assertEquals(View.INVISIBLE, currentTime.getVisibility());
		idleFor(BlinkController.INTERVAL_MILLIS);
		assertEquals(View.VISIBLE, currentTime.getVisibility());

		click(screen, R.id.play);
		assertTrue(audioService.isPlaying());
		click(screen, R.id.next);
		assertEquals("Tone 2", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Tone 1", text(screen, R.id.track_title));
		// The stop item is run through the options menu; once its service has run, progress is 0,
		// the time is 0:00 and the title is empty.
		options(screen).performIdentifierAction(R.id.stop, 0);
		ScreenTestSupport.runStartedServices();
		assertTrue(audioService.isStopped());
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals("", text(screen, R.id.track_title));
	}

	@Test
	public void optionsMenuAndIndicatorsSetShuffleAndRepeatAndGoToCurrentTrackShowsItsToast() {
		Menu menu = options(screen);
		menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
		menu.performIdentifierAction(R.id.repeat_mode_single, 0);
		Playlist playlist = audioService.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// The active tint is the text color of the toolbar theme, applied with SRC_IN.
		int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(screen,
				ThemeUtils.getAttrResourceId(screen, R.attr.toolbar_theme)));
		assertEquals(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

		// A shuffle tap turns SHUFFLE to SEQUENTIAL and drops the active tint; a repeat tap moves
		// ONE_TRACK to ALL_TRACKS and swaps the icon back.
		shuffle.performClick();
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		assertFalse(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN).equals(shuffle.getColorFilter()));
		repeat.performClick();
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// No track is playing here, so go-to-current only shows its toast.
		menu.performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReExpandsThePlaylistThroughItsManager() throws Exception {
		// The playlist from before the refresh is kept to show that the refresh gives the service
		// a new Playlist instance.
		Playlist before = audioService.getPlaylist();
		MenuItem refresh = options(screen).findItem(R.id.refresh);
		options(screen).performIdentifierAction(R.id.refresh, 0);
		// The action view stays expanded until the EXPAND service has run.
		assertTrue(refresh.isActionViewExpanded());
		Intent expand = shadowOf(screen.getApplication()).peekNextStartedService();
		assertEquals("com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.action.EXPAND", expand.getAction());

		ScreenTestSupport.runStartedServices();
		assertFalse(refresh.isActionViewExpanded());
		assertNotSame(before, audioService.getPlaylist());
		assertEquals(Arrays.asList("Tone 1", "Tone 2", "Live stream", "Episode 1", "Episode 2"), titles());
		assertEquals(PlaylistStatus.SAVED, Audio253205_PlaylistManager.getStatus(screen));
	}

	@Test
	public void trackInfoForAnAssetShowsItsTagsAfterTheProgressDialog() throws Exception {
		// Metadata registered on the shadow retriever for the data source named asset feeds the
		// dialog; the year appears, and the album is hidden because none was given.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_GENRE, "Tones");
		selectContextItem(0, R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Dialog info = finishTrackInfo(screen);
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(info, R.id.artist_text));
		assertEquals("2001", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("A short tone", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoForTheLiveStreamShowsItsStatus() throws Exception {
		selectContextItem(2, R.string.audio_context_menu_track_info);
		Dialog info = finishTrackInfo(screen);
		// The expected texts are joined with the platform line separator; the title puts a blank
		// line between the playlist title and the now-playing text.
		String separator = System.getProperty("line.separator");
		assertEquals("Live stream" + separator + separator + "Test Artist - Live Song", text(info, R.id.title_text));
		assertEquals(String.join(separator, "Online", "Listeners: 5 (4 unique)", "Peak listeners: 10",
				"Maximum listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoThatArrivesBeforeARotationCannotBeHadAndShowsTheToast() throws Exception {
		// Waits for the loader to finish in the background, then runs main-thread tasks one at a
		// time, at most ten, until the old screen has cleared pendingTrackInfoItem.
		selectContextItem(2, R.string.audio_context_menu_track_info);
		((AsyncTask<?, ?, ?>) screen.trackInfoLoader).get(10, TimeUnit.SECONDS);
		// The status reaches the old screen, which drops its request before the rotation.
		for (int i = 0; i < 10 && screen.pendingTrackInfoItem != null; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// With the request dropped, the new screen that restores the progress dialog has no info
		// to show and shows the toast instead.
		assertNull(screen.pendingTrackInfoItem);
		rotateWithProgressDialog();
		ScreenTestSupport.idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheListeningToText() {
		selectContextItem(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share is sent as plain text.
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to Tone 2", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rotationKeepsTheNowPlayingTitleTheListAndTheTrackInfoBeingLoaded() throws Exception {
		// Tone 2 plays and the stream's info lookup is in flight when the screen rotates. The list
		// and title come back once the started services run, and the lookup still ends in the new
		// screen's info dialog.
		row(screen, 1).performClick();
		ScreenTestSupport.runStartedServices();
		selectContextItem(2, R.string.audio_context_menu_track_info);

		rotateWithProgressDialog();
		ScreenTestSupport.runStartedServices();
		assertEquals("Tone 2", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(Arrays.asList("Tone 1", "Tone 2", "Live stream", "Episode 1", "Episode 2"), titles());
		Dialog info = finishTrackInfo(screen);
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Online"));
	}

	@Test
	public void rotationWhileAnAssetsTrackInfoLoadsShowsItOnceThePlaylistArrives() throws Exception {
		// The lookup is still running when the screen rotates.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// The no-op executor set just before keeps the lookup from running before recreate.
		selectContextItem(0, R.string.audio_context_menu_track_info);
		controller.recreate();
		screen = controller.get();
		// Clearing the override lets the new screen's tasks run normally again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The platform prepares the restored progress dialog while the playlist is still loading.
		screen.onPrepareDialog(3, new ProgressDialog(screen));
		// The info dialog appears only after the playlist arrives through the started services;
		// finishTrackInfo then waits on whatever loader the new screen holds.
		ScreenTestSupport.runStartedServices();
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(finishTrackInfo(screen), R.id.artist_text));
	}

	/**
	 * Rotates the screen while its "getting track info" dialog (id 3) shows. Robolectric keeps
	 * managed dialogs in its shadow and does not restore them, so the dialog is shown again here
	 * as the platform restores it: the new screen prepares it with the state it was given.
	 */
	private void rotateWithProgressDialog() {
		controller.recreate();
		screen = controller.get();
		// Id 3 is the progress dialog, the same id passed to onPrepareDialog in the test above.
		screen.showDialog(3);
	}

	private List<String> titles() {
		// Titles are read from the adapter's items, so the rows need not be laid out.
		AudioListAdapter adapter = (AudioListAdapter) list(screen).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(adapter.getItem(i).title);
		}
		return titles;
	}

	/** Builds a row's context menu through the adapter's listener and selects an entry. */
	private void selectContextItem(int position, int titleRes) {
		// The first entry whose title equals the resource string goes straight to
		// onContextItemSelected; no menu dialog is shown.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no context item " + screen.getString(titleRes));
	}

	/** Waits for the screen's track-info lookup and returns the info dialog it then shows. */
	private static Dialog finishTrackInfo(Audio253205 screen) throws Exception {
		// A null loader skips the wait, and the dialog is read after idling alone.
		if (screen.trackInfoLoader != null) {
			((AsyncTask<?, ?, ?>) screen.trackInfoLoader).get(10, TimeUnit.SECONDS);
		}
		ScreenTestSupport.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		// The progress dialog must have given way to a showing info dialog.
		assertFalse(info instanceof ProgressDialog);
		assertTrue(info.isShowing());
		return info;
	}
}
