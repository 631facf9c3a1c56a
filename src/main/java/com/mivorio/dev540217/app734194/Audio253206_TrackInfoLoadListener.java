package com.mivorio.dev540217.app734194;

/**
 * Receives the result of a track info load for one item and passes it to the owner.
 */
final class
	Audio253206_TrackInfoLoadListener
		implements AudioLoader.Listener
{

	final Audio253206
		owner;

	final AudioItem
		item;

	Audio253206_TrackInfoLoadListener(
        final Audio253206 owner,
		final AudioItem item
    )
	{

		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void onTrackInfo(
		final TrackInfo trackInfo
    )
	{

		// This method is invoked as a callback when the track info has been fetched
		owner.showTrackInfo(item, trackInfo);

	}

	@Override
	public final void onError(
		final String url,
		final int errorCode
    )
	{

		// Only these two error codes keep the URL in owner.lastBadUrl; all other codes are
		// ignored.
		switch (errorCode)
		{
			case AudioLoader.ERROR_NOT_A_STATUS_PAGE:
			case AudioLoader.ERROR_CONNECTION:
				owner.lastBadUrl = url;
				break;
			default:
				break;
		}

	}
}
