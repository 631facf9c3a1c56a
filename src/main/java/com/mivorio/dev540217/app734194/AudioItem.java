package com.mivorio.dev540217.app734194;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset under the playlist's folder, a file, a web file or a live
 * stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, as the playlist arrays name it ("audio", "stream", "podcast").
	 */
	public enum Type {
		AUDIO, STREAM, PODCAST;

		static Type fromCode(String code) {
			return valueOf(code.trim().toUpperCase(Locale.US));
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A placeholder that matches no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem first, AudioItem second) {
		return first != null && first.matches(second);
	}

	public boolean matches(AudioItem other) {
		return other != null && this != EMPTY && other != EMPTY && uri.equals(other.uri);
	}

	public boolean isWebUrl() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/**
	 * An asset is named by a path relative to its playlist's folder.
	 */
	public boolean isAsset() {
		return !isWebUrl() && !uri.startsWith("/") && !uri.contains(":");
	}

	public boolean isDownloadable() {
		return isWebUrl() && !type.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
