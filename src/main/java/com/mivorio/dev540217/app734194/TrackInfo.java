package com.mivorio.dev540217.app734194;

/**
 * A live stream's status as its server's status page gives it: whether it is online, its
 * listeners, bitrate and the title now playing.
 */
public final class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

	/** 1 while the stream is online, 0 when it is not. */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String streamTitle;

	TrackInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
			int bitrate, String streamTitle) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/**
	 * The one shared "no status" object; the screens compare with it by reference.
	 */
	public static TrackInfo empty() {
		return EMPTY;
	}

	/**
	 * The title now playing; "" when the server names none.
	 */
	public String getStreamTitle() {
		return streamTitle;
	}
}
