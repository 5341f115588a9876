package quavonix.country.radio.ws;

import android.media.MediaMetadataRetriever;

/** A track's metadata; a missing value is "". */
public class TrackInfo {
	public String artist = "";
	public String album = "";
	public String year = "";

	/** The metadata of the retriever's data source; a tag it lacks is "". */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		TrackInfo info = new TrackInfo();
		info.artist = artist != null ? artist : "";
		info.album = album != null ? album : "";
		info.year = year != null ? year : "";
		return info;
	}
}
