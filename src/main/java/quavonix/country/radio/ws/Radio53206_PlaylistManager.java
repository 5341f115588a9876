/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Receivers read the result from the
 * static currentPlaylist, which is replaced before each success broadcast goes out. Each step's
 * status is kept in a field and also committed to private SharedPreferences, so static helpers
 * such as isExpanding can check progress from any ContextWrapper. A CANCEL intent is caught in
 * onStartCommand, which marks the running loader or expander cancelled and stops the service.
 */
package quavonix.country.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio53206_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "quavonix.country.radio.ws.Radio53206.PlaylistManager.";

	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_ERROR         = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String EXTRA_FILENAME      = "quavonix.country.radio.ws.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS        = "quavonix.country.radio.ws.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE       = "quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID  = "quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID  = "quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID   = "quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Shared between the worker thread and static callers: load and expand replace it on success,
	 * while expand and save read it.
	 */
	private static volatile Playlist currentPlaylist = null;

	private static final String PLAYLIST_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Mirror of the status last committed by setStatus; broadcastError copies its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader of the current load or save; onDestroy and a cancel request set its state to
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only in onStartCommand and never cleared, so it holds for every later intent this
	 * instance handles.
	 */
	private volatile boolean cancelled;

	public Radio53206_PlaylistManager() {
		super("Radio53206_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio53206_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
		// accepted whatever its timestamp.
		i.putExtra(EXTRA_MAX_AGE, 0l);

		return i;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel pending file operations, if any
		
		if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// loadPlaylist treats this value as milliseconds; createLoadIntent always sets it
				// to 0, so the default applies only to intents built elsewhere.
				long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000l); // 24 hours
				
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeSecs);
					// A cancel request can arrive while the load runs; checking here reports
					// CANCELLED_LOADING instead of a loaded or not-loaded result.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// The reason travels in EXTRA_STATUS, as left by loadPlaylist, for example
					// STALE or NOT_FOUND.
					if (playlist == null) {
						final Intent replyIntent = new Intent();
						replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						replyIntent.putExtra(EXTRA_STATUS, status.name());
						replyIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(replyIntent);
					}
					else {
						if (playlist != null) {
							final Intent replyIntent = new Intent();
							replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, because LocalBroadcastManager delivers later
							// on the main thread and receivers fetch the playlist through
							// getCurrentPlaylist.
							Radio53206_PlaylistManager.currentPlaylist = playlist;
							replyIntent.putExtra(EXTRA_FILENAME, fileName);
							replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(replyIntent);
						}
					}
				}
				else {
					// An empty or missing file name is reported as ERROR_LOADING and no load is
					// attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load, expand or setCurrentPlaylist
				// left behind.
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String id = null;
				if (playlist != null) {
					id = playlist.id;
					// Each id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must pass all four.
					final int filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName      = intent.getStringExtra(EXTRA_FILENAME);
					boolean performSave = false;
					// A missing file name also passes this test; savePlaylist then reports
					// ERROR_SAVING.
					if (! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) performSave = true;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so a cancel request or onDestroy can stop this
							// expansion.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (playlistExpander != null) {
								String[] files        = res.getStringArray(filesResId);
								String[] titles       = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes   = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.source = playlist.source;
								expander.version = playlist.version;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel made during expand() overrides its result, so a cancelled expansion
					// is never published.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					 if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast goes out and before any save
						// starts.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) 
						{
							final Intent replyIntent = new Intent();
							replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, as when loading, so receivers get the
							// expanded playlist.
							Radio53206_PlaylistManager.currentPlaylist = expanded;
							replyIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(replyIntent);
						}

						// Saving runs on this same worker thread after the broadcast, so EXPANDED
						// is followed by SAVING and then SAVED or ERROR_SAVING.
						if (performSave) {
							savePlaylist(expanded, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or an empty name ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// processed in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService handles onHandleIntent one intent at a time on its worker thread, so a
			// queued CANCEL would wait behind the work it is meant to stop; here it takes effect
			// at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStorage != null) playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (playlistExpander != null) playlistExpander.cancel();

				// stops the service; onDestroy() cancels what is still running
				stopSelf();
			}
		}
		
		// The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Stored in the field before loading so a cancel from onStartCommand or onDestroy reaches
		// this loader.
		playlistStorage = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		long lastModified = 0;
		if (playlistStorage != null) {
			try {
				// Age is measured from before the load, so the time spent reading the file is not
				// counted.
				final long start = System.currentTimeMillis();
				playlistStorage.load(this, fileName);
				// A cancelled or failed load returns null without setting a new status.
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) return playlist;
				
				lastModified = playlistStorage.timestamp;

				// the file is stale when it is older than maxAgeMillis or dated in the future
				long age = (start - lastModified);
				// Example: with maxAgeMillis 86400000 and a file written 25 hours before start,
				// age is 90000000, so the status becomes STALE and null is returned.
				if (maxAgeMillis > 0l && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistStorage.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told only about a fresh playlist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file gives NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	static PlaylistStatus loadStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that setStatus writes.
		final SharedPreferences preferences = cw.getSharedPreferences("quavonix.country.radio.ws.Radio53206.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PLAYLIST_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name; setStatus only stores names.
				status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name, so callers must set the status first;
	 * the file name and id are added only when not null.
	 */
	private void broadcastError(String fileName, String id) {

		final Intent replyIntent = new Intent();
		replyIntent.setAction(BROADCAST_ERROR);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) 
		{
			replyIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (id != null)
		{
			replyIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(replyIntent);
	}

	/**
	 * Lets other code install a playlist for later expand or save intents.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces playlistStorage with a loader that holds this playlist; because the status is
		// SAVING, onDestroy leaves it running.
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage == null) return;

		try {
			playlistStorage.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			final Intent replyIntent = new Intent();
			replyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			replyIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(replyIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Updates the field and commits synchronously to shared preferences, so the static helpers see
	 * the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("quavonix.country.radio.ws.Radio53206.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last setStatus even after this
	 * service instance is gone.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (loadStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = loadStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = loadStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
