/*
 * The launcher dashboard: the inherited list of screens is made clickable here, and a click opens
 * the entry at that position.
 */
package com.mivorio.dev540217.app734194;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * The launcher: the dashboard of the app's screens.
 */
public class Dashboard000 extends ActionBarListDashboardActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openEntry(position);
	}
}
