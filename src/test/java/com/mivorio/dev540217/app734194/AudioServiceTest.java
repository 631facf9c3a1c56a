/*
 * Drives AudioService through onStartCommand over a two-track playlist, with ShadowMediaPlayer
 * reporting every source as 3000 ms long and prepared without delay. Each command is followed by
 * idling the main looper so preparation, completion and the service's broadcasts run. Assertions
 * read the state strings of BROADCAST_STATE_CHANGED intents in the order sent, plus the service's
 * and playlist's getters.
 */
package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final int DURATION = 3000;

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// The second MediaInfo value is the preparation delay, so with 0 a prepare completes on
		// the next idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = new Playlist.PlaylistExpander("Test/list", "Test").expand(
				new String[] {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3"},
				new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build();
		service.setPlaylist(playlist);
	}

	@Test
	public void playsPausesSkipsAndStopsWithTheirBroadcasts() {
		send(service.getPlayAction(), 0);
		assertEquals("One", service.getNowPlayingText());
		// -1 leaves EXTRA_TRACK_INDEX out of the intent.
		send(service.getPauseAction(), -1);
		send(service.getNextAction(), -1);
		assertEquals("http://127.0.0.1/two.mp3", service.getCurrentItem().uri);
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getStopAction(), -1);

		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Preparing", "Playing", "Preparing",
				"Playing", "Stopped"), states());
		assertEquals(3, count(AudioService.BROADCAST_TRACK_CHANGED));
		assertTrue(service.isStopped());
	}

	@Test
	public void playStartsAListWithoutACurrentTrackAtItsFirstAndResumesThePausedTrack() {
		// Before any play, the index the list reports starts the first track; after a pause, the
		// same call resumes with Playing and no new Preparing.
		playAt(playlist.getCurrentIndex());
		assertEquals("http://127.0.0.1/one.mp3", service.getCurrentItem().uri);
		send(service.getPauseAction(), -1);
		playAt(playlist.getCurrentIndex());
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
	}

	@Test
	public void completionAdvancesByTheRepeatMode() {
		// Completion from track 1 under each mode: ONE_TRACK replays 1, ALL_TRACKS wraps from the
		// last track to 0, and OFF moves 0 to 1 and then stops at the end with the playlist ended.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send(service.getPlayAction(), 1);
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		finishTrack();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		finishTrack();
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isStopped());
		assertTrue(service.isPlaylistEnded());
	}

	@Test
	public void interstitialsRecordTheItemPlaybackPausedOn() {
		InterstitialHelperBase.registerAudioReceiver(app);
		// With the receiver registered and the flag set, pausing track 1 must store that item and
		// clear the flag.
		InterstitialHelperBase.awaitingAudioItem = true;
		send(service.getPlayAction(), 1);
		send(service.getPauseAction(), -1);
		InterstitialHelperBase.unregisterAudioReceiver(app);
		assertEquals("http://127.0.0.1/two.mp3", InterstitialHelperBase.currentAudioItem.uri);
		assertFalse(InterstitialHelperBase.awaitingAudioItem);
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Play as the screens' play button sends it: always with the list's current index. */
	private void playAt(int index) {
		service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishTrack() {
		// Moves the looper's clock 10 ms past the track length so the shadow player posts its
		// completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}
		return states;
	}

	private int count(String action) {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}
}
