/*
 * Ties the shared station screen to Radio53200's playlist manager and resources. The constructor
 * names the saved playlist file, the id an expanded playlist gets, the title, the row layout and
 * the four track arrays. Each override forwards to a static call of the manager or builds one of
 * this station's own track-info helpers.
 */
package quavonix.country.radio.ws;

import android.content.Intent;

/**
 * The station screen of Radio53200: its playlist from its manager, playback of a row through
 * AudioService, and the track info of a row's context menu.
 */
public class Radio53200 extends ShortStationActivity {

	public Radio53200() {
		// The four arrays are sent to the manager only when the saved file can't be loaded and the
		// playlist must be expanded.
		super("Radio53200_playlist.json", "Radio53200/radio_playlist_328279_271569_53200",
				R.string.Radio53200_activity_title, R.layout.audio_list_row_radio53200,
				R.array.Radio53200_track_files, R.array.Radio53200_track_titles,
				R.array.Radio53200_track_descriptions, R.array.Radio53200_track_types);
	}

	@Override
	String getManagerActionPrefix() {
		return Radio53200_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<?> getManagerClass() {
		return Radio53200_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Radio53200_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getManagerPlaylist() {
		// Read after PLAYLIST_LOADED or PLAYLIST_EXPANDED; a null result leaves the shown playlist
		// unchanged.
		return Radio53200_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		// Set before the EXPAND intent starts, so the manager expands this playlist.
		Radio53200_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.ResultListener createStatsListener(AudioItem item) {
		return new Radio53200_ResultListener(this, item);
	}

	@Override
	InfoCallback createInfoCallback(AudioItem item) {
		return new Radio53200_InfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoTask(AudioItem item) {
		return new Radio53200_ShowInfoTask(this, item);
	}

	@Override
	Runnable createErrorTask() {
		// Runs on the handler when dialog 3 opens with no pending item.
		return new Radio53200_ErrorTask(this);
	}
}
