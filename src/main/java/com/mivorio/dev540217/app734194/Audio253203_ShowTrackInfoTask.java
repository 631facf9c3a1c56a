/*
 * Runnable that removes dialog 3, clears the pending lookup and shows dialog 2 with the item's
 * title and description, blanking artist, album, year and shoutcast because no track details are
 * used.
 */
package com.mivorio.dev540217.app734194;

final class Audio253203_ShowTrackInfoTask implements Runnable {
	final Audio253203 activity;
    final AudioItem item;

	Audio253203_ShowTrackInfoTask(Audio253203 activity, AudioItem item){
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void run(){
		activity.removeDialog(3);
		activity.infoTask = null; activity.pendingTrack = null;
		activity.invalidateOptionsMenu();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
