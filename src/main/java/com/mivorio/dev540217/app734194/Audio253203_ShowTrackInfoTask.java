package com.mivorio.dev540217.app734194;

final class Audio253203_ShowTrackInfoTask implements Runnable {
	final /* synthetic */ Audio253203 this$0;
    final /* synthetic */ AudioItem val$item;

	Audio253203_ShowTrackInfoTask(Audio253203 supertype, AudioItem audioItem){
		this$0 = supertype;
        val$item = audioItem;
	}

	@Override
	public final void run(){
		// This is the same flow without track info: artist, album, year and shoutcast are blanked.
		// The menu is refreshed here before showingTrackInfo is set.
		this$0.removeDialog(3);
		this$0.infoTask = null; this$0.pendingTrack = null;
		this$0.invalidateOptionsMenu();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
