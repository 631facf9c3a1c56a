package com.mivorio.dev540217.app734194;

final class Audio253205_ShowTrackInfoTask
	implements Runnable
{
	final Audio253205 activity;
	final AudioItem item;

	Audio253205_ShowTrackInfoTask(Audio253205 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only title and description. The other fields are blanked so an earlier
		// track's details are not shown.
		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.pendingTrackInfoItem = null;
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
