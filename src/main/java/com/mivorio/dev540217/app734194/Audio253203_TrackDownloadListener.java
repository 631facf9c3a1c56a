package com.mivorio.dev540217.app734194;

final class Audio253203_TrackDownloadListener implements AudioLoader.Listener {
	final /* synthetic */ Audio253203 this$0;
    final /* synthetic */ AudioItem val$item;

	Audio253203_TrackDownloadListener(Audio253203 supertype, AudioItem audioItem){
		this$0 = supertype;
        val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result){
		this$0.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError(String url, int statusCode){
		// Only status codes -3 and -1 keep the url in lastBadUrl. All other codes are
		// dropped.
		switch(statusCode){
    	case -3:
    	case -1:
    		this$0.lastBadUrl = url;
    		break;
    	default:
    		break;
		}
	}
}
