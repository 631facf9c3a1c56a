/*
 * Reads a track's tags with MediaMetadataRetriever off the main thread and hands them to the
 * callback on the main thread. execute takes one uri string, doInBackground picks the data source
 * by its scheme and builds TrackDetails, and the retriever is released however the method exits.
 */
package com.mivorio.dev540217.app734194;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is no asset: a file by path (or file: uri) or a web file.
 * A failure yields TrackDetails.empty().
 */
public final class FileTrackInfoTask extends AsyncTask<String, Void, TrackDetails> implements Loadable {
	private InfoCallback callback;

	public FileTrackInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Web sources go through the overload that takes request headers; the empty map adds
			// none.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
			}
			// When the artist tag is null, the album-artist tag is used in its place.
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			return new TrackDetails.Builder()
					.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
		} catch (RuntimeException e) {
			return TrackDetails.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Dropping the callback here, together with the check in onPostExecute, keeps a cancelled
		// lookup from reporting.
		callback = null;
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		if (!isCancelled() && callback != null) {
			callback.onTrackDetails(details);
		}
	}
}
