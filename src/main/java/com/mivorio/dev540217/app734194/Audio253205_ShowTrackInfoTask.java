package com.mivorio.dev540217.app734194;

final class ShowTrackInfoTask
	implements Runnable
{
	final Audio253205 activity;
	final AudioItem item;

	ShowTrackInfoTask(Audio253205 audio253205, AudioItem audioitem)
	{
		activity = audio253205;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only title and path. The other fields are blanked so an earlier
		// track's details are not shown.
		activity.removeDialog(3);
		Audio253205.clearTrackInfoTask(activity);
		Audio253205.prepareTrackInfoDialog(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audio253205.refreshTrackInfo(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
