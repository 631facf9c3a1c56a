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
	  public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 store the HTML on the owner. Other codes leave lastBadHtml
		// unchanged.
		switch(responseCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
	  

	}
