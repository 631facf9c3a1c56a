/*
 * Runs when a track info lookup fails. It closes dialog 3 on the given Audio253205 activity and
 * shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540217.app734194;

import android.widget.Toast;

final class Audio253205_TrackInfoErrorTask
	implements Runnable
{
	final Audio253205 activity;

	Audio253205_TrackInfoErrorTask(Audio253205 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
