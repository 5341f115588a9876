package quavonix.country.radio.ws;

/** Receives a track's metadata on the main thread; null means the lookup failed. */
public interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
