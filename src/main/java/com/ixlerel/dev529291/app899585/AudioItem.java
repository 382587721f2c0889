/*
 * A playlist track: its address, its display text and its kind, with checks that other code uses
 * to pick how to play or fetch it, and Parcelable support for sending it between components.
 */
package com.ixlerel.dev529291.app899585;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.util.Locale;

/**
 * One track of a playlist. Its kind comes from the track-type token of the playlist arrays.
 */
public class AudioItem implements Parcelable {
	/**
	 * The track-type tokens, in lower case: asset (a file under the playlist's folder in the assets),
	 * file (a file at a URL or path), stream (a live stream), podcast (a feed that expands into tracks).
	 */
	public enum Kind {
		/**
		 * Only STREAM counts as a live stream.
		 */
		ASSET, FILE, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static Kind of(String token) {
			// Trims and upper-cases with the root locale, so " Stream " gives STREAM; an unknown
			// token throws IllegalArgumentException.
			return valueOf(token.trim().toUpperCase(Locale.ROOT));
		}
	}

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	/**
	 * FILE unless the constructor is given another kind.
	 */
	public Kind kind = Kind.FILE;

	public AudioItem(String uri, String title, String description, Kind kind) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.kind = kind;
	}

	/**
	 * An item that matches no track.
	 */
	public static AudioItem empty() {
		// Its null uri makes matches false against every item.
		return new AudioItem(null, null, null, Kind.FILE);
	}

	public boolean isAsset() {
		return kind == Kind.ASSET;
	}

	/**
	 * A file at a web address, which can be fetched and kept.
	 */
	public boolean isDownloadable() {
		return kind == Kind.FILE && isWebUrl();
	}

	public boolean isWebUrl() {
		return URLUtil.isNetworkUrl(uri);
	}

	/**
	 * The same track: the same address.
	 */
	public boolean matches(AudioItem other) {
		// Only the uri counts, not the title or kind; a null uri matches nothing, not even an item
		// with a null uri.
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean same(AudioItem a, AudioItem b) {
		// Covers what matches cannot: two nulls, or the same object with a null uri, give true by
		// identity.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in createFromParcel: uri, title, description, kind,
		// artist, album, year.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(kind.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads follow the write order; kind
			// is restored by name.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Kind.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
