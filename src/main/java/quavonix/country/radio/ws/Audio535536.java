/*
 * Binds the shared station screen to one station. The constructor supplies its playlist file name,
 * a path, its title, its row layout and the arrays of track files, titles, descriptions and types.
 * Each override routes either to this station's own playlist manager or to the listener and task
 * types used for stats and track info.
 */
package quavonix.country.radio.ws;

import android.content.Intent;

/**
 * The station screen of Audio535536: its playlist from its manager, playback of a row through
 * AudioService, and the track info of a row's context menu.
 */
public class Audio535536 extends ShortStationActivity {

	public Audio535536() {
		super("Audio535536_playlist.json", "Audio535536/radio_playlist_328279_271569_535536",
				R.string.Audio535536_activity_title, R.layout.audio_list_row_audio535536,
				R.array.Audio535536_track_files, R.array.Audio535536_track_titles,
				R.array.Audio535536_track_descriptions, R.array.Audio535536_track_types);
	}

	@Override
	String getManagerActionPrefix() {
		return Audio535536_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<?> getManagerClass() {
		return Audio535536_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio535536_PlaylistManager.createLoadIntent(this, filename);
	}

	/**
	 * The current playlist is reached through static calls on the manager class, not through a
	 * field of this screen.
	 */
	@Override
	Playlist getManagerPlaylist() {
		return Audio535536_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio535536_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * Each call builds a new listener tied to this screen and the item it concerns.
	 */
	@Override
	Downloader.ResultListener createStatsListener(AudioItem item) {
		return new AudioDownloadListener(this, item);
	}

	@Override
	InfoCallback createInfoCallback(AudioItem item) {
		return new TrackInfoResultListener(this, item);
	}

	@Override
	Runnable createNoInfoTask(AudioItem item) {
		return new TrackInfoFallbackTask(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new TrackInfoErrorTask(this);
	}
}
