package quavonix.country.radio.ws;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem per track URL. The service changes it on the main
 * thread while the screens' sync tasks and the saver read and change it on others, so every access
 * is synchronized. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater store it as JSON in the
 * app's files dir through read and write.
 */
public class AudioCacheMap {

	public interface CompletionListener {
		/** Called after the map has deleted a file it no longer refers to. */
		void onComplete(String file, String key, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public CompletionListener completionListener;
	public InfoLoader.StatusListener statusListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(CompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	public synchronized boolean isTracked(String url) {
		return items.containsKey(url);
	}

	public synchronized boolean isCached(String url) {
		CacheItem item = items.get(url);
		return item != null && item.saved;
	}

	/** A copy of the entry, or an empty item if the URL is not tracked. */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized String getFilePath(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.fileName : "";
	}

	/**
	 * A new path drops the saved copy. The file of the old path, if there is one, is deleted and
	 * the completion listener told.
	 */
	public void setFilePath(String url, String path) {
		String oldPath;
		synchronized (this) {
			CacheItem item = track(url);
			oldPath = item.fileName;
			if (oldPath.equals(path)) return;
			item.fileName = path;
			item.saved = false;
		}
		File oldFile = new File(oldPath);
		if (oldPath.length() > 0 && oldFile.exists()) {
			boolean deleted = oldFile.delete();
			CompletionListener listener = completionListener;
			if (listener != null) listener.onComplete(url, oldPath, deleted);
		}
	}

	/** A path inside getDirectory() that no file and no entry uses yet. */
	public synchronized String createFilePath(String url) {
		String name = URLUtil.guessFileName(url, null, null);
		long stamp = System.currentTimeMillis();
		File file;
		do {
			file = new File(getDirectory(), (stamp++) + "_" + name);
		} while (file.exists() || isUsed(file.getAbsolutePath()));
		return file.getAbsolutePath();
	}

	public String getDirectory() {
		return new File(NetworkState.appContext.getFilesDir(), "audio_cache").getAbsolutePath();
	}

	/** A change of state is reported to the status listener. */
	public void setState(String url, CacheItem.CacheState state) {
		InfoLoader.StatusListener listener;
		synchronized (this) {
			CacheItem item = track(url);
			if (item.state == state) return;
			item.state = state;
			listener = statusListener;
		}
		if (listener != null) listener.onStatusChanged(url, state);
	}

	public synchronized void setSaved(String url, boolean saved) {
		track(url).saved = saved;
	}

	/** Sets the playback position of a tracked URL. */
	public synchronized void setProgress(String url, int progress) {
		CacheItem item = items.get(url);
		if (item != null) item.progress = progress;
	}

	/**
	 * Folds the other map's entries into this one; they win, except that an entry of the other map
	 * without a file keeps this map's file and saved flag.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> entries = other.snapshot();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem theirs = entry.getValue();
				if (mine == null || theirs.fileName.length() > 0) {
					items.put(entry.getKey(), theirs);
				} else {
					mine.state = theirs.state;
					mine.progress = theirs.progress;
				}
			}
		}
	}

	/** Reads a map stored by write. FileNotFoundException if the file does not exist. */
	static AudioCacheMap read(Context context, String file) throws IOException {
		synchronized (AudioCacheMap.class) {
			String text = Playlist.readText(context.openFileInput(file));
			AudioCacheMap map = new AudioCacheMap(null);
			try {
				JSONArray entries = new JSONObject(text).getJSONArray("items");
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);
					CacheItem item = new CacheItem();
					item.fileName = entry.getString("fileName");
					item.saved = entry.getBoolean("saved");
					item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
					item.progress = entry.getInt("progress");
					map.items.put(entry.getString("url"), item);
				}
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Unreadable audio cache " + file, e);
			}
			return map;
		}
	}

	/** Stores the map under the file name in the app's files dir. */
	void write(Context context, String file) throws IOException {
		synchronized (AudioCacheMap.class) {
			JSONArray entries = new JSONArray();
			try {
				for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
					CacheItem item = entry.getValue();
					entries.put(new JSONObject()
							.put("url", entry.getKey())
							.put("fileName", item.fileName)
							.put("saved", item.saved)
							.put("state", item.state.name())
							.put("progress", item.progress));
				}
				OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
				try {
					out.write(new JSONObject().put("items", entries).toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException("Unwritable audio cache " + file, e);
			}
		}
	}

	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> copy = new HashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) copy.put(entry.getKey(), entry.getValue().copy());
		return copy;
	}

	private CacheItem track(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	private boolean isUsed(String path) {
		for (CacheItem item : items.values()) {
			if (item.fileName.equals(path)) return true;
		}
		return false;
	}
}
