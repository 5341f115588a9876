package quavonix.country.radio.ws;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads the listener stats of a live stream's server: the stats page /7.html on the stream
 * URL's scheme, host and port. On failure the listener first gets onStatus with the requested URL
 * and the code (-1: no connection or an HTTP error; -3: a page that does not parse); onResult then
 * always follows, with ListenerStats.empty() on failure. Both arrive on the main thread.
 * <p>
 * With a {@link Listener} the URL is resolved first: a .pls or .m3u URL gives its entries; any
 * other URL is a stream, which is its own one entry and whose stats follow.
 */
public class Downloader extends TrackInfoTask {

	public interface ResultListener {
		void onStatus(String html, int code);

		void onResult(ListenerStats stats);
	}

	/** The resolving form's steps, on the main thread; onError gets the requested URL. */
	public interface Listener {
		/** A .pls or .m3u URL whose content is neither. */
		void onNotPlaylist();

		/** The URL that was read. */
		void onProgressUrl(String url);

		/** The playlist's entries, or the stream itself. */
		void onMedia(ArrayList<String> urls);

		/** The stream's stats page held no stats. */
		void onDataProcessed();

		void onStatsData(ListenerStats stats);

		void onError(String error);
	}

	private static final int TIMEOUT_MS = 15000;

	private final ResultListener listener;
	private String url;
	private Listener mediaListener;

	public Downloader(ResultListener listener) {
		this.listener = listener;
	}

	public Downloader(Listener listener) {
		this((ResultListener)null);
		this.mediaListener = listener;
	}

	/** Returns the stats, or the failure code as an Integer. */
	@Override
	protected Object doInBackground(Object... params) {
		url = (String)params[0];
		if (mediaListener != null && isPlaylistUrl(url)) {
			try {
				return entries(Playlist.readText(new URL(url).openStream()));
			} catch (IOException e) {
				return -1;
			}
		}
		String page;
		try {
			URL stream = new URL(url);
			int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
			URL statsPage = new URL(stream.getProtocol() + "://" + stream.getHost() + ":" + port + "/7.html");
			HttpURLConnection connection = (HttpURLConnection)statsPage.openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				// A Shoutcast server sends the page to browsers and the stream to other clients.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return -1;
				}
				page = Playlist.readText(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return -1;
		}
		ListenerStats stats = ListenerStats.from(page);
		if (stats == ListenerStats.empty()) {
			return -3;
		}
		return stats;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (mediaListener != null) {
			reportSteps(result);
			return;
		}
		if (result instanceof Integer) {
			listener.onStatus(url, (Integer)result);
			listener.onResult(ListenerStats.empty());
		} else {
			listener.onResult((ListenerStats)result);
		}
	}

	@SuppressWarnings("unchecked")
	private void reportSteps(Object result) {
		mediaListener.onProgressUrl(url);
		if (isPlaylistUrl(url)) {
			if (result instanceof ArrayList) {
				mediaListener.onMedia((ArrayList<String>)result);
			} else if (result == null) {
				mediaListener.onNotPlaylist();
			} else {
				mediaListener.onError(url);
			}
			return;
		}
		ArrayList<String> stream = new ArrayList<>();
		stream.add(url);
		mediaListener.onMedia(stream);
		if (result instanceof ListenerStats) {
			mediaListener.onStatsData((ListenerStats)result);
		} else if ((Integer)result == -3) {
			mediaListener.onDataProcessed();
		} else {
			mediaListener.onError(url);
		}
	}

	private static boolean isPlaylistUrl(String url) {
		return url.toLowerCase(Locale.US).matches(".*\\.(pls|m3u)(\\?.*)?");
	}

	/** The URLs a .pls or .m3u text lists; null if it is neither. */
	private static ArrayList<String> entries(String text) throws IOException {
		text = text.trim();
		if (!text.toLowerCase(Locale.US).startsWith("[playlist]") && !text.startsWith("#") && !text.startsWith("http")) {
			return null;
		}
		ArrayList<String> urls = new ArrayList<>();
		for (String[] entry : Playlist.PlaylistExpander.parseEntries(text)) {
			urls.add(entry[0]);
		}
		return urls;
	}
}
