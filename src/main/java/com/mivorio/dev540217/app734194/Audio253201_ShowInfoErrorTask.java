/*
 * Runs on the Audio253201 object to close the track-info progress dialog and show a long toast
 * saying track info could not be fetched.
 */
package com.mivorio.dev540217.app734194;

import android.widget.Toast;

final class Audio253201_ShowInfoErrorTask implements Runnable {
	
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	private final Audio253201 audio;
	    
    Audio253201_ShowInfoErrorTask(Audio253201 audio) {this.audio = audio;}
    	
	@Override
	public final void run() {
		audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
