/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev540217.app734194;

import android.widget.Toast;

final class Audio253203_TrackInfoErrorTask implements Runnable {
	final Audio253203 activity;

	Audio253203_TrackInfoErrorTask(Audio253203 activity){
		this.activity = activity;
	}

	@Override
	public final void run(){
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
