/*
 * Runs playlist work off the main thread as an IntentService: loading a saved playlist, expanding
 * the current playlist from four string-array resources, and saving it to a file. onHandleIntent
 * dispatches on the intent action. Progress goes through setStatus, which keeps it in memory and
 * persists it to private shared preferences so the static is… helpers can read it from elsewhere.
 * Outcomes are sent as local broadcasts. The static currentPlaylist is shared across service
 * instances: a successful load or expand replaces it, and EXPAND and SAVE read it. Cancellation
 * arrives through onStartCommand, which marks the active loader or expander cancelled before the
 * cancel intent is queued.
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

public class Radio53207_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "quavonix.country.radio.ws.Radio53207.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";	
	
	/**
	 * Extras use a prefix without the Radio53207 segment, so senders and receivers must use these
	 * constants rather than deriving keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "quavonix.country.radio.ws.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// extras used in broadcasts
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";	
	
	private static final String PREFERENCES_NAME = "quavonix.country.radio.ws.Radio53207.PlaylistManager";

	/**
	 * Static because an IntentService instance is destroyed once its queue empties, while a later
	 * EXPAND or SAVE intent still needs the loaded playlist; volatile because the worker thread
	 * writes it and other threads read it through getCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * The in-memory copy feeds EXTRA_STATUS in broadcasts and the SAVING check in onDestroy;
	 * getStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing shown resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelRequested;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;	
	

	/**
	 * Both are kept as fields so onStartCommand and onDestroy can reach whichever one is running
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;	
	private volatile Playlist.PlaylistLoader loader;
	

	public Radio53207_PlaylistManager() {
		super("Radio53207_PlaylistManager");
	}
	

	/**
	 * A max age of 0 means no age limit in loadPlaylist, so intents built here accept a saved
	 * playlist of any age; the 24-hour default in onHandleIntent applies only when the extra is
	 * absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio53207_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the built playlist only when the file loads, the loader is neither cancelled nor
	 * failed, and the age check passes; otherwise returns null. A cancelled or failed load sets no
	 * status here, so the status stays LOADING. Example: with a 24-hour limit (86,400,000 ms) and
	 * a file stamped 2 hours earlier, age is 7,200,000, which is within the limit, so the status
	 * becomes FRESH. A timestamp later than now gives a negative age, which counts as STALE unless
	 * there is no limit.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist result = null;    	
		
		if (this.loader != null) {
			try {
    	
				// Captured before loading, so age is measured from when the load started and not
				// from when it finished.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
    	
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {            
        	
					long age = now - this.loader.timestamp;     	     	
        	
					// Only use the playlist if there is no age limit (maxAgeMillisecs <= 0) or if
					// its age is between 0 and maxAgeMillisecs (not stale)
            if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {

              	result = this.loader.createPlaylist(this);
              	this.setStatus(PlaylistStatus.FRESH);          	
              	
              	// AudioService is told before onHandleIntent updates currentPlaylist and sends the
              	// LOADED broadcast.
              	AudioService.onPlaylistLoaded(result);
            } else {
                
            	this.setStatus(PlaylistStatus.STALE);
            	
                result = null;
            }
				} 

			} catch (FileNotFoundException e) {
        
        	this.setStatus(PlaylistStatus.NOT_FOUND);

      } catch(IOException e){
      
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
		
		}
		
	    return result;
	}

	/* Retrieve status from shared preferences */
	static PlaylistStatus getStatus(ContextWrapper context) {   
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;

	    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	    if (preferences != null && preferences.contains("STATUS")) {
	    	result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return result;
	}
	
	/**
	 * Carries the current status name so receivers can tell cancellation from failure. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
			intent.putExtra(Radio53207_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(Radio53207_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);		
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio53207_PlaylistManager.currentPlaylist = currentPlaylist;
	}	
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching a
	 * loader. On success, the status becomes SAVED and PLAYLIST_SAVED is broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			
		} else {
			this.setStatus(PlaylistStatus.SAVING);
		
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			
			try{
			
				this.loader.save(this, filename);
				
				this.setStatus(PlaylistStatus.SAVED);
							
	    		// Notify the caller (broadcast PLAYLIST_SAVED)
	    		Intent intent = new Intent();
	    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    		
	    		intent.putExtra(Radio53207_PlaylistManager.EXTRA_FILENAME, filename);
	    		
	    		localBroadcastManager.sendBroadcast(intent);
    		
		    }catch(IOException e){
		    	e.printStackTrace();
		    	
			this.setStatus(PlaylistStatus.ERROR_SAVING);
		    	this.broadcastError(filename, null);
    	}
  }
}

	/**
	 * commit writes synchronously, so the new value is already visible to getStatus callers when
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);    
    	if (preferences != null) {

		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
				editor.putString("STATUS", status.name());
			editor.commit();

		    }
		}
	}	
	    
	/**
	 * Android runs onCreate before any onHandleIntent call, so localBroadcastManager is set before
	 * every broadcast below.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Local broadcasts notify the callers
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
        // Cancel ongoing requests
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }  
		super.onDestroy();    
	}
	

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time, so the load,
	 * expand and save branches never overlap within an instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			String action = intent.getAction();
		
			// Load requested
			if (ACTION_LOAD.equals(action)) {
				
				this.setStatus(PlaylistStatus.LOADING);				
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// By default stale playlists after 24h
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					
        			// If cancel was requested, report the loading as cancelled
        			if (this.cancelRequested
        					|| ((this.loader != null) && this.loader.isCancelled())
        					|| (this.expander != null && this.expander.isCancelled())) {
       			
        				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
        				this.broadcastError(filename, null);        			

        				return;
        			}
        
					if (playlist != null) {
	    				if (playlist != null) {
	    					// Playlist loaded and fresh: notify the caller (broadcast LOADED)
				    		Intent responseIntent = new Intent();
				    		responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		
							// currentPlaylist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							Radio53207_PlaylistManager.setCurrentPlaylist(playlist);
				    		responseIntent.putExtra(Radio53207_PlaylistManager.EXTRA_FILENAME, filename);
				    		responseIntent.putExtra(Radio53207_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				    		
				    		localBroadcastManager.sendBroadcast(responseIntent);
	    				}
	    				
					} else {
						
						// Playlist not loaded or stale: notify the caller (broadcast NOT_LOADED)
			    		Intent responseIntent = new Intent();
			    		responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		
			    		// Receivers get STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
			    		// loader reported failure without raising an exception.
			    		responseIntent.putExtra(Radio53207_PlaylistManager.EXTRA_STATUS, this.status.name());
			    		responseIntent.putExtra(Radio53207_PlaylistManager.EXTRA_FILENAME, filename);
			    		
			    		localBroadcastManager.sendBroadcast(responseIntent);
					}
				
					// No usable playlist can be retrieved
				} else {
		    
					// Reached when the filename extra is missing or empty.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				
				// Expansion requested
			} else if (ACTION_EXPAND.equals(action)) {				

				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				Playlist playlist = Radio53207_PlaylistManager.currentPlaylist;
				// The old id is kept for error broadcasts, because currentPlaylist is replaced
				// only on success.
				String oldPlaylistId = (playlist != null ? playlist.id : null);
				String filename = null;				
				
				// A missing extra yields 0, which is never a valid resource id. Callers must
				// supply all four ids, or getStringArray throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// After expanding, optionally saves the playlist under the given file name
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename makes "".equals return false, so the flag alone decides.
				// savePlaylist then reports ERROR_SAVING for the null name.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);				
					
    // If playlist cannot be obtained, then exit
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);

					return;

    			// If cancel was requested, report the expansion as cancelled
				} else if (this.cancelRequested) {
   			
    				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				this.broadcastError(null, playlist.id);
    				return;
    				
				} else {     				
				
					Resources resources = getResources();
					
					if (resources != null) { 

						// Start expansion
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						if (this.expander != null) {
								
							String[] locations = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The new playlist inherits these values from the current one, because
							// the expander is built only from the id and name.
							this.expander.metadata = playlist.metadata;
							this.expander.options = playlist.options;
							this.expander.attributes = playlist.attributes;
							this.expander.extras = playlist.extras;
	
							newPlaylist = this.expander.expand(locations, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// If cancel was requested, then the OS has canceled the service
				if ((this.expander != null) && this.expander.isCancelled()) {
				
	    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			this.broadcastError(null, oldPlaylistId);
	    			
	      	return;
				}
			
			if (newPlaylist != null) {			
			  this.setStatus(PlaylistStatus.EXPANDED);
			  
			  // AudioService gets the new playlist before currentPlaylist is replaced and the
			  // broadcast goes out.
			  AudioService.onPlaylistExpanded(newPlaylist);
  	
  	// Notify the caller (broadcast PLAYLIST_EXPANDED)
    if (newPlaylist != null) {
  	  Intent responseIntent = new Intent();
  	  responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
  	  responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
  	  
  	  Radio53207_PlaylistManager.setCurrentPlaylist(newPlaylist);
  	  responseIntent.putExtra(Radio53207_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
  	  
  	  localBroadcastManager.sendBroadcast(responseIntent);
  	}

				// The save runs after the EXPANDED broadcast, so receivers see EXPANDED first and
				// then SAVED or ERROR.
				if (saveAfterExpanding) {
					this.savePlaylist(newPlaylist, filename);
				}

			} else {
				
				// Reached when resources are unavailable or expansion produced no playlist.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, oldPlaylistId);
			}	
			// Save requested
			} else if (ACTION_SAVE.equals(action)) {

				this.setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds at this moment; a null one is reported as
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
				// Cancel requested: handled in onStartCommand
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}
	
	/**
	 * Runs on the main thread before super queues the intent, so a cancel takes effect while
	 * onHandleIntent is still busy. The cancel intent is still queued afterwards, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    
	    if (intent != null) {
	        String action = intent.getAction();
	        
	        // Cancel requested: flag it and stop the running tasks
	        if (Radio53207_PlaylistManager.ACTION_CANCEL.equals(action)) {
	            this.cancelRequested = true;

	        	if (loader != null) 
	        		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

	        	if(expander != null)
	                this.expander.cancel();
	        		        		
		        // Cancel the current service
		        this.stopSelf();	            
	        }
	    }
	    
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These three helpers read the persisted status, so they report the last value written by
	 * setStatus, including after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
	    PlaylistStatus playlistStatus = Radio53207_PlaylistManager.getStatus(context);
	    return  (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus playlistStatus = Radio53207_PlaylistManager.getStatus(context);
	    return  (playlistStatus == PlaylistStatus.LOADING)
	            || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus playlistStatus = Radio53207_PlaylistManager.getStatus(context);
	    return  (playlistStatus == PlaylistStatus.SAVING)
	            || (playlistStatus == PlaylistStatus.EXPANDING);
	}	
	
	static Playlist getCurrentPlaylist() {
		return Radio53207_PlaylistManager.currentPlaylist;
	}
}
