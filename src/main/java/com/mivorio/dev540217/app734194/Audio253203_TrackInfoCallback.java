package com.mivorio.dev540217.app734194;

final class Audio253203_TrackInfoCallback implements InfoCallback {
	final /* synthetic */ Audio253203 this$0;
    final /* synthetic */ AudioItem val$item;

	Audio253203_TrackInfoCallback(Audio253203 supertype, AudioItem audioItem){
		this$0 = supertype;
        val$item = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackInfo){
		// Dialog 3 is removed and the finished lookup cleared. A null trackInfo gives empty
		// strings, never nulls, for artist, album and year.
		this$0.removeDialog(3);
		this$0.infoTask = null; this$0.pendingTrack = null;
		this$0.trackInfoTitle = val$item.title;
		if(trackInfo!=null){
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}else{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		// The flag is set and the menu refreshed before dialog 2 opens, once all the fields are
		// filled in.
		this$0.showingTrackInfo = true;
		this$0.invalidateOptionsMenu();
		this$0.showDialog(2);
	}
}
