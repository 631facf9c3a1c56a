/*
 * Drives the Audio253199 screen end to end under Robolectric. setUp starts the local servers, and
 * each test binds AudioService and opens the screen through open(), then acts on views, menus and
 * context items and checks both the screen and the service. Work that reaches the service or the
 * playlist manager runs only when runStartedServices is called, so the tests call it after each
 * such action. Dialogs are looked up by id, 3 for the progress dialog and 2 for track info, and
 * context items by group, 6 for track info and 4 for share.
 */
package com.mivorio.dev540217.app734194;

import static com.mivorio.dev540217.app734194.ScreenTestSupport.laidOutList;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.row;
import static com.mivorio.dev540217.app734194.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The first audio screen as the app starts it: opened from the dashboard, bound to the real
 * AudioService, its playlist loaded and expanded by its own PlaylistManager, the live stream and
 * the podcast feed served from this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio253199Test {
	/**
	 * The identifier saveTonesPlaylist builds with. PLAYLIST_FILE is the name the playlist is
	 * saved under, and a saved file replaces the screen's default list, as the two-row test shows.
	 */
	private static final String PLAYLIST_ID = "Audio253199/playlist_734194_540217_253199";
	private static final String PLAYLIST_FILE = "Audio253199_playlist.json";

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open() so the tests can compare the screen with the service's state. The controller
	 * is kept so the rotation tests can recreate the same activity.
	 */
	private AudioService service;
	private ActivityController<Audio253199> controller;

	@Before
	public void setUp() throws Exception {
		// Starts the local stream and feed servers; stop() in tearDown shuts them, so each test
		// starts them again.
		ScreenTestSupport.start();
	}

	@After
	public void tearDown() {
		ScreenTestSupport.stop();
	}

	@Test
	public void opensWithItsTitleListsItsTracksAndATapPlaysTheTrack() throws Exception {
		Audio253199 screen = open();

		assertEquals(app.getString(R.string.Audio253199_activity_title), screen.getTitle().toString());
		// The default playlist shows five rows: two tones, the live stream and two feed episodes.
		assertEquals(5, laidOutList(screen).getChildCount());
		assertEquals("Tone 1", rowTitle(screen, 0));
		assertEquals("Live stream", rowTitle(screen, 2));

		// The tap asks the service to play, but playback only begins once the started services are
		// run on the next line.
		row(screen, 1).performClick();
		ScreenTestSupport.runStartedServices();

		assertTrue(service.isPlaying());
		// assertSame checks identity, not equality: the service plays the adapter's own item
		// object.
		assertSame(adapter(screen).getItem(1), service.getCurrentItem());
		assertEquals("Tone 2", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void controlsDriveTheServiceAndTheSeekBarFollowsPlayback() throws Exception {
		Audio253199 screen = open();
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		View currentTime = screen.findViewById(R.id.time_current);

		// With nothing playing, next starts the first track, tone1.wav.
		click(screen, R.id.next);
		assertTrue(service.isPlaying());
		assertEquals("tone1.wav", service.getCurrentItem().uri);
		assertTrue(seekBar.isEnabled());
		// time_total "0:05" means DURATION lies between 5000 and 5999 ms, because the formatter
		// drops the part below a second.
		assertEquals(ScreenTestSupport.DURATION, seekBar.getMax());
		assertEquals("0:05", text(screen, R.id.time_total));
		// 2100 ms of looper time moves playback past two seconds, so the label shows 2100 / 1000 =
		// 2 seconds, "0:02".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(screen, R.id.time_current));
		assertTrue(seekBar.getProgress() >= 2000);
		// The listener is called as a user drag would call it (fromUser true). The label changes
		// at once, but the seek reaches the service only after idle().
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		assertEquals("0:04", text(screen, R.id.time_current));
		ScreenTestSupport.idle();
		assertTrue(service.getCurrentPosition() >= 4000);

		click(screen, R.id.next);
		assertEquals("tone2.wav", service.getCurrentItem().uri);
		click(screen, R.id.prev);
		assertEquals("tone1.wav", service.getCurrentItem().uri);

		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused, the current time blinks. Two samples taken one interval apart must differ,
		// whichever state the first one caught.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.INTERVAL_MILLIS));
		int blink = currentTime.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.INTERVAL_MILLIS));
		assertNotEquals(blink, currentTime.getVisibility());

		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("tone1.wav", service.getCurrentItem().uri);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// After resuming, the time is shown steadily again.
		assertEquals(View.VISIBLE, currentTime.getVisibility());

		// Stop is an options menu item, not a button. Stopping resets both the bar and the label
		// to zero.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		ScreenTestSupport.runStartedServices();
		assertTrue(service.isStopped());
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatShowTheirToastsIconsAndMenuChecks() throws Exception {
		Audio253199 screen = open();
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// The shuffle button's tint before any change is the reference for the off state.
		Object sequentialTint = shuffle.getColorFilter();

		click(screen, R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertNotEquals(sequentialTint, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

		// Each tap on repeat moves to the next mode. The first gives repeat one, with its own
		// icon; the second gives repeat all.
		click(screen, R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

		// Turning both modes off from the menu restores the first tint and the plain repeat icon.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
		assertEquals(sequentialTint, shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		Menu menu = shadowOf(screen).getOptionsMenu();
		// onPrepareOptionsMenu is called by hand, as the platform does before showing the menu, so
		// the checked items match the current modes.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void goToCurrentTrackToastsAndRefreshReexpandsThePlaylistWithTheFeedsEpisodes() throws Exception {
		// The saved two-track playlist is read in place of the default, so only two rows show.
		saveTonesPlaylist("tone1.wav");
		Audio253199 screen = open();
		assertEquals(2, laidOutList(screen).getChildCount());

		// Nothing has played yet, so going to the current track only shows a toast.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// The refresh item's action view stays expanded while the EXPAND request waits. Running
		// the started services delivers the request and collapses the view.
		assertTrue(refresh.isActionViewExpanded());
		Intent expand = shadowOf(screen.getApplication()).peekNextStartedService();
		assertEquals("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.action.EXPAND", expand.getAction());
		ScreenTestSupport.runStartedServices();

		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, laidOutList(screen).getChildCount());
		assertEquals("Episode 1", rowTitle(screen, 3));
		assertEquals("Episode 2", rowTitle(screen, 4));
		// Reading the file back shows that the expanded five-track list was saved as well.
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(app, PLAYLIST_FILE);
		assertEquals(5, saved.getPlaylist(app).size());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAfterTheProgressDialog() throws Exception {
		Audio253199 screen = open();

		// Group 6 on row 0 asks for the asset's tags. The progress dialog (id 3) shows first while
		// the lookup runs.
		assertTrue(screen.onContextItemSelected(contextItem(screen, 0, 6)));
		Dialog progress = shadowOf(screen).getDialogById(3);
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(progress.isShowing());

		Dialog info = awaitInfoDialog(screen);
		// Once the info dialog (id 2) is up, the progress dialog is gone.
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(info, R.id.artist_text));
		assertEquals(View.VISIBLE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("A short tone", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
		Audio253199 screen = open();

		screen.onContextItemSelected(contextItem(screen, 2, 6));
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
		Dialog info = awaitInfoDialog(screen);

		String separator = System.getProperty("line.separator");
		// For the stream, the title text joins the playlist title and the title now playing on the
		// status page, with a blank line between them.
		assertEquals("Live stream" + separator + separator + "Test Artist - Live Song", text(info, R.id.title_text));
		String status = text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
		// The status text is built from string resources filled with the local status page's
		// numbers: 5 and 4 for listeners, 128 for bitrate.
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 5, 4)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoThatCannotBeHadEndsWithTheProgressDialogClosed() throws Exception {
		// The first saved track names a file that does not exist, so its tags cannot be read.
		saveTonesPlaylist("missing.wav");
		Audio253199 screen = open();

		screen.onContextItemSelected(contextItem(screen, 0, 6));
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
		ScreenTestSupport.idle();

		// The failed lookup closes the progress dialog and opens no info dialog.
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void shareSendsListeningToText() throws Exception {
		Audio253199 screen = open();

		// Group 4 on row 3 shares the track. For a feed episode, the text is its title, a space
		// and its URI.
		assertTrue(screen.onContextItemSelected(contextItem(screen, 3, 4)));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		String episode = "Episode 1 " + adapter(screen).getItem(3).uri;
		assertEquals(app.getString(R.string.listening_to, episode), share.getStringExtra(Intent.EXTRA_TEXT));

		row(screen, 0).performClick();
		ScreenTestSupport.runStartedServices();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		share = shadowOf(screen).getNextStartedActivity();
		// For the playing asset track, the share text is its title alone.
		assertEquals(app.getString(R.string.listening_to, "Tone 1"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stateSurvivesRotation() throws Exception {
		Audio253199 screen = open();
		row(screen, 1).performClick();
		ScreenTestSupport.runStartedServices();
		screen.onContextItemSelected(contextItem(screen, 0, 6));
		awaitInfoDialog(screen);

		// recreate destroys and rebuilds the activity as a rotation does. Running the started
		// services then does whatever the new screen requested, such as loading its playlist.
		controller.recreate();
		ScreenTestSupport.runStartedServices();
		Audio253199 rotated = controller.get();

		assertNotSame(screen, rotated);
		assertEquals("Tone 2", text(rotated, R.id.track_title));
		assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
		assertEquals(5, laidOutList(rotated).getChildCount());
		// The platform shows the open info dialog again after a rotation; Robolectric's activity
		// keeps no managed dialogs across recreate, so it is shown as the platform would.
		rotated.showDialog(2);
		Dialog info = shadowOf(rotated).getDialogById(2);
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(info, R.id.artist_text));
		assertTrue(service.isPlaying());
		assertEquals("tone2.wav", service.getCurrentItem().uri);
	}

	@Test
	public void rotationWhileAnAssetsTrackInfoLoadsShowsItOnceThePlaylistArrives() throws Exception {
		Audio253199 screen = open();
		// The lookup is still running when the screen rotates.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		screen.onContextItemSelected(contextItem(screen, 0, 6));
		controller.recreate();
		ShadowPausedAsyncTask.overrideExecutor(null);
		Audio253199 rotated = controller.get();
		// The platform prepares the restored progress dialog while the playlist is still loading.
		rotated.onPrepareDialog(3, new ProgressDialog(rotated));
		// The playlist arrives here, and the info dialog must still follow it.
		ScreenTestSupport.runStartedServices();
		assertEquals(ScreenTestSupport.ASSET_ARTIST, text(awaitInfoDialog(rotated), R.id.artist_text));
	}

	/** Starts the app's services, opens the screen from the dashboard and lets its playlist load. */
	private Audio253199 open() throws Exception {
		service = ScreenTestSupport.bindAudioService();
		controller = ScreenTestSupport.openLoaded(Audio253199.class);
		return controller.get();
	}

	/** The playlist an earlier run saved: two asset tracks, the first of them named firstFile. */
	private void saveTonesPlaylist(String firstFile) throws Exception {
		// Parallel arrays with one entry per track. build() gives the Playlist that the loader
		// then saves.
		Playlist playlist = new Playlist.PlaylistExpander(PLAYLIST_ID, "Audio").expand(
				new String[] {firstFile, "tone2.wav"}, new String[] {"Tone 1", "Tone 2"},
				new String[] {"", ""}, new String[] {"audio", "audio"}).build();
		new Playlist.PlaylistLoader(playlist).save(app, PLAYLIST_FILE);
	}

	private static AudioListAdapter adapter(Audio253199 screen) {
		return (AudioListAdapter) laidOutList(screen).getAdapter();
	}

	private static String rowTitle(Audio253199 screen, int index) {
		return ((TextView) row(screen, index).findViewById(R.id.title)).getText().toString();
	}

	/** The item of the given group in the context menu that a long press on the row builds. */
	private static MenuItem contextItem(Audio253199 screen, int index, int group) {
		// A ContextMenuBuilder is the kind of menu the platform fills on a long press; here the
		// row fills it through createContextMenu.
		ContextMenu menu = new ContextMenuBuilder(screen);
		row(screen, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		// fail always throws. The return below is never reached, but Java requires it.
		fail("no context menu item of group " + group);
		return null;
	}

	private static void click(Audio253199 screen, int id) throws Exception {
		// The click must be handled. Running the started services then lets the request reach
		// AudioService.
		assertTrue(screen.findViewById(id).performClick());
		ScreenTestSupport.runStartedServices();
	}

	/** Waits for the lookup behind the progress dialog to end in the info dialog. */
	private static Dialog awaitInfoDialog(Audio253199 screen) throws Exception {
		waitFor(() -> shadowOf(screen).getDialogById(2) != null);
		Dialog info = shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		return info;
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls for up to 10 seconds of real time, 20 ms apart, calling ScreenTestSupport.idle
		// each round, because the lookup may need real time to end.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ScreenTestSupport.idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("timed out");
	}
}
