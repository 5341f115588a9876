/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports
 * outcomes as local broadcasts. For LOAD, onHandleIntent reads a file through a
 * Playlist.PlaylistLoader and checks its age. EXPAND builds a playlist from four string-array
 * resources through a Playlist.PlaylistExpander, and SAVE writes the current playlist. Status
 * changes go through setStatus into the status field and a private SharedPreferences file, which
 * the static isLoading, isExpanding and isSaving helpers read back. EXPAND and SAVE work on the
 * static currentPlaylist, set by LOAD or setCurrentPlaylist, while CANCEL is handled in
 * onStartCommand before queueing.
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

public class Audio535536_PlaylistManager extends IntentService {

	private static final String APP_PREFIX = "quavonix.country.radio.ws.";

	private static final String ACTION_PREFIX = APP_PREFIX + "Audio535536.PlaylistManager.";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String EXTRA_FILENAME = APP_PREFIX + "PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = APP_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = APP_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = APP_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = APP_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = APP_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String ERROR = BROADCAST_PREFIX + "ERROR";
	static final String MANAGER_PREF_FILE = "quavonix.country.radio.ws.Audio535536.PlaylistManager";
	static final String STATUS_PREFERENCE_KEY = "STATUS";
	/**
	 * Volatile because onDestroy and onStartCommand touch it on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after a CANCEL it stays set for this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_STATUS = APP_PREFIX + "PlaylistManager.extra.STATUS";
	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty.
	 */
	private static volatile Playlist currentPlaylist;

	public Audio535536_PlaylistManager() {
		super("Audio535536_PlaylistManager");
	}

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Returns the playlist only for a successful, fresh load; otherwise null, with the status
	 * giving ERROR_LOADING, STALE or NOT_FOUND.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus st;
			try {
				long t = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null with status ERROR_LOADING, which the
				// caller replaces with CANCELLED_LOADING for a cancelled load.
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return p;
				} else {
					long age = t - loader.timestamp;
					// A maxAge of 0 or less turns the check off, and a future timestamp counts as
					// stale. With maxAge 86400000, a file 90000000 ms old is STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException f) {
				st = PlaylistStatus.NOT_FOUND;
				setStatus(st);
			} catch (IOException i) {
				i.printStackTrace();
				st = PlaylistStatus.ERROR_LOADING;
				setStatus(st);
			}
		}
		return p;
		
	}
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Returns UNKNOWN when the key is absent; a stored name that is no PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static  PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		String read = null;
		SharedPreferences preferences = (SharedPreferences)wrapper.getSharedPreferences(Audio535536_PlaylistManager.MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(Audio535536_PlaylistManager.STATUS_PREFERENCE_KEY)) {
			read = preferences.getString(Audio535536_PlaylistManager.STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
			ps = PlaylistStatus.valueOf(read);
		}
		return ps;
	}
	
	/**
	 * The ERROR broadcast carries the current status name, so setStatus must come first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio535536_PlaylistManager.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	
	/**
	 * A null playlist or a null or empty name fails with ERROR_SAVING before any file work.
	 */
	private void savePlaylist(final Playlist p, final String s) {
		if (p == null || s == null || "".equals(s)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(s, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist for writing and replaces any loader left from a load.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, s);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(Audio535536_PlaylistManager.PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, s);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException i) {
			i.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(s, null);
		}
	}
		
	/**
	 * commit writes synchronously, so the stored status is current before the next step or
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences preferences = (SharedPreferences)getSharedPreferences(Audio535536_PlaylistManager.MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = (SharedPreferences.Editor)preferences.edit();
			if (editor != null) {
				editor.putString(Audio535536_PlaylistManager.STATUS_PREFERENCE_KEY, s.name());
				editor.commit();
			}
		}
	}
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	static boolean isExpanding(final ContextWrapper c) {
		PlaylistStatus ps = readStatus(c);
		boolean expanding;
		if (ps == PlaylistStatus.EXPANDING) {
			expanding = true;
		} else {
			expanding = false;
		}
		return expanding;
	}
	
	static boolean isLoading(final ContextWrapper wrapper) {
		boolean l = false;
		PlaylistStatus ps = readStatus(wrapper);
		// EXPANDING counts here and in isSaving as well.
		if (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING) {
			l = true;
		}
		return l;
	}
	
	static boolean isSaving(final ContextWrapper wrapper) {
		boolean s = false;
		PlaylistStatus ps = readStatus(wrapper);
		if (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING) {
			s = true;
		}
		return s;
	}

	/**
	 * maxAge 0 turns the staleness check off; an intent without this extra gets the one-day
	 * default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio535536_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {return Audio535536_PlaylistManager.ACTION_PREFIX;}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A saving loader is left alone, while pending or running loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAge);
			// Checked after loading, so a cancellation overrides whatever loadPlaylist reported, a
			// successful load included.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				if (p != null) {
					Intent toBroadcast = new Intent();
					toBroadcast.setAction(PLAYLIST_LOADED);
					toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = p;
					toBroadcast.putExtra(EXTRA_FILENAME, filename);
					toBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(toBroadcast);
				}
				return;
			}
			// Reached when loadPlaylist returned null; the status extra tells STALE, NOT_FOUND and
			// ERROR_LOADING apart.
			Intent toBroadcast = new Intent();
			toBroadcast.setAction(Audio535536_PlaylistManager.PLAYLIST_NOT_LOADED);
			toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			toBroadcast.putExtra(EXTRA_STATUS, status.name());
			toBroadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(toBroadcast);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
			// mid-expansion.
			Playlist currPlaylist = currentPlaylist;
			if (currPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = currPlaylist.id;
			// All four array ids must name existing resources, since getStringArray throws
			// Resources.NotFoundException otherwise.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist p = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlaylist.id);
				return;
			} else if (currPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
					if (expander != null) {
						String[] f = resources.getStringArray(filesResId);
						String[] t = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] tt = resources.getStringArray(trackTypesResId);
						// Copying these fields keeps them on the expanded playlist.
						expander.description = currPlaylist.description;
						expander.artwork = currPlaylist.artwork;
						expander.ownerClassName = currPlaylist.ownerClassName;
						expander.category = currPlaylist.category;
						p = expander.expand(f, t, descriptions, tt).build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (p != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist; currentPlaylist is replaced only
				// below.
				AudioService.onPlaylistExpanded(p);
				if (p != null) {
					Intent toBroadcast = new Intent();
					toBroadcast.setAction(PLAYLIST_EXPANDED);
					toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					toBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(toBroadcast);
				}
				// Runs after the EXPANDED broadcast, so PLAYLIST_SAVED or ERROR follows as a
				// second broadcast.
				if (saveAfter) {
					savePlaylist(p, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// CANCEL has already acted in onStartCommand, so nothing is left to do when it is
			// dequeued.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
