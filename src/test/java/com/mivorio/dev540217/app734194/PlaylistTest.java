/*
 * Checks Playlist's navigation under Robolectric: how the repeat modes decide what moveNext and
 * movePrevious do at the list's ends, and that shuffling yields an order that reaches each track
 * exactly once.
 */
package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds a playlist of size audio tracks named t0.wav, t1.wav and so on through
	 * PlaylistExpander, passing the same empty-text array for both text arguments.
	 */
	private static Playlist playlist(int size) {
		String[] files = new String[size], texts = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".wav";
			texts[i] = "";
			types[i] = "audio";
		}
		return new Playlist.PlaylistExpander("Test/list", "Test").expand(files, texts, texts, types).build();
	}

	@Test
	public void repeatModesRuleTheEnds() {
		Playlist list = playlist(3);
		list.setCurrentIndex(2);
		// At the last of three tracks, a manual advance under the starting repeat mode fails and
		// leaves the index at 2.
		assertFalse(list.moveNext(Playlist.PlaylistAdvance.MANUAL));
		assertEquals(2, list.getCurrentIndex());

		// ONE_TRACK lets an automatic advance succeed while staying on track 2.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.moveNext(Playlist.PlaylistAdvance.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());

		// ALL_TRACKS wraps both ways: forward from 2 goes to 0, and back from 0 returns to 2.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.moveNext(Playlist.PlaylistAdvance.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.movePrevious());
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(0);
		assertFalse(list.movePrevious());
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceAndChangesTheOrder() {
		Playlist list = playlist(20);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		// The test expects movePrevious to succeed right after shuffle, and the forward walk from
		// there to reach all 20 tracks before moveNext returns false.
		assertTrue(list.movePrevious());
		List<Integer> visited = new ArrayList<Integer>();
		visited.add(list.getCurrentIndex());
		while (list.moveNext(Playlist.PlaylistAdvance.MANUAL)) {
			visited.add(list.getCurrentIndex());
		}
		assertEquals(20, visited.size());
		assertEquals(20, new HashSet<Integer>(visited).size());
		// A TreeSet sorts the indices, so this check fails only if the walk visited them in
		// ascending order 0 to 19.
		assertFalse(visited.equals(new ArrayList<Integer>(new TreeSet<Integer>(visited))));
	}
}
