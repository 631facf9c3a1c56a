/*
 * Stand-in for the support library's PreferenceFragmentCompat, over the framework Fragment. Its
 * hook onCreatePreferences is where a subclass adds its preferences; the fragment calls it from
 * onCreate, with no preference root chosen.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreatePreferences(savedInstanceState, null);
	}

	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
