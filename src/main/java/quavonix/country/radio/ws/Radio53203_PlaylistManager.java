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
 * This IntentService loads, expands and saves playlists.
 *
 */
public class Radio53203_PlaylistManager extends IntentService {


    /** Actions for intents received by this service. */

    private static final String ACTION_PREFIX = "quavonix.country.radio.ws.Radio53203.PlaylistManager.";
    public static String getActionPrefix() {return ACTION_PREFIX;}
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Name of the shared preferences holding the status. */
    private static final String PREFERENCES_NAME = "quavonix.country.radio.ws.Radio53203.PlaylistManager";

    /** Prefix of the extras' names. */
    private static final String EXTRA_PREFIX = "quavonix.country.radio.ws.PlaylistManager.";


    /**
     * Actions broadcast on the app's <code>LocalBroadcastManager</code> to notify
     * the app when playlists become available or a notable error occurs.
     *
     * @see <code>android.support.v4.content.LocalBroadcastManager</code>
     *
     */

    /** Playlist has been loaded. */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** Playlist has been expanded. */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Playlist has been saved. */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Playlist failed to load. */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Or some other kind of error has been broadcast. */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    /** Extras for intents. */

    /** File name of the playlist xml file. */
    public static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /** The resource id of the playlist's file locations to expand. */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /** The resource id of the playlist's titles to expand. */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /** The resource id of the playlist's descriptions to expand. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /** The resource id of the track types to expand. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /** Whether to save the playlist after expanding it. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** Identifier of the playlist just loaded or expanded. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /** Status of the playlist being loaded or expanded. */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Maximum age of loaded playlist before it is considered too stale to use. (Default is 1 day.)
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";


    /**
     * This broadcast manager is provided by the Android app's support library
     * and guarantees all broadcasts stay internal to the app, providing
     * defense against third party apps.
     */
    private LocalBroadcastManager broadcaster;


    /** Last loaded playlist. */
    private static volatile Playlist loadedPlaylist;
    /**
     * Static, so it outlives each service instance. Receivers of ACTION_PLAYLIST_LOADED and
     * ACTION_PLAYLIST_EXPANDED read the playlist here, since those broadcasts carry only a
     * filename or an id.
     */
    static Playlist getLoadedPlaylist() {return loadedPlaylist;}
    static void setLoadedPlaylist(Playlist playlist) {loadedPlaylist = playlist;}


    /**
     * This IntentService worker thread can't be interrupted by a message from the activity thread
     * (the main/GUI thread), so cancelling after playlists have been loaded requires
     * saving cancellation requests in these flags--loader, expander, cancelled.
     */

    /** If not null, it is used to load the last playlist. It can be cancelled by
     * a cancellation request from the main/gui thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /** If not null, it is used to expand the last playlist. It can be cancelled by
     * a cancellation request from the main/gui thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** Set to <code>true</code> upon a request from the main/gui thread
     * to cancel, letting the IntentService worker thread as soon as possible
     * clean up and stop itself.
     */
    private volatile boolean cancelled;

    /**
     * Progress of the playlist being loaded, expanded or saved.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Reads the status from shared preferences.
     *
     * @param context Context such as a ContextWrapper, to access shared preferences.
     * @return the status that was last recorded in the shared preferences
     * using <code>setStatus()</code> or the default one, PlaylistStatus.UNKNOWN
     * if the status hasn't yet been set.
     *
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Falls back to UNKNOWN when the key was never written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (statusPreferences != null && statusPreferences.contains("STATUS")) {
            String stringStatus = statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored text comes from name() in setStatus(), so valueOf() maps it back. Any
            // other text would make valueOf() throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(stringStatus);
        }

        return status;
    }//readStatus()


    /**
     * Creates an intent that directs the playlist manager to load a playlist.
     *
     * @param playlistFilename xml filename of the playlist.
     *
     * @return Intent a configured intent ready to issue as an argument to startService(Intent)
     *
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // The explicit class targets this service, so onStartCommand() and onHandleIntent()
        // receive ACTION_LOAD.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio53203_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
        // Load the playlist file no matter how old it may be.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        // A max age of 0 works as "no limit" because loadPlaylist() only tests age when the limit
        // is above 0.
        return loadIntent;
    }//createLoadIntent()

    /**
     * @return true if current status reports a load or an expansion in progress.
     * @see PlaylistStatus.LOADING
     * @see PlaylistStatus.EXPANDING
     */
    static boolean isLoading(ContextWrapper context) {
        // Reads the persisted status rather than a live field. It answers even when no service
        // instance runs, reporting whatever the last setStatus() wrote.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }//isLoading()

    /**
     * @return true if current status reports an expansion in progress.
     *
     * @see PlaylistStatus.EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }//isExpanding()

    /**
     * @return true if current status reports a save or an expansion in progress.
     *
     * @see PlaylistStatus.SAVING
     * @see PlaylistStatus.EXPANDING
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here because an expand with EXTRA_SAVE_AFTER_EXPANDING goes straight on
        // to savePlaylist().
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }//isSaving()


    /**
     * The name is given to the IntentService worker thread, which handles one intent at a time.
     */
    public Radio53203_PlaylistManager() {
        super("Radio53203_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }//onCreate()

    /**
     * During SAVING the loader field holds the PlaylistLoader doing the save (savePlaylist() reuses it),
     * so it is left to finish. An active expander is cancelled in any state.
     */
    @Override
    public void onDestroy()
    {
        // Unless saving, cancel a pending or running load.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null && (loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // The states are marked before super.onDestroy(), which does not halt an onHandleIntent()
        // already running. That run only learns of the cancel through them.
        super.onDestroy();

    }//onDestroy()

    /**
     * Sets the status in a SharedPreferences
     *
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first because broadcastError() and the broadcasts in onHandleIntent()
        // read it, not the preferences.
        status = newStatus;

        // Set status in preferences.
        SharedPreferences statusPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor statusEditor = statusPreferences.edit();
            if (statusEditor != null) {
                statusEditor.putString("STATUS", newStatus.name());
                // commit() writes synchronously. setStatus() only runs on the worker thread, so
                // the wait never blocks the UI.
                statusEditor.commit();
            }
        }

    }//setStatus()



    /**
     * Loads a playlist in an xml file.
     *
     * @param playlistFilename the name of the playlist file.
     * @param maxAgeInMilliSeconds if file is older, it is ignored (return null for no playlist).
     *
     * @return a Playlist that has been loaded
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeInMilliSeconds) {
        // Load playlist.
        Playlist playlist = null;

        long now;
        long age;

        boolean cancelled;

        // Kept in the field so onStartCommand() and onDestroy() can mark this load CANCELLED from
        // another thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began.
                now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // Only the loader's own state is checked here; the caller tests the cancelled
                // field.
                cancelled = loader.isCancelled() || loader.hasFailed();
                if (cancelled) {
                    return null;
                }
                // A negative age counts as stale, too.
                age = now - loader.timestamp;
                // Example with the default limit of 86,400,000 ms: a file stamped 90,000,000 ms
                // before now is STALE, while one stamped 3,600,000 ms before is used.
                if ((maxAgeInMilliSeconds > 0) && (age < 0 || age > maxAgeInMilliSeconds)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;

                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Share it with the AudioService.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                // Caught ahead of IOException, its superclass; the reverse order would not
                // compile. The caller reports NOT_FOUND through ACTION_PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }//loadPlaylist()


    /**
     * Saves the last playlist.
     *
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist, or a null or empty filename, skips storage and goes straight to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && playlistFilename != null && !("".equals(playlistFilename))) {
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
                broadcaster.sendBroadcast(intent);

                // Only a completed save returns here; every other path falls through to
                // ERROR_SAVING.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);

    }//savePlaylist()

    /**
     * Sends ACTION_ERROR carrying the current status field, so setStatus() must run first. The
     * filename and id are added only when not null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);

    }//broadcastError()

    /**
     * Runs on the worker thread, one queued intent at a time. ACTION_CANCEL also arrives here
     * after onStartCommand() has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {

            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                // LOADING is recorded before the filename check, so a missing name passes through
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms, one day. The
                // product fits in an int before widening to long.
                long maxAgeInMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);

                    return;
                }

                // Make sure a IntentService ACTION_CANCEL hasn't been received while waiting after a load.
                playlist = loadPlaylist(playlistFilename, maxAgeInMilliSeconds);
                // The cancelled field is never cleared, and expander may still hold an earlier
                // expand's PlaylistExpander. So a cancel of either kind turns any later load in this
                // instance into CANCELLED_LOADING, even with a playlist in hand.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    // A null result covers STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS tells
                    // receivers which.
                    if (playlist == null) {
                        Intent intentAction = new Intent();
                        intentAction.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentAction.addCategory(Intent.CATEGORY_DEFAULT);
                        intentAction.putExtra(EXTRA_STATUS, status.name());
                        intentAction.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);

                        broadcaster.sendBroadcast(intentAction);
                        return;
                    }
                    // Keep the playlist for the broadcast receivers to fetch.
                    if (playlist != null) {
                        Intent intentAction = new Intent();
                        intentAction.setAction(ACTION_PLAYLIST_LOADED);
                        intentAction.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        intentAction.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
                        intentAction.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(intentAction);
                    }

                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The static is read once, so a playlist set through setLoadedPlaylist() during
                // expansion does not mix into this run.
                Playlist loadedPlaylistInAction = loadedPlaylist;
                String playlistId;
                setStatus(PlaylistStatus.EXPANDING);

                if (loadedPlaylistInAction == null) {
                    // Playlist was never loaded before expansion.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }
                playlistId = loadedPlaylistInAction.id;

                Playlist expandedPlaylist = null;
                boolean saveAfterExpand;

                // Resources to expand the playlist from.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Saves only when asked and the name is not empty. A null name still passes here,
                // and savePlaylist() then rejects it with ERROR_SAVING.
                saveAfterExpand = !("".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistInAction.id);
                    return;
                } else if (loadedPlaylistInAction != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so onStartCommand() and onDestroy() can cancel it
                        // while expand() runs.
                        expander = new Playlist.PlaylistExpander(loadedPlaylistInAction.id, loadedPlaylistInAction.name);

                        if (expander != null) {
                            String[] unexpandedFiles = res.getStringArray(filesResId);
                            String[] unexpandedTitles = res.getStringArray(titlesResId);
                            String[] unexpandedDescriptions = res.getStringArray(descriptionsResId);
                            String[] unexpandedTrackTypes = res.getStringArray(trackTypesResId);

                            // The PlaylistExpander constructor takes only id and name, so the remaining
                            // metadata is copied from the loaded playlist.
                            expander.artwork = loadedPlaylistInAction.artwork;
                            expander.description = loadedPlaylistInAction.description;
                            expander.info = loadedPlaylistInAction.info;
                            expander.author = loadedPlaylistInAction.author;

                            // Expand with the files, titles, descriptions and track types.
                            expandedPlaylist = expander.expand(unexpandedFiles, unexpandedTitles, unexpandedDescriptions, unexpandedTrackTypes).build();
                        }
                    }
                }

                // A cancel during expansion wins over any result; the expanded playlist is dropped
                // and loadedPlaylist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the loaded playlist, so a later ACTION_SAVE writes the expanded
                        // version.
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpand) {
                        // Runs after the EXPANDED broadcast; the status then moves on to SAVING,
                        // and then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static playlist holds at this moment; a null one ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save loaded playlist.
                String saveFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(loadedPlaylist, saveFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }

    }//onHandleIntent

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel request is handled here at once instead of waiting in the work queue
        // behind a busy worker thread: raise the cancelled flag so the thread can clean up and end sooner.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set on the main thread; the worker sees it through the volatile field.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id ends the service even with intents still queued;
                // onDestroy() then marks any running load or expand.
                stopSelf();
           }
        }

        // super still queues the cancel intent, which onHandleIntent() ignores.
        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

}//Radio53203_PlaylistManager class
