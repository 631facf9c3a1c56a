package com.mivorio.dev540217.app734194;

/**
 * Passes loaded track info and status messages on to the activity.
 */
final class Audio253205_TrackInfoLoadListener implements AudioLoader.Listener {
	final Audio253205 activity;
	final AudioItem item;

	Audio253205_TrackInfoLoadListener(Audio253205 audio253205, AudioItem audioitem) {
		activity = audio253205;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep their message in lastBadUrl. Every other code is
		// dropped.
		switch (i) {
			case -3:
			case -1:
				activity.lastBadUrl = s;
				break;
			default:
				break;
		}
	}
}
