package com.mivorio.dev540217.app734194;

final class
	Audio253206_TrackInfoFallback
		implements Runnable
{
	final Audio253206
		owner;

	final AudioItem
		item;

	/**
	 * Shows only the item's own title and description, with every other detail field blank.
	 */
	Audio253206_TrackInfoFallback(
		final Audio253206 owner,
		final AudioItem item
    )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the item's own title and description without further details
		//

		owner.removeDialog(3);

		owner.clearTrackInfo();
		// Here the scroll is reset before the fields are set, unlike in
		// Audio253206_TrackDetailsCallback.
		owner.resetTrackInfoScroll();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
