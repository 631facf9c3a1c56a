package com.mivorio.dev540217.app734194;

final class TrackDetailsCallback
	implements InfoCallback
{
	final Audio253205 activity;
	final AudioItem item;

	TrackDetailsCallback(Audio253205 audio253205, AudioItem audioitem)
	{
		activity = audio253205;
		item = audioitem;
	}

	@Override
	public final void onDetails(TrackDetails trackdetails)
	{
		// Dialog 3 is removed and the pending task cleared before dialog 2 is shown.
		activity.removeDialog(3);
		Audio253205.clearTrackInfoTask(activity);
		activity.infoTitle = item.title;
		// Null details blank the fields so values from an earlier track do not carry over.
		if(trackdetails != null)
		{
			activity.infoArtist = trackdetails.artist;
			activity.infoAlbum = trackdetails.album;
			activity.infoGenre = trackdetails.genre;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audio253205.refreshTrackInfo(activity);
		// Set before preparing and showing dialog 2, after the fields are filled.
		activity.trackInfoReady = true;
		Audio253205.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
