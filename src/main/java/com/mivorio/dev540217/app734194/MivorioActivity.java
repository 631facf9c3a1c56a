package com.mivorio.dev540217.app734194;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: the framework action bar as the toolbar, up navigation to the dashboard
 * that lists the screen, and a page view logged each time the screen starts.
 */
public class MivorioActivity extends Activity {

	/**
	 * Tells whether a screen can go up to its parent: the parent lists the screen's class among
	 * its classes (getParentClassNamesArray()).
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String style) {
			return activity instanceof MivorioActivity
					&& Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray())
							.contains(activity.getClass().getName());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar takes the theme's primary colour; the screen then gets it with its text
		// colour left to the theme (-1).
		int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
		if (isToolbarEnabled() && toolbarColor != 0) {
			if (getActionBar() != null) {
				getActionBar().setBackgroundDrawable(new ColorDrawable(toolbarColor));
			}
			if (getHandleCustomWindowColor()) {
				getWindow().setStatusBarColor(toolbarColor);
			}
			onToolbarSwatchReady(toolbarColor, -1);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsLogger.logPageView(getActivityTypeForAnalytics());
	}

	/**
	 * The screens' receivers take this app's own broadcasts only.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		}
		return super.registerReceiver(receiver, filter);
	}

	/**
	 * Sets the screen's layout; onCreate calls it before the screen looks up its views.
	 */
	protected void setContentView() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Called once the toolbar colours are known; -1 means no colour.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateMenu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	public Object getLastCustomNonConfigurationInstance() {
		return getLastNonConfigurationInstance();
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}
}
