/*
 * Describes one playlist entry with its tags and its track type; AudioService chooses the data
 * source from type and uri. Items pass between components as a Parcelable. isSameAs compares every
 * field, so two items with the same uri but different tags differ.
 */
package com.ellavo.ringtonesnokia;

import android.os.Parcel;
import android.os.Parcelable;

/** One sound of a playlist: an app asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {
	/** The kind of a track, parsed from an entry of a screen's track_types array. */
	public enum TrackType {
		ASSET, FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** "asset", "file" (or "url", "remote"), "stream" (or "live", "radio"); otherwise by the uri. */
		static TrackType parse(String value, String uri) {
			// Matching trims and ignores case, so " Radio " gives LIVE_STREAM; null counts as
			// blank.
			String type = value == null ? "" : value.trim().toLowerCase();
			if (type.equals("asset")) {
				return ASSET;
			} else if (type.equals("file") || type.equals("url") || type.equals("remote")) {
				return FILE;
			} else if (type.equals("stream") || type.equals("live") || type.equals("radio")) {
				return LIVE_STREAM;
			}
			return isHttp(uri) ? FILE : ASSET;
		}
	}

	public String uri = "";
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type = TrackType.ASSET;

	public static AudioItem empty() {
		return new AudioItem();
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null against an item does not.
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title)
				&& equal(description, other.description) && equal(artist, other.artist)
				&& equal(album, other.album) && equal(year, other.year);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isRemote() {
		return isHttp(uri);
	}

	/**
	 * Only FILE items with an http(s) uri qualify, so a LIVE_STREAM with a web uri is remote but
	 * not downloadable.
	 */
	public boolean isDownloadable() {
		return type == TrackType.FILE && isHttp(uri);
	}

	private static boolean isHttp(String uri) {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The type travels by enum name and is read back with valueOf. The seven fields must stay
		// in the order createFromParcel reads them.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel source) {
			AudioItem item = new AudioItem();
			item.uri = source.readString();
			item.title = source.readString();
			item.description = source.readString();
			item.artist = source.readString();
			item.album = source.readString();
			item.year = source.readString();
			item.type = TrackType.valueOf(source.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
