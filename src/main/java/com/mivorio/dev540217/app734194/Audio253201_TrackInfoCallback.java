/*
 * Handles the details returned for one AudioItem by closing the progress dialog, clearing
 * trackInfoTask and pendingTrackInfoItem, and filling the track-info fields before showing the
 * info dialog. The title and description always come from the item, and shoutcast is always blank.
 */
package com.mivorio.dev540217.app734194;

final class Audio253201_TrackInfoCallback implements InfoCallback {
	
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	private final Audio253201 audio;
	private final AudioItem item;
	    
    Audio253201_TrackInfoCallback(Audio253201 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
    	audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null trackDetails still shows the dialog, with empty artist, album and year instead of
		// the previous item's values.
		if (trackDetails != null) {
			audio.trackInfoArtist = trackDetails.artist;
			audio.trackInfoAlbum = trackDetails.album;
			audio.trackInfoYear = trackDetails.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// showDialog(DIALOG_TRACK_INFO) refills the view through onPrepareDialog.
		audio.showDialog(DIALOG_TRACK_INFO);
    }
}
