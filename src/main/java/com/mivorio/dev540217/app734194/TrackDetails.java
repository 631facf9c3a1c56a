package com.mivorio.dev540217.app734194;

/**
 * The tags of an asset or a file. Every field is a string and never null ("" when missing).
 */
public final class TrackDetails {
	private static final TrackDetails EMPTY = new Builder().build();

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	/** The length in milliseconds, as the tags give it. */
	public final String duration;
	public final String genre;

	private TrackDetails(Builder builder) {
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		duration = builder.duration;
		genre = builder.genre;
	}

	/**
	 * The shared details of a track whose tags could not be read.
	 */
	public static TrackDetails empty() {
		return EMPTY;
	}

	/**
	 * Collects the tags; a null value counts as missing.
	 */
	public static final class Builder {
		private String title = "", artist = "", album = "", year = "", duration = "", genre = "";

		public Builder setTitle(String title) {
			this.title = orEmpty(title);
			return this;
		}

		public Builder setArtist(String artist) {
			this.artist = orEmpty(artist);
			return this;
		}

		public Builder setAlbum(String album) {
			this.album = orEmpty(album);
			return this;
		}

		public Builder setYear(String year) {
			this.year = orEmpty(year);
			return this;
		}

		public Builder setDuration(String duration) {
			this.duration = orEmpty(duration);
			return this;
		}

		public Builder setGenre(String genre) {
			this.genre = orEmpty(genre);
			return this;
		}

		public TrackDetails build() {
			return new TrackDetails(this);
		}

		private static String orEmpty(String value) {
			return value != null ? value : "";
		}
	}
}
