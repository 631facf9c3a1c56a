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
		// Only codes -3 and -1 store the url on the owner. Other codes leave lastBadUrl
		// unchanged.
		switch(errorCode) {
		case -3:
		case -1:
			owner.lastBadUrl = url;
			break;
		default:
			break;
		}
	}
	  

	}
