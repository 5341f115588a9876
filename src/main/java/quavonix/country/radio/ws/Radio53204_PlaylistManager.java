/*
 * Loads, expands and saves playlists on an IntentService worker thread, handling queued intents
 * one at a time and reporting each outcome through local broadcasts. A load reads a named file,
 * checks its age and stores the result in the static currentPlaylist. An expand takes that stored
 * playlist, rebuilds it from four string-array resources, replaces it and can then save it. A save
 * writes currentPlaylist to a file. Each stage records a PlaylistStatus in a field and in shared
 * preferences, where the static status queries read it, and a cancel is acted on as soon as it
 * arrives in onStartCommand.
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

public class Radio53204_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "quavonix.country.radio.ws.Radio53204.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The extra keys use a different prefix from the actions, without the Radio53204 segment, so
     * senders and receivers must use these exact strings.
     */
    private static final String EXTRA_PREFIX = "quavonix.country.radio.ws.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The status is persisted under key STATUS in this preferences file, so it outlives the
     * service instance and readStatus can read it from any context.
     */
    private static final String PREFS_NAME = "quavonix.country.radio.ws.Radio53204.PlaylistManager";
    private static final String CURRENT_STATUS = "STATUS";
    
    
    /**
     * These are volatile because onStartCommand and onDestroy cancel them on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * This is the instance copy of the status, and broadcasts read it; the static queries read the
     * persisted value instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This field is static, so the playlist stored by one intent is still there for a later EXPAND
     * or SAVE and for the static accessors at the end of the class.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Only a CANCEL intent sets this flag; LOAD and EXPAND handling check it.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * EXPANDING counts both here and in isSavingOrExpanding, since each query tests a set of
     * statuses that includes it.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String loadPlaylistName) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Radio53204_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, loadPlaylistName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /** Loads a playlist from disk, outside the main UI thread */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The playlist is returned only when the read succeeds and passes the age check; every
        // other path returns null and leaves the reason in status.
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled or failed read returns null; a failed read sets ERROR_LOADING.
                if (playlistLoader.isCancelled()
                        || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // For example, with maxAge 86400000 and a timestamp 90000000 ms old, the result is
                // STALE and null is returned. A timestamp later than now gives a negative age,
                // which is also STALE. With maxAge 0, neither test applies.
                long age = now - playlistLoader.timestamp;
                if (maxAge > 0
                        && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the new playlist before onHandleIntent sends the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public Radio53204_PlaylistManager() {
        super("Radio53204_PlaylistManager");
    }    
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this in-process LocalBroadcastManager, so
        // only receivers registered in this app process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: only a pending or running loader is marked
        // cancelled, while any active expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isPending()
                    		|| playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isPending()
                		|| playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is written before the file name is checked, so an empty name still
                // goes from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation outranks the load result. It can come from the CANCEL flag, a
                    // cancelled loader, or an expander still marked cancelled from an earlier
                    // expand.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                    	if (loadedPlaylist != null) {
                            broadcast = new Intent();
                            
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);  
                            // save unexpanded playlist:
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // No playlist is stored on this path, so currentPlaylist keeps whatever it
                        // held before.
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);  
                        // Tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expansion works only on the playlist that a previous LOAD or setCurrentPlaylist
            	// stored. With none, the outer else reports ERROR_EXPANDING with neither a file
            	// name nor an id.
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                	String unexpandedPlaylistId = unexpandedPlaylist.id;
	                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int dscsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs the flag to be set, and an empty name turns it off. A null name
	                // passes this test, fails inside savePlaylist, and is then reported as
	                // ERROR_SAVING after the EXPANDED broadcast.
	                boolean save = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point stops the expansion and leaves
                    // currentPlaylist untouched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources rsrc = getResources();
                        if (rsrc != null) {
                        	playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        	if (playlistExpander != null) {
	                            String[] files = rsrc.getStringArray(filesId);
	                            String[] titles = rsrc.getStringArray(titlesId);
	                            String[] descriptions = rsrc.getStringArray(dscsId);
	                            String[] types = rsrc.getStringArray(typesId);
	                            // Position, offset, mode and modified are copied from the
	                            // unexpanded playlist, so the expanded one keeps them.
	                            playlistExpander.position = unexpandedPlaylist.position;
	                            playlistExpander.offset = unexpandedPlaylist.offset;
	                            playlistExpander.mode = unexpandedPlaylist.mode;
	                            playlistExpander.modified = unexpandedPlaylist.modified;
	                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types)
	                            			.build();
                        	}
                        }
                    }
                    // A cancellation during expand() outranks a built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService gets the expanded playlist first. Then currentPlaylist is
                        // replaced, so a later SAVE writes the expanded form.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcast = new Intent();
                            
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);  
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,  expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                            
                        }
                        if (save) {
                        	savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This writes whatever currentPlaylist holds now, expanded or not. If nothing is
                // stored, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// already done within onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before IntentService queues it, so
        // a cancel reaches work already running in onHandleIntent instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true; // cancel subprocesses, e.g. expanding the playlist in onHandleIntent()
            if (playlistLoader != null) {
            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
            	playlistExpander.cancel();
            }
            // stopSelf ends the service, so onDestroy also runs its own cancellation of the loader
            // and the expander.
            stopSelf();
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent later ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
	    	// A null playlist or a null or empty name skips the write. The status is then not
	    	// SAVED, so the check below reports ERROR_SAVING.
	    	if (playlist != null && filename != null && !"".equals(filename)) {
	    		setStatus(PlaylistStatus.SAVING);
	            // The loader field is replaced by one wrapping the playlist, which is why
	            // onDestroy checks for SAVING before cancelling it.
	            playlistLoader = new Playlist.PlaylistLoader(playlist);
	            if (playlistLoader != null) {
		            try {
						playlistLoader.save(this, filename);
		                setStatus(PlaylistStatus.SAVED);
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);  
	                    broadcast.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(broadcast);
					} catch (IOException e) {
						// An IOException leaves the status at SAVING, and the check below turns
						// that into ERROR_SAVING.
						e.printStackTrace();
					}
	            }
	    	} 
    		
            // Every failed save path ends here with ERROR_SAVING and an error broadcast that
            // carries the file name when one was given.
            if (status != PlaylistStatus.SAVED) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,  null);
            }
    	
    }
    /**
     * UNKNOWN is returned when nothing has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(CURRENT_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(
                		CURRENT_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The name is written synchronously with commit, so a readStatus call sees it as soon as this
     * method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor spe = sharedPrefs.edit();
            if (spe != null) {
                spe.putString(CURRENT_STATUS, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name. The file name and playlist id are added only
     * when non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String unexpandedPlaylistId) {
        Intent broadcast = new Intent();
        
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);  
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (unexpandedPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

	/**
	 * Other code can replace the shared playlist here, which makes it the input of the next EXPAND
	 * or SAVE.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
