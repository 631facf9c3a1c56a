package com.mivorio.dev540217.app734194;

final class TrackInfoLoadedListener implements TrackInfoListener {

	  final Audio253200 owner;
	  final AudioItem track;
	  
	  TrackInfoLoadedListener(Audio253200 owner, AudioItem track) {
	    super();
	    this.owner = owner;
	    this.track = track;
	  }
	  
	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo) {

		  	owner.removeDialog(3);
		  	
		  	owner.forceStopProgress();

		  	owner.trackInfoTitle = track.title;
		  	// A null trackInfo still shows the dialog, with artist, album and year left empty.
		  	if (trackInfo != null) {
		  		owner.trackInfoArtist = trackInfo.artist;
		  		owner.trackInfoAlbum = trackInfo.album;
		  		owner.trackInfoYear = trackInfo.year;
		  	} else {
		  		owner.trackInfoArtist = "";
		  		owner.trackInfoAlbum = "";
		  		owner.trackInfoYear = "";
		  	}
		  	owner.trackInfoShoutcast = "";
		  	owner.trackInfoDescription = track.description;

            // Fields are set before this call so the update sees them.
            owner.updateTrackInfo();

		  	owner.showingTrackInfo = true;		  	
		  	owner.lockButtons();
			owner.showDialog(2);	  
			
	  }
	  
	}
