package com.mivorio.dev540217.app734194;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A list of the app's screens (R.array.activity_000_classes, titled by
 * R.array.activity_000_titles) that opens the one chosen.
 */
public class DashboardActivity extends MivorioActivity {
	protected ListView listView;
	private String[] classNames;

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
	}

	/**
	 * Opens the entry at position: a screen by its class name, or the store link.
	 */
	protected void openEntry(int position) {
		String className = classNames[position];
		if (className.equals(Market210305.class.getName())) {
			new Market210305().runIntent(this);
		} else {
			startActivity(new Intent().setClassName(this, className));
		}
	}
}
