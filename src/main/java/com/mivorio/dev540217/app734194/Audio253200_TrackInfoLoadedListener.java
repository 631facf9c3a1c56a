/*
 * Callback that, once track details arrive, clears the owner's metadata task and fills its
 * track-info fields: the title and description come from the track, and artist, album and year
 * come from the details. It then resets the scroll position, marks the track info as showing,
 * clears the pending item, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app734194;

final class Audio253200_TrackInfoLoadedListener implements InfoCallback {

	  final Audio253200 owner;
	  final AudioItem track;
	  
	  Audio253200_TrackInfoLoadedListener(Audio253200 owner, AudioItem track) {
	    super();
	    this.owner = owner;
	    this.track = track;
	  }
	  
	  @Override
	  public final void onTrackDetails(TrackDetails trackInfo) {

		  	owner.removeDialog(3);
		  	
		  	owner.metadataTask = null;

		  	owner.trackInfoTitle = track.title;
		  	// Null details produce empty artist, album and year instead of a failure, so the
		  	// dialog still shows the title and description.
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

            owner.trackInfoScrollY = 0;

		  	owner.showingTrackInfo = true;		  	
		  	owner.pendingItem = null;
			owner.showDialog(2);	  
			
	  }
	  
	}
