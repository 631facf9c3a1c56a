package com.mivorio.dev540217.app734194;

import android.widget.Toast;

final class Audio253203_TrackInfoErrorTask implements Runnable {
	final /* synthetic */ Audio253203 this$0;

	Audio253203_TrackInfoErrorTask(Audio253203 supertype){
		this$0 = supertype;
	}

	@Override
	public final void run(){
		// Removes dialog 3 first, then shows a long error toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
