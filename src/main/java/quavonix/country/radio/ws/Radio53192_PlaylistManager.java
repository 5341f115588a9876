/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records a PlaylistStatus both in a field and
 * in a private SharedPreferences entry, so other components can poll progress through the static
 * readStatus and is...() helpers. Results go out as local broadcasts carrying filename, playlist
 * id or status extras. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * expand and save read, so a load or setCurrentPlaylist must come first. Cancel intents are
 * handled in onStartCommand on the calling thread and set flags that the worker checks after it
 * loads or expands.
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

public class Radio53192_PlaylistManager extends IntentService 
{
	private static final String ACTION_LOAD = "quavonix.country.radio.ws.Radio53192.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "quavonix.country.radio.ws.Radio53192.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "quavonix.country.radio.ws.Radio53192.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "quavonix.country.radio.ws.Radio53192.PlaylistManager.action.CANCEL";

	/**
	 * Serves both as the starting value of the status field and as what readStatus returns when no
	 * status has been stored yet.
	 */
	static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance. Load and expand write it, expand and save
	 * read it, and setCurrentPlaylist lets callers set it directly.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and write these fields on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = DEFAULT_STATUS;
	/**
	 * Set only when a cancel intent arrives. The load path checks it after loading, and the expand
	 * path checks it before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader ran last, for a load or a save, so that cancel and onDestroy can mark
	 * it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
    public Radio53192_PlaylistManager() {
        super("Radio53192_PlaylistManager");
    }
    
    /*
     * Expose the action intents.
     */
    static Intent createLoadIntent(Context packageContext, String path) {
    	Intent load = new Intent(ACTION_LOAD, null, packageContext, Radio53192_PlaylistManager.class);
    	load.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", path);
    	// A max age of 0 accepts a playlist file of any age.
    	load.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return load;
    }

/**
 * Returns null when the file is stale, missing, unreadable, failed or cancelled. Missing,
 * unreadable, stale and failed files set a status; a cancelled loader sets none here.
 */
private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
	// Stays null on every path except a fresh, successful load.
	Playlist result = null;
	this.loader = new Playlist.PlaylistLoader();
	if (this.loader != null) {
		try {
			// The time is read before loading, so the age is measured from just before the file is
			// read.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			// A cancelled loader leaves the status at LOADING; onHandleIntent then sees
			// isCancelled and sets CANCELLED_LOADING.
			if (!loader.isCancelled()) {
				if (!this.loader.hasFailed()) {
					// Example: with the default maxAge of 86400000 and a timestamp 90000000 ms
					// old, age exceeds maxAge, so the status is STALE and null is returned. A
					// timestamp in the future gives a negative age and is also STALE. A maxAge of
					// 0 skips the check.
					long age = now - this.loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || maxAgeMillis < age)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.createPlaylist(this);
						Radio53192_PlaylistManager.this.setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sets
						// currentPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException fnfe) {
			Radio53192_PlaylistManager.this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			Radio53192_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return result;
}

    /**
     * Reads the persisted status, not the instance field, so any component in the app sees the
     * last value written by setStatus without binding to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = DEFAULT_STATUS;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("quavonix.country.radio.ws.Radio53192.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored string is an enum constant name, as written by setStatus.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", DEFAULT_STATUS.name()));
			}
		}
    	return result;
    }

    /**
     * The STATUS extra comes from the current field, so callers set the failure status before
     * calling this. Path and id extras are left out when null.
     */
    private void broadcastError(String path, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction("quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
		if (path != null) {
			bcast.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", path);
		}
		if (playlistId != null) {
			bcast.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(bcast);
    }
    
private void savePlaylist(Playlist playlist, String path) {
	// Missing or empty input writes nothing and reports ERROR_SAVING.
	if (playlist == null || path == null || "".equals(path)) {
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(path, null);
	} else {
		this.setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader. Because the status is SAVING here, onDestroy leaves this
		// loader alone rather than marking it cancelled.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				loader.save(this, path);
				// SAVED is set before PLAYLIST_SAVED is sent, so a receiver that calls readStatus
				// sees the final state.
				this.setStatus(PlaylistStatus.SAVED);
				Intent bcast = new Intent();
				bcast.setAction("quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", path);
				this.broadcaster.sendBroadcast(bcast);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(path, null);
			}
		}
	}
}

    /**
     * Updates the field and the preference together. commit() writes synchronously, so the new
     * value is stored before any following broadcast goes out.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = this.getSharedPreferences("quavonix.country.radio.ws.Radio53192.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
	    		editor.commit();
    		}
    	}
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These helpers use the persisted status, so a value written by an earlier run still counts
     * until a new status is written.
     */
    static boolean isExpanding(ContextWrapper requestorContext) {
    	return readStatus(requestorContext) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper requestorContext) {
    	PlaylistStatus status = readStatus(requestorContext);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper requestorContext) {
    	PlaylistStatus status = readStatus(requestorContext);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * The ACTION_ constants and the broadcast action names all begin with this string.
     */
    public static String getPrefix() {
    	return "quavonix.country.radio.ws.Radio53192.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted; a pending or running load or expand is marked
		// cancelled so the worker can see it.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier request.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	Playlist playlist = null;
            	// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
            	// load.
            	this.setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit defaults to 86400000 ms; intents from
                // createLoadIntent pass 0, which accepts a file of any age.
                final long maxAgeMillis = intent.getLongExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (path == null || "".equals(path)) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(path, null);
                } else {
                	playlist = this.loadPlaylist(path, maxAgeMillis);
                	// Cancellation is checked before the null result, because a cancelled load
                	// also returns null and would otherwise be reported as not loaded.
                	if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(path, null);
                	} else if (playlist != null) {
                		// Broadcast the results.
                		if (playlist != null) {
                			Intent bcast = new Intent();
                			bcast.setAction("quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.PLAYLIST_LOADED");
                			bcast.addCategory(Intent.CATEGORY_DEFAULT);
	        				// currentPlaylist is set before the broadcast, so receivers that call
	        				// getCurrentPlaylist get the new playlist.
	        				Radio53192_PlaylistManager.currentPlaylist = playlist;
                			bcast.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", path);
                			bcast.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                			this.broadcaster.sendBroadcast(bcast);
                		}
                	} else {
                		Intent bcast = new Intent();
            			bcast.setAction("quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            			bcast.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The status extra tells receivers why the load failed, for example STALE,
	        			// NOT_FOUND or ERROR_LOADING.
	        			bcast.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
            			bcast.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", path);
            			this.broadcaster.sendBroadcast(bcast);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expansion needs a current playlist. Its id, name, url and artwork are
            	// copied onto the expander.
            	this.setStatus(PlaylistStatus.EXPANDING);
            	Playlist defPlaylist = Radio53192_PlaylistManager.currentPlaylist;
            	if (defPlaylist != null) {
	            	String playlistId = defPlaylist.id;
	            	Playlist playlist = null;
	            	// Each resource id defaults to 0 when its extra is missing.
	            	int filesResId = intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResId = intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsResId = intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResId = intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String path = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
	                // An empty path turns off saving after expansion, whatever the flag says.
	                boolean saveAfterExpanding = (!"".equals(path)) && intent.getBooleanExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	// Cancellation is checked before any resources are read, and this branch
	            	// returns early.
	            	if (this.cancelled) {
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	this.broadcastError(null, defPlaylist.id);
	            		return;
	            	} else {
		            	if (defPlaylist != null) {
		        			Resources resources = this.getResources();
		        			if (resources != null) {
		        				this.expander = new Playlist.PlaylistExpander(defPlaylist.id, defPlaylist.name);  	
		        				// The four arrays are read from resources and passed to expand
		        				// together.
		        				String[] files = (this.expander != null) ? resources.getStringArray(filesResId) : null;
		        				String[] titles = (this.expander != null) ? resources.getStringArray(titlesResId) : null;
		        				String[] descriptions = (this.expander != null) ? resources.getStringArray(descriptionsResId) : null;
		        				String[] trackTypes = (this.expander != null) ? resources.getStringArray(trackTypesResId) : null;
		        				if (this.expander != null) {
			        				this.expander.url = defPlaylist.url; 
			        				this.expander.artwork = defPlaylist.artwork;
				        			this.expander.id = defPlaylist.id;
				        			this.expander.name = defPlaylist.name;
		        					playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
		        				}
		        			}
		        		}
	            	}
	            	// The expander's cancelled state takes priority over any playlist it built.
	            	if (this.expander != null && this.expander.isCancelled()) {
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	this.broadcastError(null, playlistId);
	            	} else if (playlist != null) {
	            		// The status goes to EXPANDED, then to SAVING and SAVED if a save follows.
	            		this.setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService gets the expanded playlist.
	            		// currentPlaylist is replaced just below.
	            		AudioService.onPlaylistExpanded(playlist);
		        		if (playlist != null) {
		        			Intent bcast = new Intent();
		        			bcast.setAction("quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        			bcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			Radio53192_PlaylistManager.currentPlaylist = playlist;
		        			bcast.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        			this.broadcaster.sendBroadcast(bcast);
		        		}
		        		// The save runs after the expanded broadcast and stores the new
		        		// currentPlaylist.
		        		if (saveAfterExpanding) {
		            		this.savePlaylist(playlist, path);
		            	}
	            	} else {
	            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		                this.broadcastError(null, playlistId);
	            	}
            	} else {
            		// Expansion without a current playlist fails, and the broadcast carries
            		// neither id nor path.
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            	}
           } else if (ACTION_SAVE.equals(action)) {
	        	this.setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever playlist the last load or expand left in currentPlaylist; a null
	        	// playlist ends in ERROR_SAVING.
	        	Playlist playlist = Radio53192_PlaylistManager.currentPlaylist;
	            String path = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
	        	this.savePlaylist(playlist, path);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }
}
