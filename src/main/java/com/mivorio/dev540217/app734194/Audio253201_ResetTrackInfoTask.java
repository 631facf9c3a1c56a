package com.mivorio.dev540217.app734194;

/**
 * Shows the info dialog with only the item's title and description, with no lookup.
 */
final class Audio253201_ResetTrackInfoTask implements Runnable {
	
	/**
	 * These ids must match the dialog ids Audio253201 uses elsewhere.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	private final Audio253201 audio;
	private final AudioItem item;
	    
    Audio253201_ResetTrackInfoTask(Audio253201 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    	
	@Override
	public final void run() {
		// Remove old dialog if present
		audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		
		// Make sure the old info is removed before filling in the new info
		audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
		// showDialog(DIALOG_TRACK_INFO) below refills the view through onPrepareDialog.
		
		// Fill in the item's title and description and leave the rest blank
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
				
		// Show the dialog
		audio.trackInfoScrollY = 0;
		// Set before showDialog so the activity treats the dialog as open.
		audio.showingTrackInfo = true;
		audio.showDialog(DIALOG_TRACK_INFO);
	}
}
