/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and through a status string kept in private
 * shared preferences, which other components read via getStatus. The latest loaded or expanded
 * playlist is held in a static field: LOAD fills it from a file, EXPAND rebuilds it from four
 * string-array resources, and SAVE writes it out, so EXPAND and SAVE need a playlist to be set
 * first. CANCEL is acted on in onStartCommand by flagging and cancelling the current loader and
 * expander, which onHandleIntent checks after its long steps.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio53211_PlaylistManager extends IntentService {
    // Package constants
    private final static String activity_action_prefix = "quavonix.country.radio.ws.Radio53211.PlaylistManager.";
    /**
     * Extra keys use this prefix, which differs from the action prefix, so receivers must build
     * extra names from it rather than from getActionPrefix.
     */
    private final static String extra_prefix = "quavonix.country.radio.ws.PlaylistManager.extra.";
    /**
     * Name of the private preferences file whose single "STATUS" key holds the persisted
     * PlaylistStatus name.
     */
    private final static String shared_prefs_name = "quavonix.country.radio.ws.Radio53211.PlaylistManager";

    /**
     * Static so the playlist outlives the service instance, which stops itself once its queue is
     * empty; it stays set for as long as the process lives.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set; onDestroy reads it, and error and not-loaded
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so volatile
     * makes the write visible there.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Broadcast manager
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return activity_action_prefix;
    }

    /**
     * Returns UNKNOWN when the preferences are missing or hold no "STATUS" key; otherwise it
     * parses the stored enum name, which setStatus always writes with name().
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(shared_prefs_name, MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * For example, a stored "EXPANDING" makes this and isExpanding true, and a stored "SAVING"
     * makes only isSavingOrExpanding true.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file is accepted whatever its
     * timestamp; without the extra, the default is one day.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(activity_action_prefix + "action.LOAD", null, context, Radio53211_PlaylistManager.class);

        intent.putExtra(extra_prefix + "FILENAME", fileName);
        intent.putExtra(extra_prefix + "MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Sets the field first, then commits synchronously on the calling thread, so a getStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(shared_prefs_name, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status before calling; null file
     * names or ids are left out of the intent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(activity_action_prefix + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_prefix + "STATUS", status.name());

        if (fileName != null) {
            intent.putExtra(extra_prefix + "FILENAME", fileName);
        }

        if (playlistId != null) {
            intent.putExtra(extra_prefix + "PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the load completes and the file is young enough; stale,
     * missing, unreadable, cancelled or failed loads return null.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can cancel it while load() runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is measured from a time taken before loading. For example, with the
                    // one-day default of 86400000 ms, a timestamp three hours old gives 10800000
                    // and is FRESH; a timestamp in the future gives a negative age and is STALE
                    // unless the max age is 0 or less.
                    long fileAge = now - loader.timestamp;

                    if ((maxAgeMillisecs <= 0L) || ((fileAge >= 0L) && (fileAge <= maxAgeMillisecs))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING with an error
     * broadcast; an IOException during save ends up there too.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean saved = false;

        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);

            // The loader is built around the playlist so the same class can write it; it replaces
            // any loader left in the field from a load.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();

                    intent.setAction(activity_action_prefix + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(extra_prefix + "FILENAME", fileName);

                    broadcastManager.sendBroadcast(intent);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    /**
     * The name is used for the worker thread.
     */
    public Radio53211_PlaylistManager() {
        super("Radio53211_PlaylistManager");
    }
    
   @Override
   public void onCreate() {
       super.onCreate();
       
       // Used to send the status broadcasts
       broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches a request
		// that onHandleIntent is still working on.
		if ((intent != null) && ((activity_action_prefix + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			
			if (loader != null) {
				// The state is set directly, so the running load can see it through isCancelled.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which cancels any active loader or
			// expander.
			stopSelf();
		}
   
		return super.onStartCommand(intent, flags, startId);
   }

    @Override
    public void onDestroy() {
        // A save in progress is not cut short
        if (status != PlaylistStatus.SAVING) {
        	// Only a loader that is running or pending is cancelled, and never while a save is in
        	// progress, so a save finishes writing its file.
        	if ((loader != null) && (loader.isRunning() || loader.isPending())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        
        // Cancel an expansion that is still active
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            boolean abort = false;
            Playlist playlist = null;

            if ((activity_action_prefix + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(extra_prefix + "FILENAME");
                // One day in milliseconds is used when the intent carries no max age.
                final long maxAgeMillisecs = intent.getLongExtra(extra_prefix + "MAX_AGE_MILLISECS", 86400000L);

                if ((fileName != null) && (!"".equals(fileName))) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was built.
                    abort = (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()));

                    if (!abort) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(activity_action_prefix + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced only after a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(extra_prefix + "FILENAME", fileName);
                                broadcastIntent.putExtra(extra_prefix + "PLAYLIST_ID", playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(activity_action_prefix + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example STALE
                            // or NOT_FOUND.
                            broadcastIntent.putExtra(extra_prefix + "STATUS", status.name());
                            broadcastIntent.putExtra(extra_prefix + "FILENAME", fileName);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((activity_action_prefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Works from a snapshot, so later changes to the static playlist do not affect
                // this expansion.
                final Playlist incomingPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist outgoingPlaylist = null;

                if (incomingPlaylist != null) {
                	playlistId = incomingPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, so callers are
                    // expected to supply all four.
                    final int filesResId = intent.getIntExtra(extra_prefix + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(extra_prefix + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(extra_prefix + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(extra_prefix + "TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra(extra_prefix + "FILENAME");
                    // An empty file name disables saving whatever the flag says; a null name
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(fileName) ? false : intent.getBooleanExtra(extra_prefix + "SAVE_AFTER_EXPANDING", false)));
                    
                    if (!cancelled) {
                        if (incomingPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // Kept in a field for cancellation; the incoming playlist's
                                // metadata is copied across so the rebuilt playlist keeps it.
                                expander = new Playlist.PlaylistExpander(incomingPlaylist.id, incomingPlaylist.name);

                                if (expander != null) {
                                    final String[] strFiles = resources.getStringArray(filesResId);
                                    final String[] strTitles = resources.getStringArray(titlesResId);
                                    final String[] strDescriptions = resources.getStringArray(descriptionsResId);
                                    final String[] strTrackTypes = resources.getStringArray(trackTypesResId);

                                    expander.version = incomingPlaylist.version;
                                    expander.genre = incomingPlaylist.genre;
                                    expander.category = incomingPlaylist.category;
                                    expander.source = incomingPlaylist.source;
                                    
                                    outgoingPlaylist = expander.expand(strFiles, strTitles, strDescriptions, strTrackTypes).build();
                                }
                            }
                        }
                    }
                    else {
                        // A cancel received before expansion reports the incoming id and returns
                        // without touching the static playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incomingPlaylist.id);
                        return;
                    }
                    
                    // The expander may be cancelled from onStartCommand while expand() runs.
                    abort = ((expander != null) && expander.isCancelled());
                    
                    if (!abort) {
                        if (outgoingPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told of the new playlist before the static field and
                            // the broadcast are updated.
                            AudioService.onPlaylistExpanded(outgoingPlaylist);

                            if (outgoingPlaylist != null) {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(activity_action_prefix + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = outgoingPlaylist;
                                broadcastIntent.putExtra(extra_prefix + "PLAYLIST_ID", outgoingPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs after the expanded broadcast, so the persisted status
                            // moves on from EXPANDED to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(outgoingPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so a LOAD or setCurrentPlaylist must come before
                    // EXPAND.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((activity_action_prefix + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again, and resets it to ERROR_SAVING if there is no
                // playlist or file name.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(extra_prefix + "FILENAME");

                savePlaylist(currentPlaylist, fileName);
            } else if ((activity_action_prefix + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }	
}
