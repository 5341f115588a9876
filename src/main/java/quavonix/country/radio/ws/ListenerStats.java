package quavonix.country.radio.ws;

/**
 * A stream server's listener stats, as its Shoutcast v1 stats page (/7.html) gives them:
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE in the body.
 */
public class ListenerStats {
	private static final ListenerStats EMPTY = new ListenerStats();

	/** Stream status: non-zero while the source is online. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one "no stats" value; callers compare with it by identity. */
	public static ListenerStats empty() {
		return EMPTY;
	}

	/**
	 * Parses a stats page. The tags are dropped and the text split at the first six commas, so
	 * the song title may hold commas. A page without six numbers before the title gives empty().
	 */
	public static ListenerStats from(String page) {
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return EMPTY;
		}
		ListenerStats stats = new ListenerStats();
		try {
			stats.currentListeners = Integer.parseInt(values[0].trim());
			stats.online = Integer.parseInt(values[1].trim());
			stats.peakListeners = Integer.parseInt(values[2].trim());
			stats.maxListeners = Integer.parseInt(values[3].trim());
			stats.uniqueListeners = Integer.parseInt(values[4].trim());
			stats.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		stats.songTitle = values[6];
		return stats;
	}

	/** The song title, "" if none. */
	public String getSongTitle() {
		return songTitle;
	}
}
