package quavonix.country.radio.ws;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The player type kept in the default shared preferences, STREAM if none is kept. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
