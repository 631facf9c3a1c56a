/*
 * Runs against the owner activity to remove dialog 3 and show a long toast telling the user that
 * track info could not be fetched.
 */
package com.mivorio.dev540217.app734194;

import android.widget.Toast;

final class Audio253202_TrackInfoErrorTask implements Runnable {
	final Audio253202 owner;
	
	Audio253202_TrackInfoErrorTask(
		Audio253202 owner) {
		super();
		this.owner = owner;
	}
	
	@Override public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
			owner, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
		).show();
	}
}
