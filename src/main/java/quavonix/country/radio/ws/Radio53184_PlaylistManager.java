/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast under the action prefix. Each step records its
 * progress through setStatus, which keeps the status in a field and in shared preferences, so
 * readStatus and its helpers can check it from any ContextWrapper. The static currentPlaylist
 * links the requests: a successful LOAD or EXPAND replaces it, EXPAND builds from it and SAVE
 * writes it out. EXPAND and SAVE therefore need it set first by a LOAD, an EXPAND or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, which is why the
 * shared fields are volatile.
 */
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

public class Radio53184_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each load and each save; onDestroy and onStartCommand may cancel it from the
	 * main thread while the worker is still using it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared, so once a CANCEL arrives, every later LOAD and
	 * EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Every action, broadcast and extra-free preferences name comes from this prefix; the
	 * preferences file name is the prefix without its trailing dot.
	 */
	public static String getActionPrefix() {
		return "quavonix.country.radio.ws.Radio53184.PlaylistManager.";
	}

	public Radio53184_PlaylistManager() {
		super("Radio53184_PlaylistManager");
	}

	/**
	 * A MAX_AGE of 0 turns off the staleness check in loadPlaylist, which only runs when maxAge >
	 * 0; a LOAD intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio53184_PlaylistManager.class);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String name, final String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Radio53184_PlaylistManager.getActionPrefix()
				+ "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				"quavonix.country.radio.ws.PlaylistManager.extra.STATUS",
				status.name());
		if (name != null) {
			errorIntent.putExtra(
					"quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", name);
		}
		if (id != null) {
			errorIntent.putExtra(
					"quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. A stored value must be a PlaylistStatus constant
	 * name for valueOf to accept it, and setStatus only ever writes such names.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = cw.getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading too, so this is true whenever isExpanding is.
	 */
	static boolean isLoading(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the file is
	 * not stale. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or left
	 * unchanged when the loader itself reported cancel or failure.
	 */
	private Playlist loadPlaylist(final String playlistPath, final long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {

			try {
				// Reading the clock before load measures age from the moment loading started, not
				// from after a slow read.
				long now = System.currentTimeMillis();
				loader.load(this, playlistPath);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					long age = now - loader.timestamp;

					// With maxAge 86400000 and timestamp 25 hours ago, age is 90000000, so the
					// playlist is STALE. A negative age, meaning timestamp is later than now, also
					// counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) { // Older than the max age
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);

				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its clause must come
				// first or the IOException clause would take it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously on the calling thread, so a readStatus call made after setStatus
	 * returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length() - 1), MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (preferences != null && (editor = preferences.edit()) != null) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING at once. Otherwise a new
	 * loader wrapping the playlist does the write, followed by SAVED and a PLAYLIST_SAVED
	 * broadcast, or by ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist newGroup, final String filename) {
		if (newGroup == null || filename == null || "".equals(filename)) {
	
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The save loader replaces any load-time loader; while status is SAVING, onDestroy
			// leaves it running so the write can finish.
			if ((loader = new PlaylistLoader(newGroup)) == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist was saved
				Intent responseIntent = new Intent();
				responseIntent
						.setAction(Radio53184_PlaylistManager.getActionPrefix()
								+ "broadcast.PLAYLIST_SAVED");
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent
						.putExtra(
								"quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
								filename);
				broadcastManager.sendBroadcast(responseIntent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result and error path sends
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone, but a running or pending load is marked cancelled and
		// a running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// Handles the LOAD, EXPAND and SAVE requests on the worker thread.
	@SuppressWarnings({ "unused", "resource" })
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Intents arrive here one at a time in arrival order. A CANCEL was already acted on by
		// onStartCommand and falls through doing nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistPath = intent
						.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
				final long maxAge = intent
						.getLongExtra(
								"quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L); // One day
				// A null or empty path fails at once with ERROR_LOADING, and no loader is created.
				if (playlistPath == null || "".equals(playlistPath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistPath, null);
				} else {
					Playlist track = loadPlaylist(playlistPath, maxAge);

					// Cancellation wins over a result: even when a playlist was built, a cancel
					// flag on the service, the loader or the expander turns the outcome into
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistPath, null);
					} else if (track != null) {
						if (track != null) {
							// Broadcast that the playlist was loaded
							Intent responseIntent = new Intent();
							responseIntent
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_LOADED");
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast is sent, so a receiver calling
							// getCurrentPlaylist gets the playlist named by PLAYLIST_ID.
							currentPlaylist = track;
							responseIntent
									.putExtra(
											"quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
											playlistPath);
							responseIntent
									.putExtra(
											"quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
											track.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
					} else {
						// Broadcast that the playlist was not loaded
						Intent responseIntent = new Intent();
						responseIntent
								.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_NOT_LOADED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why nothing loaded, for example STALE when the
						// file was older than maxAge, or NOT_FOUND when the file was missing.
						responseIntent
								.putExtra(
										"quavonix.country.radio.ws.PlaylistManager.extra.STATUS",
										status.name());
						responseIntent
								.putExtra(
										"quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
										playlistPath);
						broadcastManager.sendBroadcast(responseIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newGroup = null;

				// Works on a local copy of the static, so a concurrent setCurrentPlaylist cannot
				// swap the source partway through the expansion.
				Playlist group = currentPlaylist;
				if (group != null) {

					// All four ids default to 0, so callers must pass valid string-array resource
					// ids. The four arrays are passed to expand together.
					final int filesResourceId = intent
							.getIntExtra(
									"quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int namesResourceId = intent
							.getIntExtra(
									"quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResourceId = intent
							.getIntExtra(
									"quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int iconsResourceId = intent
							.getIntExtra(
									"quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					final String filename = intent
							.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");

					// A null filename still passes the empty-string test. For example, with no
					// FILENAME and SAVE_AFTER_EXPANDING true, this is true, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					String id = group.id;

					// Checked once before expanding; a cancel that arrives during expand is caught
					// afterwards through expander.isCancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (group != null) {
						Resources res = getResources();
						if (res != null) {

							expander = new PlaylistExpander(
									group.id, group.name);
							if (expander != null) {

								String[] files = res
										.getStringArray(filesResourceId);
								String[] names = res
										.getStringArray(namesResourceId);
								String[] descriptions = res
										.getStringArray(descriptionsResourceId);
								String[] tracktypes = res
										.getStringArray(iconsResourceId);
								// Copies the fields the expander constructor does not take, so the
								// expanded playlist keeps them.
								expander.baseName = group.baseName;
								expander.description = group.description;
								expander.source = group.source;
								expander.extras = group.extras;

								newGroup = expander.expand(files, names,
										descriptions, tracktypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (newGroup != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newGroup);

						if (newGroup != null) {
							// Broadcast that the playlist was expanded
							Intent responseIntent = new Intent();
							responseIntent
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_EXPANDED");
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that read
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = newGroup;
							responseIntent
									.putExtra(
											"quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
											newGroup.id);
							broadcastManager.sendBroadcast(responseIntent);
						}

						// Saving after the EXPANDED broadcast moves the status on to SAVING, then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newGroup, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no current playlist to expand, the error carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Writes the static currentPlaylist; a null playlist or missing filename makes
				// savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
						currentPlaylist,
						intent
								.getStringExtra(
										"quavonix.country.radio.ws.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy instead of waiting its turn.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
