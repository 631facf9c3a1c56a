/*
 * Reads title, artist, album, year, duration and genre from an asset's file descriptor on a
 * background thread, then passes the TrackDetails to an InfoCallback on the main thread. Only the
 * first descriptor given to execute is read, and a read that fails returns TrackDetails.empty().
 * Cancelling clears the callback, so a cancelled task reports nothing.
 */
package com.mivorio.dev540217.app734194;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackDetails> implements Loadable {
	private InfoCallback callback;

	public AssetTrackInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	private static TrackDetails extractDetails(AssetFileDescriptor... params) {
		// A null first descriptor skips extraction and falls through to the empty details.
		if (params[0] != null) {
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			try {
				AssetFileDescriptor descriptor = params[0];
				// The start offset and length limit reading to this asset's region within the file
				// descriptor.
				mediaMetadataRetriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
				// Fall back to the album artist when no artist is set.
				return new TrackDetails.Builder()
						.setTitle(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
						.setArtist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
								? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
								: mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
						.setAlbum(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
						.setYear(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
						.setDuration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
						.setGenre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				// The finally block releases the retriever on every path through the try,
				// including the successful return.
				try {
					mediaMetadataRetriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return TrackDetails.empty();
	}

	@Override
	protected final TrackDetails doInBackground(AssetFileDescriptor... params) {
		return extractDetails(params);
	}

	@Override
	protected final void onCancelled() {
		callback = null;
	}

	@Override
	protected final void onPostExecute(TrackDetails details) {
		// The extra checks cover a callback already cleared by onCancelled; a null callback means
		// no one is told.
		if (!isCancelled() && callback != null) {
			callback.onTrackDetails(details);
		}
	}
}
