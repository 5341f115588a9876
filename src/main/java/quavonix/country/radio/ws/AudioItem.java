package quavonix.country.radio.ws;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its title, description and URL, the metadata shown as track info, and
 * its type.
 */
public class AudioItem implements Parcelable {

	/** The kind of track, named in the station's types array by its tag. */
	public enum TrackType {
		LIVE_STREAM("stream"), REMOTE_FILE("file"), ASSET("asset"), REMOTE_PLAYLIST("playlist");

		private final String tag;

		TrackType(String tag) {
			this.tag = tag;
		}

		public boolean isLive() {
			return this == LIVE_STREAM;
		}

		public static TrackType fromTag(String tag) {
			for (TrackType type : values()) {
				if (type.tag.equals(tag)) {
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown track type: " + tag);
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.description = in.readString();
			item.url = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String source = in.readString();
			item.source = source == null ? null : TrackType.valueOf(source);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public String title;
	public String description;
	public String url;
	public String album;
	public String artist;
	public String year;
	public TrackType source;

	/** A blank item, for when there is no track to name. */
	public static AudioItem empty() {
		return new AudioItem();
	}

	/** Null-safe: two nulls are the same, a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return equal(a.url, b.url) && equal(a.title, b.title) && a.source == b.source;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** True if the other item plays the same URL, the key of its cache record. */
	public boolean matches(AudioItem other) {
		return other != null && equal(url, other.url);
	}

	/** Only a file on a server can be downloaded into the cache. */
	public boolean isDownloadable() {
		return source == TrackType.REMOTE_FILE;
	}

	public boolean isAsset() {
		return source == TrackType.ASSET;
	}

	/** The URL of a track on a server is worth showing; that of a bundled asset is not. */
	public boolean showsUrl() {
		return (source == TrackType.LIVE_STREAM || source == TrackType.REMOTE_FILE) && url != null && url.length() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(source == null ? null : source.name());
	}
}
