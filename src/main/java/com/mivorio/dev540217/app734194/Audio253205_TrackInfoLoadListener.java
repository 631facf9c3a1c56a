package com.mivorio.dev540217.app734194;

/**
 * Passes loaded track info and status messages on to the activity.
 */
final class TrackInfoLoadListener implements AudioLoader.Listener {
	final Audio253205 activity;
	final AudioItem item;

	TrackInfoLoadListener(Audio253205 audio253205, AudioItem audioitem) {
		activity = audio253205;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo) {
		Audio253205.handleTrackInfo(activity, item, trackinfo);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only codes -3 and -1 keep their message in trackInfoMessage. Every other code is
		// dropped.
		switch (i) {
			case -3:
			case -1:
				activity.trackInfoMessage = s;
				break;
			default:
				break;
		}
	}
}
