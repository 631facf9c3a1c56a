/*
 * Runs against the owner activity to swap dialog 3 for dialog 2, filling the track-info fields
 * from the item's title and description and blanking the artist, album, year and shoutcast fields
 * before marking track info as showing.
 */
package com.mivorio.dev540217.app734194;

final class Audio253202_ShowTrackInfoTask implements Runnable {
	final Audio253202 owner;
	final AudioItem item;
	
	Audio253202_ShowTrackInfoTask(
		Audio253202 owner, 
		AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override public final void run() {
		owner.removeDialog(3);

		owner.clearTrackInfoLookup();
		owner.createTransientDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
