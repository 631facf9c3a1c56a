/*
 * Fills the owner's track-info fields for one AudioItem when track details arrive, using empty
 * strings for artist, album and year when the details are null, then refreshes the views, resets
 * the scroll and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev540217.app734194;

final class
	Audio253206_TrackDetailsCallback
		implements InfoCallback
{
	final Audio253206
		owner;

	final AudioItem
		item;

	Audio253206_TrackDetailsCallback(
		final Audio253206 owner,
		final AudioItem item
    )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(
		final TrackDetails trackDetails
    )
	{

		// This method is invoked as a callback when track details have been fetched
		//

		owner.removeDialog(3);

		// Title and description always come from the item.
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackDetails != null)
		{
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoScroll();

		owner.showDialog(2);
	}
}
