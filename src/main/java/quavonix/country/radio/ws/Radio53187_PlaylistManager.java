package quavonix.country.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import quavonix.country.radio.ws.Playlist.PlaylistExpander;
import quavonix.country.radio.ws.Playlist.PlaylistLoader;
import quavonix.country.radio.ws.Playlist.PlaylistLoader.LoaderState;

/**
 * Loads, expands and saves playlists in the background using a service
 */
public class Radio53187_PlaylistManager extends IntentService {

	/**
	 * The name passed to IntentService is used for its worker thread; onHandleIntent runs there,
	 * one intent at a time.
	 */
	public Radio53187_PlaylistManager() {
		super("Radio53187_PlaylistManager");
	}

	// auxiliary objects used during execution
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * This is static, so a playlist loaded by one service instance is still there for a later
	 * EXPAND or SAVE intent, even after the service is recreated.
	 */
	private static volatile Playlist sharedPlaylist;

	/**
	 * Returns an {@link Intent} that makes {@link #onHandleIntent(Intent)}
	 * load a playlist
	 *
	 * @param context  - the running context.
	 * @param filename - the file to load.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio53187_PlaylistManager.class);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
				filename);
		// A max age of 0 turns off the age check in loadPlaylist. If this extra is missing,
		// onHandleIntent falls back to one day instead.
		intent.putExtra(
				"quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns the common prefix for actions and broadcasts in this class
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name starts with this prefix, so senders and receivers must
		// build names from it.
		return "quavonix.country.radio.ws.Radio53187.PlaylistManager.";

	}

	/**
	 * Loads a local playlist file using {@link
	 * PlaylistLoader#load(Context, String)}. Returns the playlist, or
	 * null if it could not be loaded
	 *
	 * @param filename  - the file to load.
	 * @param maxAgeMls - if positive and the file was modified more than this
	 *                  number of milliseconds ago the load will fail.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMls) {
		// initializes the loader
		loader = new PlaylistLoader();

		final Playlist playlist;

		if (loader != null) {
			// loads the file with maxAge control
			try {
				// The time is taken before loading, so the time the load itself takes does not add
				// to the file's age.
				final long start = System.currentTimeMillis();
				loader.load(this, filename);

				// Nothing sets a status here, so it stays LOADING, as set by onHandleIntent.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}

				// checks if the file is older than the allowed age
				final long age = start - loader.timestamp;
				// The check applies only when maxAgeMls > 0. A negative age (file time later than
				// start) also counts as stale. Example: with a limit of 86400000 and a file
				// modified 90000000 ms before start, the playlist is STALE.
				if (maxAgeMls > 0 && (age < 0 || age > maxAgeMls)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService hears about the playlist before it is shared and before
				// PLAYLIST_LOADED is broadcast.
				AudioService.onPlaylistLoaded(playlist);

				return playlist;

			} catch (FileNotFoundException e) {
				// no file with file name
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}

		return null;

	}

	/**
	 * Retrieves the status of the service
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// default status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// get application preferences
		final SharedPreferences prefs = context
				.getSharedPreferences("quavonix.country.radio.ws.Radio53187.PlaylistManager", Context.MODE_PRIVATE);

		// The stored name must match a PlaylistStatus constant, or valueOf throws.
		if (prefs != null && prefs.contains("STATUS")) {
			// get the stored status
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Broadcasts an error message depending on current status
	 */
	private void broadcastError(String fileName, String playlistId) {
		// error intent
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra holds the current status, so callers must call setStatus before this.
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS",
				status.name());

		if (fileName != null) {
			intent.putExtra(
					"quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
					fileName);
		}

		if (playlistId != null) {
			intent.putExtra(
					"quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Saves the playlist to a file and reports the result
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is reported as ERROR_SAVING without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader running, so a save is not cut
		// off.
		setStatus(PlaylistStatus.SAVING);

		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		// save the playlist to the file
		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					"quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
					filename);
			broadcastManager.sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * Updates and stores the playlist status
	 */
	private void setStatus(PlaylistStatus state) {
		// The field is updated first. The preference copy is what readStatus and the static is…
		// checks see.
		this.status = state;
		// get application preferences

		final SharedPreferences prefs = getSharedPreferences("quavonix.country.radio.ws.Radio53187.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", state.name());
				// commit writes synchronously, so other components see the new status once this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist shared between the operations of this service
	 */
	static Playlist getSharedPlaylist() {
		// returns shared playlist
		return sharedPlaylist;
	}

	/**
	 * Verifies if a playlist is being expanded
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Verifies if a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Verifies if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel the loader if it is running
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}

		// cancel the expander if it is running
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			// stop here
			return;
		}

		final String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");

			// If this extra is missing, the max age is 86400000 ms, which is 24 hours.
			final long maxAgeMls = intent.getLongExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMls);

			// Cancellation is checked after loading, because a CANCEL can arrive on the main
			// thread while the load is running.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status extra gives the cause: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
			// the loader failed without an exception.
			if (playlist == null) {
				// error message intent
				final Intent failedIntent = new Intent();
				failedIntent
						.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				failedIntent
						.putExtra(
								"quavonix.country.radio.ws.PlaylistManager.extra.STATUS",
								status.name());
				failedIntent
						.putExtra(
								"quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
								filename);

				broadcastManager.sendBroadcast(failedIntent);
			} else if (playlist != null) {
				// success intent
				final Intent loadedIntent = new Intent();
				loadedIntent
						.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// shares the loaded playlist
				setSharedPlaylist(playlist);
				loadedIntent
						.putExtra(
								"quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
								filename);
				loadedIntent
						.putExtra(
								"quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			}

			return;
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			// update status
			setStatus(PlaylistStatus.EXPANDING);
			// get shared playlist
			final Playlist playlist = getSharedPlaylist();
			// EXPAND works on the playlist shared by an earlier LOAD. Without one, it fails right
			// away.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept here because the shared playlist is replaced with the expanded one
			// below.
			final String playlistId = playlist.id;
			// parsed playlist
			Playlist parsedPlaylist = null;
			// get parameters
			final int filesResId = intent.getIntExtra(
					"quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID",
					0);
			final int titlesResId = intent
					.getIntExtra(
							"quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
							0);
			final int descriptionsResId = intent
					.getIntExtra(
							"quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
			final int trackTypesResId = intent
					.getIntExtra(
							"quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
			final String filename = intent
					.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
			// A null filename passes this check, and savePlaylist then rejects it with
			// ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename)
					&& intent
					.getBooleanExtra(
							"quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false));
			// performs expansion
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources res = getResources();
				if (res != null) {
					// create expander from the shared playlist
					expander = new PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);

						final String[] titles = res
								.getStringArray(titlesResId);

						final String[] descriptions = res
								.getStringArray(descriptionsResId);

						final String[] trackTypes = res
								.getStringArray(trackTypesResId);

						/* expander settings copied from playlist */
						expander.maxSize = playlist.maxSize;
						expander.maxLabelSize = playlist.maxLabelSize;
						expander.maxStoredFiles = playlist.maxStoredFiles;
						expander.artwork = playlist.artwork;

						parsedPlaylist = expander.expand(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}

			// cancelled playlist
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// expansion succeeded
			if (parsedPlaylist != null) {
				// updates status
				setStatus(PlaylistStatus.EXPANDED);

				// hands the expanded playlist to the audio service
				AudioService.onPlaylistExpanded(parsedPlaylist);

				if (parsedPlaylist != null) {
					// success intent
					final Intent loadedIntent = new Intent();
					loadedIntent
							.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// shares the expanded playlist
					setSharedPlaylist(parsedPlaylist);
					loadedIntent
							.putExtra(
									"quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
									parsedPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}

				// Saving happens after the EXPANDED broadcast, so the status then moves on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(parsedPlaylist, filename);
				}

				return;
			}
			// publishes error message
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;

		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// saves the shared playlist
			savePlaylist(sharedPlaylist,
					intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME"));
			return;

		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		// cancels the service
		if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;

			// cancel the loader if it is running
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}

			// cancel the expander if it is running
			if (expander != null) {
				expander.cancel();
			}

			// stop the service
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
