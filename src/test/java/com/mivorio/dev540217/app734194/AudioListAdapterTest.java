/*
 * Checks AudioListAdapter inside a RecyclerView on a plain activity. With a two-track playlist it
 * must bind each title into its row, report a tap on the second row as position 1 to the selection
 * listener, and pass a menu and position 1 on long press. The listeners only record positions,
 * which the test compares as list strings.
 */
package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {
	private final List<Integer> selected = new ArrayList<Integer>();
	private final List<Integer> menus = new ArrayList<Integer>();

	@Test
	public void rowsShowTitlesAndTakeClicksAndContextMenus() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		activity.setContentView(list);
		// The arrays are read by position, so track 0 is a.ogg titled One and track 1 is b.ogg
		// titled Two.
		Playlist playlist = new Playlist.PlaylistExpander("X/id", "t").expand(new String[]{"a.ogg", "b.ogg"},
				new String[]{"One", "Two"}, new String[]{"first", "second"}, new String[]{"audio", "audio"}).build();
		list.setAdapter(new AudioListAdapter(activity, new AudioListAdapter.OnTrackSelectedListener() {
			@Override
			public void onTrackSelected(int position) {
				selected.add(position);
			}
		}, new AudioListAdapter.TrackContextMenuListener() {
			@Override
			public void onCreateTrackContextMenu(ContextMenu menu, int position) {
				assertNotNull(menu);
				menus.add(position);
			}
		}, playlist, R.layout.audio_list_row_audio253199));
		// Runs the pending layout so both rows exist as children.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, list.getChildCount());
		assertEquals("One", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Two", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
		View row = list.getChildAt(1);
		// The middle of the second row in the list's coordinates, since the row's top is added.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The UP comes 50 ms after the DOWN, short enough to count as a tap, and the click itself
		// is posted, hence the idle below.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[1]", selected.toString());
		row.performLongClick();
		assertEquals("[1]", menus.toString());
	}
}
