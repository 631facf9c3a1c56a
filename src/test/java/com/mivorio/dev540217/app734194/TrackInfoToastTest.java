package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The track info progress dialog with no track pending (its lookup ended before the screen came
 * back) closes with the toast that info can't be had, on each screen whose error task joins that
 * path.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoToastTest {

	@Before
	public void setUp() throws Exception {
		ScreenTestSupport.start();
		ScreenTestSupport.bindAudioService();
	}

	@After
	public void tearDown() {
		ScreenTestSupport.stop();
	}

	@Test
	public void progressWithNothingPendingShowsTheToast() throws Exception {
		for (Class<? extends Activity> screen : java.util.Arrays.asList(Audio253199.class, Audio253200.class,
				Audio253201.class, Audio253202.class, Audio253203.class, Audio253204.class, Audio253206.class)) {
			Activity activity = ScreenTestSupport.openFromDashboard(screen).get();
			ScreenTestSupport.runStartedServices();
			ShadowToast.reset();
			activity.showDialog(3);
			ScreenTestSupport.idle();
			assertEquals(screen.getSimpleName(), activity.getString(R.string.unable_to_get_track_info),
					ShadowToast.getTextOfLatestToast());
		}
	}
}
