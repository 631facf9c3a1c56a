package com.mivorio.dev540217.app734194;

/**
 * Passes loaded track info and status messages on to the activity.
 */
final class Audio253205_TrackInfoLoadListener implements AudioLoader.Listener {
	final Audio253205 activity;
	final AudioItem item;

	Audio253205_TrackInfoLoadListener(Audio253205 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep their url in lastBadUrl. Every other code is
		// dropped.
		switch (code) {
			case AudioLoader.ERROR_NOT_A_STATUS_PAGE:
			case AudioLoader.ERROR_CONNECTION:
				activity.lastBadUrl = url;
				break;
			default:
				break;
		}
	}
}
