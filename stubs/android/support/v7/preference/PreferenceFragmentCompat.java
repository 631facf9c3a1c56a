/*
 * Stand-in for the support library's PreferenceFragmentCompat, over the framework Fragment. Its
 * hook a() (onCreatePreferences in the published library) is where a subclass adds its
 * preferences; the fragment calls it from onCreate.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a();
	}

	public abstract void a();
}
