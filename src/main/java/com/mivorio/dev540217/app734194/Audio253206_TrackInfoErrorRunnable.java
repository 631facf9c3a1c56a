/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev540217.app734194;

import android.widget.Toast;

final class
	Audio253206_TrackInfoErrorRunnable
		implements Runnable
{
	final Audio253206
		owner;

	Audio253206_TrackInfoErrorRunnable(
		final Audio253206 owner
    )
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{

		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
