/*
 * Once track details arrive, fills the activity's track-info fields from the item's title and
 * description plus the fetched artist, album and year. It clears the pending loader and item,
 * removes dialog 3 and shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev540217.app734194;

final class Audio253205_TrackDetailsCallback
	implements InfoCallback
{
	final Audio253205 activity;
	final AudioItem item;

	Audio253205_TrackDetailsCallback(Audio253205 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.trackInfoTitle = item.title;
		// With null details, artist, album and year are blanked so that an earlier track's values
		// are not shown.
		if(details != null)
		{
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
