/*
 * Checks the dashboard's ListView: the eight screen entries in SCREENS order, then one store
 * entry. A click on screen entry i must start the activity class named by SCREENS[i]. The store
 * entry opens a market: link with ACTION_VIEW, or, once the installer is set to
 * StoreLinks.AMAZON_INSTALLER, starts nothing and shows a toast.
 */
package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Dashboard000Test {
	private static final String[] SCREENS = {"Audio253199", "Audio253200", "Audio253201", "Audio253202",
			"Audio253203", "Audio253204", "Audio253205", "Audio253206"};

	/**
	 * JUnit builds a new test object per test, so each test gets its own fully set-up activity.
	 */
	private Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
	private ListView list = (ListView) dashboard.findViewById(R.id.list);

	@Test
	public void listsAndOpensEveryScreen() {
		// The extra entry is the store link after the screens.
		assertEquals(SCREENS.length + 1, list.getAdapter().getCount());
		assertEquals(dashboard.getString(R.string.Audio253199_activity_title), list.getAdapter().getItem(0));
		for (int i = 0; i < SCREENS.length; i++) {
			shadowOf(list).performItemClick(i);
			// Taking the started intent removes it, so each loop pass checks only its own click.
			Intent started = shadowOf(dashboard).getNextStartedActivity();
			assertEquals("com.mivorio.dev540217.app734194." + SCREENS[i], started.getComponent().getClassName());
		}
	}

	@Test
	public void marketEntryOpensTheStoreLink() {
		shadowOf(list).performItemClick(SCREENS.length);
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://developer?id=Mivorio", started.getDataString());
	}

	@Test
	public void marketEntryWithoutAnAmazonIdShowsItsToast() {
		RuntimeEnvironment.getApplication().getPackageManager()
				.setInstallerPackageName(dashboard.getPackageName(), StoreLinks.AMAZON_INSTALLER);
		shadowOf(list).performItemClick(SCREENS.length);
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		assertEquals(dashboard.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}
}
