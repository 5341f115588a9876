package quavonix.country.radio.ws;

/**
 * One entry of an audio cache map: the state of a track URL and the file it was downloaded to.
 */
public class CacheItem {

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

	/** The downloaded file, "" if none. */
	public String fileName = "";
	/** True while a downloaded copy is kept in fileName. */
	public boolean saved;
	public CacheState state = CacheState.NONE;
	/** The playback position within the track. */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.saved = saved;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
