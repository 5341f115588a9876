/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a larger playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each outcome is announced by an
 * in-process LocalBroadcastManager broadcast carrying the filename, playlist id or status name.
 * Every status change goes through setStatus, which also persists it to shared preferences, so the
 * static readStatus helpers can report progress to other components without reaching the service.
 * The static currentPlaylist ties the actions together: a successful load or expand stores it, and
 * EXPAND and SAVE read it, so a load or setCurrentPlaylist must come first. CANCEL is acted on in
 * onStartCommand on the main thread, because the worker handles queued intents one at a time and
 * would reach it only after the running job ended.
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
 * This service manages loading, expanding and saving of playlists.
 */
public class Radio53202_PlaylistManager extends IntentService {

    private static final String ACTION_BASE = "quavonix.country.radio.ws.Radio53202.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    /**
     * Outgoing broadcast actions; every broadcast sent here adds CATEGORY_DEFAULT and goes through
     * broadcastManager, so it stays inside this process.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    // Extras use a prefix without the "Radio53202" part
    private static final String EXTRA_BASE = "quavonix.country.radio.ws.PlaylistManager.extra.";
    /**
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID appear both in incoming intents and in outgoing
     * broadcasts; EXTRA_STATUS carries a PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    // Persisted state
    private static final String PREFS_NAME = "quavonix.country.radio.ws.Radio53202.PlaylistManager";
    /**
     * Preference key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String STATUS = "STATUS";


    /**
     * Set in onCreate, which Android runs before onStartCommand and onHandleIntent, so it is
     * non-null wherever a broadcast is sent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Indicates playlist load/save/expand cancellation
     */
    private volatile boolean cancelled;

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile; it holds whichever loader ran last, for
     * loading or for saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Created per EXPAND job on the worker thread; onStartCommand and onDestroy cancel it from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status set; broadcasts read this field, while other components
     * read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so every instance shares it and it outlives a destroyed service within the process;
     * it is the input for EXPAND and SAVE.
     */
    private static volatile Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Builds a {@link Intent} instance for a "load playlist" intent.
     *
     * @param context  A {@link Context} instance.
     * @param filename The name of the file that contains the playlist.
     * @return An {@link Intent}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio53202_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a saved file of any age; an intent without this
        // extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Retrieves the last-saved status from the shared preferences.
     *
     * @return A {@link PlaylistStatus} instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns <code>true</code> if the {@link Playlist} is being expanded.
     *
     * @return <code>true</code> if the {@link Playlist} is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it reflects the last setStatus even from another
        // component or after the service has stopped.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns <code>true</code> if the {@link Playlist} is being loaded or expanded.
     *
     * @return <code>true</code> if the {@link Playlist} is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns <code>true</code> if the current {@link Playlist} is being saved or expanded.
     *
     * @return <code>true</code> if the current {@link Playlist} is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Loads a {@link Playlist} from the file with the specified name.
     *
     * @param filename     The name of the file that contains the playlist.
     * @param maxAgeMillis The maximum accepted age of the saved playlist; zero or less accepts any age.
     * @return The {@link Playlist}, or <code>null</code> on error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null for every outcome except an accepted playlist, so the caller tells success by
        // non-null and the reason for failure by status.
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel this load while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from when the load began.
                long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null and leaves the status at whatever the caller set,
                // normally LOADING; a failed load sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long timestamp = playlistLoader.timestamp;
                    long ageMillis = start - timestamp;
                    // Example: start 10,000 ms and saved timestamp 4,000 give age 6,000; with
                    // maxAgeMillis 5,000 this is STALE, while 0 accepts it. A negative age, from a
                    // timestamp later than start, is also STALE when a limit is set.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built only after the age check passes, and AudioService
                        // is told before the caller broadcasts.
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND, distinct from the ERROR_LOADING set for other
                // I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save reuses playlistLoader, so while the status is SAVING the loader is left alone and
        // the save is not marked cancelled; a pending or running expander is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    public Radio53202_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio53202_PlaylistManager");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE jobs never
        // overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Intent broadcast;
                // LOADING is set and persisted before the filename is checked, so
                // isLoadingOrExpanding reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms (24 hours) when absent; createLoadIntent always puts
                // 0, which accepts any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, whether it came through the
                    // cancelled flag, the loader's state or an expander; any of them gives
                    // CANCELLED_LOADING and an ERROR broadcast with the filename instead of LOADED
                    // or NOT_LOADED.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here explains the failure, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename skips loading and is reported as ERROR_LOADING with
                    // an ERROR broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    String err = null;
                    broadcastError(filename, err);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on whatever currentPlaylist holds when the job starts; with none, it ends
                // in ERROR_EXPANDING and an ERROR broadcast without an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // Each resource id defaults to 0 when absent; they name the string arrays
                    // passed to expand() as files, titles, descriptions and types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty output filename turns saving off; a null one leaves it to the
                    // extra, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources = null;
                    // An earlier CANCEL stops the job before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        String err = null;
                        broadcastError(err, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null && ((resources = getResources()) != null)) {
                        // The expander starts from the base playlist's id and name and copies its
                        // description, source, category and attribution.
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (playlistExpander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String type[] = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.source = basePlaylist.source;
                            playlistExpander.category = basePlaylist.category;
                            playlistExpander.attribution = basePlaylist.attribution;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, type).build();
                        }
                    }
                    // The expander's cancelled state is checked first, so a cancel during expand()
                    // wins over any playlist it returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        String err = null;
                        broadcastError(err, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        // On success AudioService is told first, then currentPlaylist is replaced
                        // and EXPANDED is broadcast; only then does the optional save run, moving
                        // the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, outputFilename);
                        }
                    } else {
                        // A null result without cancellation is ERROR_EXPANDING; the broadcast
                        // carries the base playlist's id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        String err = null;
                        broadcastError(err, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    String err = null;
                    broadcastError(err, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when it
                // is null or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before super queues it for
        // onHandleIntent, which lets CANCEL reach a job still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag, the loader state and the expander are all marked, since the running
                // job may be inside any of them; stopSelf then asks the service to stop.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a broadcast signalling that an operation failed or was cancelled.
     *
     * @param filename   The name of the file from which the playlist was being loaded.
     * @param playlistId The identifier of the playlist that was being expanded.
     */
    private void broadcastError(String filename, String playlistId) {
        // Reads the status field, so every caller sets the failure or cancellation status first;
        // the filename and id extras are added only when non-null.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves the given playlist to a file with the specified filename.
     */
    private void savePlaylist(Playlist playlist, String outputFilename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast
        // without trying to write.
        if (playlist == null || outputFilename == null || "".equals(outputFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader, so a CANCEL arriving during the write marks this save's
            // loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, outputFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, outputFilename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Returning skips the error path below; an IOException falls through to
                    // ERROR_SAVING and the ERROR broadcast.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        broadcastError(outputFilename, null);
    }


    /**
     * Sets the current status and persists it.
     *
     * @param status A {@link PlaylistStatus} instance.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences, and commit() writes synchronously, so
        // readStatus sees the new value as soon as this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the base playlist for EXPAND and SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio53202_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Radio53202_PlaylistManager.currentPlaylist;
    }


}
