package com.mivorio.dev540217.app734194;

final class Audio253202_TrackDownloadListener implements AudioLoader.Listener {
	final Audio253202 owner;
	final AudioItem item;
	
	Audio253202_TrackDownloadListener(Audio253202 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}	

	@Override public final void onTrackInfo(TrackInfo result) {
		owner.onStreamInfoLoaded(
			item, 
			result);
	}
	
	/**
	 * Only these two error codes record the URL in lastBadUrl; all other codes are ignored.
	 */
	@Override public final void onError(String url,int code) {
		switch (code) {
		case AudioLoader.ERROR_NOT_A_STATUS_PAGE:
		case AudioLoader.ERROR_CONNECTION:
			owner.lastBadUrl = url;
			break;
		}		
	}


}
