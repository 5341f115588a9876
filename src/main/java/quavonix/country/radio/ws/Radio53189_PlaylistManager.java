/*
 * Runs as an IntentService that loads, expands and saves playlists on its worker thread, handling
 * one queued intent at a time and reporting each outcome through local broadcasts. The current
 * playlist lives in a static field shared by all service instances and by callers of
 * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it, and a save
 * writes it out. Each step records a PlaylistStatus both in an instance field and in shared
 * preferences, so the static helpers can read progress without a service instance. A CANCEL intent
 * is handled on the main thread in onStartCommand, which flags the active loader or expander; the
 * worker checks those flags after the load or expand finishes.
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

public class Radio53189_PlaylistManager extends IntentService {

	/**
	 * Shared leading part of every action and broadcast name below, exposed through
	 * getActionPrefix; the extra keys use a different prefix and do not start with it.
	 */
	private static final String action_prefix = "quavonix.country.radio.ws.Radio53189.PlaylistManager.";
	/**
	 * Preferences file holding the single key "STATUS", written by setStatus and read by
	 * getStoredStatus.
	 */
	private static final String PREFS_NAME = "quavonix.country.radio.ws.Radio53189.PlaylistManager";

	private static final String ACTION_LOAD = "quavonix.country.radio.ws.Radio53189.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "quavonix.country.radio.ws.Radio53189.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "quavonix.country.radio.ws.Radio53189.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "quavonix.country.radio.ws.Radio53189.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts go through LocalBroadcastManager, so only receivers registered in this app
	 * process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "quavonix.country.radio.ws.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "quavonix.country.radio.ws.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static and volatile because the worker thread writes it while other threads read it through
	 * getCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status set by setStatus, kept equal to the stored preference value; broadcastError
	 * reports it and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so any LOAD or EXPAND this instance handles
	 * afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio53189_PlaylistManager() {
		super("Radio53189_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent without this
	 * extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio53189_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return action_prefix;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast sent from the worker
		// has a manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when the key is absent; a stored name that
	 * matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String savedStatusStr = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatusStr);
		}
		return status;
	}

	/**
	 * Works from any context because it reads the stored value, not a service instance's field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStoredStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStoredStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	/**
	 * EXPANDING is included because an expand can end in a save when the save-after-expanding
	 * extra is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStoredStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	/**
	 * Replaces the shared playlist that a later SAVE writes and a later EXPAND starts from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onDestroy() {
		// stop an active loader unless a save is in progress
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
				(this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so CANCEL takes effect while
	 * onHandleIntent may still be busy; the intent still goes to super, gets queued, and does
	 * nothing when its turn comes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each branch first stores a starting status, so getStoredStatus shows the work in progress
	 * before the slow part runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always sets 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist loaded while CANCEL
					// arrived is dropped and does not become the current playlist.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						currentPlaylist = playlist;
						if (currentPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING if the loader reported cancelled.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// The expand starts from the shared playlist; when there is none, the outer else
				// sets ERROR_EXPANDING and broadcasts without a filename or id.
				Playlist playlist = Radio53189_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId =  playlist.id;
					Playlist expandedPlaylist = null;
					boolean saveAfterExpanding = false;
					String playlistFilename = null;
					// A missing extra gives resource id 0; the four ids select the parallel string
					// arrays passed to the expander.
					int streamUrlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int streamTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int streamDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int streamTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false, and
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!("".equals(playlistFilename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					// A CANCEL received before this point ends the expand without reading any
					// resources.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Assigned to the field before expand runs, so onStartCommand or
							// onDestroy can cancel it while it works.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] streamUrls = resources.getStringArray(streamUrlsResId);
								String[] streamTitles = resources.getStringArray(streamTitlesResId);
								String[] streamDescriptions = resources.getStringArray(streamDescriptionsResId);
								String[] streamTypes = resources.getStringArray(streamTrackTypesResId);
								// Use the original playlist's settings for the expanded one
								expander.tag = playlist.tag;
								expander.url = playlist.url;
								expander.type = playlist.type;
								expander.flags = playlist.flags;
								expandedPlaylist = expander.expand(streamUrls, streamTitles,
																	streamDescriptions, streamTypes).build();
							}
						}
					}
					// A cancelled expander takes precedence over any built result.
					if ((expander != null) && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the expanded playlist.
						// currentPlaylist is replaced only afterwards.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						currentPlaylist = expandedPlaylist;
						if (currentPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the stored
						// status ends as a save status rather than EXPANDED.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever playlist is current; with no playlist, or a null or empty
				// filename, savePlaylist stores ERROR_SAVING and broadcasts an error.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(Radio53189_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Stores a new loader in the field so a cancel can reach it, loads the file, and builds a
	 * playlist only when its timestamp is within maxAgeMillis. It returns null when the load is
	 * cancelled, fails, is stale, is not found, or throws IOException, setting a matching status
	 * in every case except cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// Age is measured from before the load started. Example: max age 86400000 with
				// timestamp 90000000 ms earlier gives STALE and returns null.
				long beforeState = System.currentTimeMillis();
				this.loader.load(this, filename);
				// Here null is returned; a failed load sets ERROR_LOADING first.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long playlistAge = beforeState - this.loader.timestamp;
				// If timestamp lies after the start time, the age is negative and the playlist
				// counts as stale. The exception is a max age of 0 or less, which accepts any age.
				if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
					// Example: with max age 86400000 and a timestamp 3600000 ms before the start,
					// the age is 3600000, which is within range, so the playlist is built, FRESH
					// is stored, and AudioService is told before the playlist is returned.
					playlist = this.loader.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					this.setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist; because SAVING is stored first,
	 * onDestroy leaves this loader alone. On success it broadcasts SAVED and returns, and every
	 * failed check or IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !(filename.equals(""))) {
			this.setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Reports the current status name, so every caller sets the status first; the filename and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so the stored status is updated before the next step runs and
	 * matches the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
