package quavonix.country.radio.ws;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A station's list of tracks with its current track and modes. Playlists are made by a
 * PlaylistExpander (from the station's arrays) or a PlaylistLoader (from a saved file).
 */
public class Playlist extends PlaylistSettings {

	public enum PlaylistSource { AUTOMATIC }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the playlist moves on: a user's "next", or the end of the track being played. */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	private static final Random random = new Random();

	public String folder;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * True if the station's arrays hold a track tagged "playlist", which the playlist manager has to
	 * expand.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		String[] types = context.getResources().getStringArray(typesArrayId);
		String[] files = context.getResources().getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromTag(types[i]) == AudioItem.TrackType.REMOTE_PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Called before playlists are compared; they need nothing set up. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/** -1 if there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String url) {
		for (int i = 0; i < items.size(); i++) {
			String itemUrl = items.get(i).url;
			if (itemUrl != null && itemUrl.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	public boolean isCurrent(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * Moves to the next track: a random other one when shuffling, else the following one. At the end
	 * it wraps when repeating all tracks, and otherwise stops (no current track). Repeating one track
	 * keeps it when the track ends; a user's "next" always moves.
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) {
			return;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && currentIndex == -1) {
			currentIndex = random.nextInt(items.size());
		} else if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			int next = random.nextInt(items.size() - 1);
			currentIndex = next >= currentIndex ? next + 1 : next;
		} else if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			currentIndex = -1;
		}
	}

	/** Moves to the track before; from the first it wraps only when repeating all tracks. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		if (currentIndex > 0) {
			currentIndex--;
		} else if (currentIndex == -1 || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		}
	}

	/** True if the other is this very playlist. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** True if the other is the same list (same id), maybe another instance of it. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	private void setFolderFromId() {
		int slash = id == null ? -1 : id.indexOf('/');
		folder = slash < 0 ? id : id.substring(0, slash);
	}

	/** Loads a playlist from, or saves one to, a JSON file in the app's files directory. */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FAILED, FINISHED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;

		/** When the loaded file was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;

		/** To load. */
		public PlaylistLoader() {
		}

		/** To save the playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException if there is no such file. */
		public void load(Context context, String file) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				JSONObject json;
				json = new JSONObject(readText(context.openFileInput(file)));
				JSONObject saved = json.getJSONObject("playlist");
				Playlist loaded = new Playlist();
				loaded.settingsFromJson(saved.getJSONObject("settings"));
				loaded.folder = saved.optString("folder", null);
				JSONArray items = saved.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					AudioItem audioItem = new AudioItem();
					audioItem.title = item.optString("title", null);
					audioItem.description = item.optString("description", null);
					audioItem.url = item.optString("url", null);
					audioItem.album = item.optString("album", null);
					audioItem.artist = item.optString("artist", null);
					audioItem.year = item.optString("year", null);
					audioItem.source = item.has("source") ? AudioItem.TrackType.valueOf(item.getString("source")) : null;
					loaded.items.add(audioItem);
				}
				loaded.setCurrentIndex(saved.getInt("currentIndex"));
				timestamp = json.getLong("timestamp");
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist file " + file, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.FINISHED;
			}
		}

		/** The loaded playlist. */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist with the time now. */
		public void save(Context context, String file) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONArray items = new JSONArray();
				for (AudioItem audioItem : playlist.items) {
					items.put(new JSONObject()
							.put("title", audioItem.title)
							.put("description", audioItem.description)
							.put("url", audioItem.url)
							.put("album", audioItem.album)
							.put("artist", audioItem.artist)
							.put("year", audioItem.year)
							.put("source", audioItem.source == null ? null : audioItem.source.name()));
				}
				JSONObject saved = new JSONObject()
						.put("settings", playlist.settingsToJson())
						.put("folder", playlist.folder)
						.put("currentIndex", playlist.currentIndex)
						.put("items", items);
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", saved);
				OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist " + file, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			state = LoaderState.FINISHED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}

	/**
	 * Builds a playlist from a station's arrays. The playlist managers expand it: each track tagged
	 * "playlist" is a .pls or .m3u file on a server, replaced by the live streams it lists. The
	 * screens build it straight from the arrays.
	 */
	public static class PlaylistExpander extends PlaylistSettings {

		private final List<AudioItem> items = new ArrayList<>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** The screens' form: they set the settings and add the tracks with withResources. */
		public PlaylistExpander(Context context) {
		}

		/** Fetches the tracks tagged "playlist" over HTTP; on a failed fetch build() gives null. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromTag(types[i]);
					if (type == AudioItem.TrackType.REMOTE_PLAYLIST) {
						for (String[] entry : fetchEntries(files[i])) {
							String title = entry[1] == null || entry[1].length() == 0 ? titles[i] : entry[1];
							items.add(newItem(entry[0], title, descriptions[i], AudioItem.TrackType.LIVE_STREAM));
						}
					} else {
						items.add(newItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException e) {
				if (!isCancelled()) {
					state = PlaylistLoader.LoaderState.FAILED;
				}
			}
			if (state == PlaylistLoader.LoaderState.RUNNING) {
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			return this;
		}

		/** Takes the tracks as they are in the arrays, without fetching anything. */
		public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
			String[] fileArray = context.getResources().getStringArray(files);
			String[] titleArray = context.getResources().getStringArray(titles);
			String[] descriptionArray = context.getResources().getStringArray(descriptions);
			String[] typeArray = context.getResources().getStringArray(types);
			for (int i = 0; i < fileArray.length; i++) {
				items.add(newItem(fileArray[i], titleArray[i], descriptionArray[i],
						AudioItem.TrackType.fromTag(typeArray[i])));
			}
			return this;
		}

		/** The playlist, with these settings; null if the expansion failed or was cancelled. */
		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.copySettings(this);
			playlist.setFolderFromId();
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		private static AudioItem newItem(String url, String title, String description, AudioItem.TrackType type) {
			AudioItem item = new AudioItem();
			item.url = url;
			item.title = title;
			item.description = description;
			item.source = type;
			return item;
		}

		/**
		 * The entries of a .pls (FileN=, TitleN=) or .m3u (#EXTINF titles, URL lines) file, each as
		 * {url, title}.
		 */
		private static List<String[]> fetchEntries(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String text;
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				text = readText(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
			return parseEntries(text);
		}

		/** The entries of a .pls or .m3u text, each as {url, title}. */
		static List<String[]> parseEntries(String text) throws IOException {
			List<String[]> entries = new ArrayList<>();
			BufferedReader reader = new BufferedReader(new StringReader(text));
			if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
				TreeMap<Integer, String[]> numbered = new TreeMap<>();
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					String lower = line.trim().toLowerCase(Locale.US);
					int equals = lower.indexOf('=');
					boolean isFile = lower.startsWith("file");
					if ((isFile || lower.startsWith("title")) && equals > 0) {
						try {
							int number = Integer.parseInt(lower.substring(isFile ? 4 : 5, equals));
							String[] entry = numbered.get(number);
							if (entry == null) {
								entry = new String[2];
								numbered.put(number, entry);
							}
							entry[isFile ? 0 : 1] = line.trim().substring(equals + 1).trim();
						} catch (NumberFormatException e) {
							// Not an entry line.
						}
					}
				}
				for (String[] entry : numbered.values()) {
					if (entry[0] != null) {
						entries.add(entry);
					}
				}
			} else {
				String title = null;
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					if (line.startsWith("#EXTINF")) {
						int comma = line.indexOf(',');
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						entries.add(new String[] { line, title });
						title = null;
					}
				}
			}
			return entries;
		}
	}

	/** Reads the stream to its end as UTF-8 text, and closes it. */
	static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
