package com.mivorio.dev540217.app734194;

final class Audio253200_TrackDownloadListener implements AudioLoader.Listener {

	  final Audio253200 owner;
	  final AudioItem track;
	  
	  Audio253200_TrackDownloadListener(Audio253200 owner, AudioItem track) {
	    super();
	    this.owner = owner;
	    this.track = track;
	  }
	  
	  @Override
	  public final void onTrackInfo(TrackInfo result) {
		  owner.showTrackInfo(track, result);  
	  }
	  
	  @Override
	  public final void onError(String url, int errorCode) {
		// Only these two codes store the url on the owner. Other codes leave lastBadUrl
		// unchanged.
		switch(errorCode) {
		case AudioLoader.ERROR_NOT_A_STATUS_PAGE:
		case AudioLoader.ERROR_CONNECTION:
			owner.lastBadUrl = url;
			break;
		default:
			break;
		}
	}
	  

	}
