/*
 * Runnable that fills the owner's track-info fields from the track's title and description alone
 * and blanks artist, album, year and shoutcast. It clears the pending item and the metadata task
 * and resets the scroll position, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app734194;

final class Audio253200_ShowTrackInfoTask implements Runnable {

	  final Audio253200 owner;
	  final AudioItem track;
	  
	  Audio253200_ShowTrackInfoTask(Audio253200 owner, AudioItem track) {
	    super();
	    this.owner = owner;
	    this.track = track;
	  }
	  
	  @Override
	  public final void run() {

		  	owner.removeDialog(3);
		  	
		  	owner.metadataTask = null;
		  	
		  	owner.pendingItem = null;
		  	owner.trackInfoTitle = track.title;
		  	owner.trackInfoArtist = "";
		  	owner.trackInfoAlbum = "";
		  	owner.trackInfoYear = "";
		  	owner.trackInfoShoutcast = "";
		  	owner.trackInfoDescription = track.description;

            owner.trackInfoScrollY = 0;

		  	owner.showingTrackInfo = true;		  	
			owner.showDialog(2);	 
			
	  }
	  
	}
