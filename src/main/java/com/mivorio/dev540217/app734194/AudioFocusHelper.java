/*
 * Requests audio focus for the music stream and turns the system's focus-change codes into
 * AudioFocusCallback calls. Gain becomes onFocusGained, full or transient loss becomes
 * onFocusLost(false), and a loss that allows ducking becomes onFocusLost(true).
 */
package com.mivorio.dev540217.app734194;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	AudioManager   audioManager;
	AudioFocusCallback callback;

	public AudioFocusHelper(Context context, AudioFocusCallback callback) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.callback = callback;
	}

	public final boolean requestFocus(int durationHint) {
		// True only for AUDIOFOCUS_REQUEST_GRANTED; this helper registers itself as the change
		// listener.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {
		if (callback != null) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					callback.onFocusGained();
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					callback.onFocusLost(false);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					callback.onFocusLost(true);
					break;
				// Any other code is ignored.
				default:
			}
		}
	}
}
