/*
 * Loads a playlist file, expands the current playlist from string-array resources and saves a
 * playlist, all on the IntentService worker thread, reporting each outcome through local
 * broadcasts. A cancel intent is caught in onStartCommand on the main thread, so it can flag the
 * running loader or expander without waiting behind queued work. Each step stores a PlaylistStatus
 * through setStatus in shared preferences, which the static isLoading/isExpanding/isSaving helpers
 * read from any context. A successful load or expand is kept in the static currentPlaylist, which
 * EXPAND and SAVE read, so those actions need an earlier successful LOAD or a setCurrentPlaylist
 * call.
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

/**
 * An IntentService which manages playlist loading, expanding and saving.
 */
public class Radio53200_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "quavonix.country.radio.ws.Radio53200.PlaylistManager.action.LOAD";
    /**
     * Every action and broadcast name starts with this prefix, while the EXTRA_ keys use a shorter
     * namespace without the Radio53200 segment.
     */
    private static final String PREFIX = "quavonix.country.radio.ws.Radio53200.PlaylistManager.";
    private static final String ACTION_SAVE = "quavonix.country.radio.ws.Radio53200.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "quavonix.country.radio.ws.Radio53200.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "quavonix.country.radio.ws.Radio53200.PlaylistManager.action.CANCEL";

	/**
	 * Status is persisted as the enum name under PREF_KEY_STATUS in this private preferences file.
	 */
	private static final String PREFS_FILENAME = "quavonix.country.radio.ws.Radio53200.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "quavonix.country.radio.ws.Radio53200.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "quavonix.country.radio.ws.Radio53200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "quavonix.country.radio.ws.Radio53200.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "quavonix.country.radio.ws.Radio53200.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "quavonix.country.radio.ws.Radio53200.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "quavonix.country.radio.ws.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "quavonix.country.radio.ws.PlaylistManager.extra.STATUS";


	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;
    /**
     * Holds whichever loader the latest loadPlaylist or savePlaylist call created, so cancel paths
     * can reach it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by ACTION_CANCEL and never reset in this class, so every later intent handled by the
     * same instance sees it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives individual service instances in the same process.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Creates an intent that loads the given playlist file without checking its age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(Radio53200_PlaylistManager.ACTION_LOAD, null, c, Radio53200_PlaylistManager.class);
        i.putExtra(Radio53200_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Radio53200_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
    }
	public static String getActionPrefix() { return PREFIX; }

	public Radio53200_PlaylistManager() {
		super("Radio53200_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are missing; Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Radio53200_PlaylistManager.PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
			if (prefs.contains(Radio53200_PlaylistManager.PREF_KEY_STATUS)) {
				String sExpandStatus = prefs.getString(Radio53200_PlaylistManager.PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(sExpandStatus);
			}
		}
		return result;
	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
        super.onCreate();
		broadcastManager =  LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// Try to cancel any loading/expanding operation if this service is going away for any reason.
        if (status != PlaylistStatus.SAVING) {
            Playlist.PlaylistLoader pl = storage;
            if (pl != null && (pl.isRunning() || pl.isPending())) {
                pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        Playlist.PlaylistExpander pe = expander;
		if (pe != null && (pe.isRunning() || pe.isPending())) {
			pe.cancel();
		}
        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				Playlist.PlaylistLoader pl = storage;
                if (pl != null) {
                    pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                Playlist.PlaylistExpander pe = expander;
				if (pe != null) {
					pe.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            int filesResId, titlesResId, trackTypesResId, descriptionResId;
            String playlistId;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to DEFAULT_MAX_AGE, so only createLoadIntent's
				// explicit 0 skips the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
					// Any cancel signal discards the result, even a successfully loaded playlist,
					// and it is not published to currentPlaylist.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (result != null) {
                            if (result != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                broadcast.putExtra(Radio53200_PlaylistManager.EXTRA_FILENAME, filename);
                                broadcast.putExtra(Radio53200_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason set in loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(Radio53200_PlaylistManager.EXTRA_STATUS, status.name());
							broadcast.putExtra(Radio53200_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// Cancellation is reported through BROADCAST_ERROR with status
						// CANCELLED_LOADING rather than as a not-loaded broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
                } else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					playlistId = playlist.id;
                    // A missing id reads as 0, which is not a valid resource id, so callers must
                    // supply all four ids or getStringArray throws Resources.NotFoundException.
                    filesResId = intent.getIntExtra(Radio53200_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(Radio53200_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    descriptionResId = intent.getIntExtra(Radio53200_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(Radio53200_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio53200_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            Radio53200_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    // Checked before any resource work, so a cancel received earlier skips
                    // expansion entirely.
                    if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
                        if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand runs; metadata is copied from the current playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expander.description = playlist.description;
                                expander.language = playlist.language;
                                // The four arrays are passed positionally as files, titles,
                                // descriptions, track types, and build returns a new Playlist.
                                expanded = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();
                            } else {
								expanded = null;
							}
						}
						else {
							expanded = null;
						}
					}
					else {
						expanded = null;
					}

					// Rechecked after expanding because a cancel can arrive mid-expand;
					// cancellation wins even when a result was built.
					Playlist.PlaylistExpander pe = expander;
					if (pe != null && pe.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
                    } else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, currentPlaylist and the broadcast all use the expanded one.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Radio53200_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
							broadcast.putExtra(Radio53200_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs on the same worker thread, moving status from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
                    } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
                } else {
					// No current playlist exists, so the error carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Radio53200_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
	}

	/**
	 * Receivers learn which failure happened from the current status name; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio53200_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio53200_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Radio53200_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Radio53200_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The field is updated first, then commit writes synchronously, so the static readers in other
	 * components see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(Radio53200_PlaylistManager.PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
                editor.putString(Radio53200_PlaylistManager.PREF_KEY_STATUS, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null on stale, missing, failed, cancelled or unreadable files, and status records
	 * which one; a cancelled load leaves status at LOADING for onHandleIntent to replace with
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
        storage = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader pl = storage;
        if (pl != null) {
			try {
                // Age is measured from before the load. Example: with maxAge 86,400,000 and a
                // timestamp 90,000,000 ms old, age > maxAge gives STALE; a future timestamp gives
                // negative age and is also stale.
                long creationTime = System.currentTimeMillis();
                pl.load(this, filename);
                if (!pl.isCancelled() && !pl.hasFailed()) {
					long age = creationTime - pl.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
                    } else {
						result = pl.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (pl.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Wraps the playlist in a fresh loader for writing; every path that does not return early,
	 * including a null playlist, a null or empty filename and an IOException, ends in ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
				try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(Radio53200_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Radio53200_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * Static, so activities can read the playlist without binding to the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
