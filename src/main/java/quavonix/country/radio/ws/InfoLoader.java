package quavonix.country.radio.ws;

import android.app.PendingIntent;

/**
 * The audio cache, as AudioCacheService offers it to the station screens. Keys are track URLs.
 */
public interface InfoLoader {

	interface StatusListener {
		void onStatusChanged(String file, CacheItem.CacheState state);
	}

	void setProgress(String url, int progress);

	void setStatus(String url, CacheItem.CacheState state);

	void setSaved(String url, boolean saved);

	boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent postAction);

	/** Merges the named cache file into the current cache, then deletes the file. */
	void preload(String cacheFile);

	/** Makes the named cache file the current one, loading it when needed. */
	void setCurrent(String cacheFile);

	boolean queueDownload(String url);

	void cancelDownload(String url);

	boolean deleteCache(String url);

	CacheItem getCacheItem(String key);

	boolean isTracked(String url);

	boolean isCached(String url);

	String getFilePath(String url);
}
