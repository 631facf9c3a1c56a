/*
 * Checks the application Robolectric builds from the manifest: it is MivorioApplication and
 * returns itself from getContext. At start it opened an analytics session with a package_name
 * property, logged app_launch and started AdManager. logPageView leaves activity_type out for an
 * empty type and sets it otherwise.
 */
package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {

	@Test
	public void startsAnalyticsAndAdsFromTheManifest() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
		assertSame(RuntimeEnvironment.getApplication(), MivorioApplication.getContext());
		assertTrue(FlurryAgent.isSessionActive());
		assertEquals("com.mivorio.dev540217.app734194", FlurryAgent.getProperties().get("package_name"));
		assertEquals("app_launch", lastEvent().name);
		assertTrue(AdManager.isStarted());
	}

	@Test
	public void pageViewLeavesAnEmptyTypeOut() {
		// Even with the type left out, the event is still page_view and still carries
		// package_name.
		AnalyticsLogger.logPageView("");
		Map<String, String> params = lastEvent().params;
		assertEquals("page_view", lastEvent().name);
		assertFalse(params.containsKey("activity_type"));
		assertEquals("com.mivorio.dev540217.app734194", params.get("package_name"));

		AnalyticsLogger.logPageView("Audio");
		assertEquals("Audio", lastEvent().params.get("activity_type"));
	}

	/**
	 * Newest logged event; throws if none has been logged.
	 */
	private static FlurryAgent.Event lastEvent() {
		List<FlurryAgent.Event> events = FlurryAgent.getEvents();
		return events.get(events.size() - 1);
	}
}
