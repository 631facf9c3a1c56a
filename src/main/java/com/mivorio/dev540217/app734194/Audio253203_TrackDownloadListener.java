package com.mivorio.dev540217.app734194;

final class Audio253203_TrackDownloadListener implements AudioLoader.Listener {
	final Audio253203 activity;
    final AudioItem item;

	Audio253203_TrackDownloadListener(Audio253203 activity, AudioItem item){
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result){
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int statusCode){
		// Only these two status codes keep the url in lastBadUrl. All other codes are
		// dropped.
		switch(statusCode){
    	case AudioLoader.ERROR_NOT_A_STATUS_PAGE:
    	case AudioLoader.ERROR_CONNECTION:
    		activity.lastBadUrl = url;
    		break;
    	default:
    		break;
		}
	}
}
