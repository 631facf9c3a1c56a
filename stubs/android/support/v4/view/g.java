/*
 * Stand-in for the support library's MenuItemCompat (named g in the app's build): b() expands a
 * menu item's action view (the refresh item's progress bar), a() collapses it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
	private g() {
	}

	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
