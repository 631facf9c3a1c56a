package com.mivorio.dev540217.app734194;

/**
 * Passes downloaded track info for one item back to the activity.
 */
final class Audio253201_TrackInfoDownloadListener implements AudioLoader.Listener {
	
	private final Audio253201 audio;
	private final AudioItem item;
	    
    Audio253201_TrackInfoDownloadListener(Audio253201 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
	@Override
	public final void onTrackInfo(TrackInfo info) {audio.showTrackInfo(item, info);}
	
	@Override	
	public final void onError(String url, int code) {
		switch (code) {
		// Keep the stream's address for these two error codes
		case AudioLoader.ERROR_NOT_A_STATUS_PAGE:
		case AudioLoader.ERROR_CONNECTION:
			audio.lastBadUrl = url;
			break;
		
		// Any other error code leaves lastBadUrl unchanged.
		default:
		}
	}
}
