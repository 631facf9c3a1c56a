package com.mivorio.dev540217.app734194;

final class Audio253203_TrackInfoCallback implements InfoCallback {
	final Audio253203 activity;
    final AudioItem item;

	Audio253203_TrackInfoCallback(Audio253203 activity, AudioItem item){
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackInfo){
		// Dialog 3 is removed and the finished lookup cleared. A null trackInfo gives empty
		// strings, never nulls, for artist, album and year.
		activity.removeDialog(3);
		activity.infoTask = null; activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		if(trackInfo!=null){
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}else{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// The flag is set and the menu refreshed before dialog 2 opens, once all the fields are
		// filled in.
		activity.showingTrackInfo = true;
		activity.invalidateOptionsMenu();
		activity.showDialog(2);
	}
}
