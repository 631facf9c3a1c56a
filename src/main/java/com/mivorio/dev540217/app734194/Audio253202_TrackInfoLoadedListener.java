/*
 * Fills the owner's track-info fields when details arrive. Artist, album and year come from the
 * result, or become empty strings when the result is null. Title and description come from the
 * item, and shoutcast is cleared. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app734194;

final class Audio253202_TrackInfoLoadedListener implements InfoCallback {
	final Audio253202 owner;
	final AudioItem item;
	
	Audio253202_TrackInfoLoadedListener(
		Audio253202 owner, 
		AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override public final void onTrackDetails(TrackDetails info) {
		owner.removeDialog(3);

		owner.clearTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		if (null != info) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;

		owner.createTransientDialog();
		owner.showDialog(2);
	}
}
