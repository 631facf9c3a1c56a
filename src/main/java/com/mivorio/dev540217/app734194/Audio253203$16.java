package com.mivorio.dev540217.app734194;

final class Audio253203$16 implements TrackInfoDownloader.DownloadListener {
	final /* synthetic */ Audio253203 this$0;
    final /* synthetic */ AudioItem val$item;

	Audio253203$16(Audio253203 supertype, AudioItem audioItem){
		this$0 = supertype;
        val$item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result){
		this$0.checkTrackInfo(val$item, result);
	}

	@Override
	public final void onError(String message, int statusCode){
		// Only status codes -3 and -1 keep the message in lastBadHtml. All other codes are
		// dropped.
		switch(statusCode){
    	case -3:
    	case -1:
    		this$0.lastBadHtml = message;
    		break;
    	default:
    		break;
		}
	}
}
