/*
 * Describes a single playlist track and how it is reached: a bundled asset, a remote file or a
 * live stream. Two items count as the same track when their stream type and uri match, whatever
 * their text fields hold. An item can be passed between components as a Parcelable. One shared
 * instance stands for "no track".
 */
package com.SelnoRen.RingtoneChirpBird;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the asset file name (relative to the playlist folder) for a
 * bundled track, or the URL of a remote file or live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * How a track is reached. The token is the value of the track types resource array.
	 */
	public enum StreamType {
		/**
		 * Each token must be unique, because fromToken returns the first type whose token matches.
		 */
		ASSET("asset"), FILE("file"), LIVE_STREAM("stream");

		final String token;

		StreamType(String token) {
			this.token = token;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * An unknown or missing token counts as a bundled asset.
		 */
		static StreamType fromToken(String token) {
			for (StreamType type : values()) {
				if (type.token.equals(token)) return type;
			}
			return ASSET;
		}
	}

	/**
	 * It has a null uri, so it matches only other ASSET items with a null uri.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamType.ASSET);

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public String genre;
	public StreamType stream;

	public AudioItem(String uri, String title, String description, StreamType stream) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.stream = stream;
	}

	/**
	 * The shared placeholder for "no track"; callers compare it by identity.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return stream == StreamType.ASSET;
	}

	/**
	 * Only remote files can be downloaded into the cache.
	 */
	public boolean isDownloadable() {
		return stream == StreamType.FILE;
	}

	/**
	 * A remote track has a URL that can be shared; an asset's file name means nothing outside the
	 * app.
	 */
	public boolean isRemote() {
		// Assets are never remote, and neither is a non-asset item whose uri is null or has length
		// zero.
		return !isAsset() && uri != null && uri.length() > 0;
	}

	/**
	 * Two items are the same track when they have the same location and kind. Null matches only
	 * null.
	 */
	public boolean matches(AudioItem other) {
		// Title, artist and the other text fields play no part in the comparison.
		return other != null && stream == other.stream && (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	/**
	 * Null-safe on both sides: two nulls are the same track, and null never matches an item.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel exactly: uri, title,
		// description, stream, then artist, album, year, genre.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The stream is written by enum name, not by token, and read back with valueOf. It must
		// not be null when the item is parcelled.
		out.writeString(stream.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					StreamType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
