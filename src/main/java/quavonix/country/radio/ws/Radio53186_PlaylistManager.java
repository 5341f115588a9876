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

/** Loads, expands and saves playlists in the background. */
public class Radio53186_PlaylistManager extends IntentService {

    /**
     * Broadcast and action names are built from this prefix, but the extra keys use a different,
     * fixed prefix, so changing it leaves the extra keys unchanged.
     */
    private static final String ACTION_PREFIX = "quavonix.country.radio.ws.Radio53186.PlaylistManager.";
    /**
     * Static, so it outlives each service instance and is shared with the static accessors. It is
     * set by a successful load or expansion, or through setCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * The worker running onHandleIntent writes these volatile fields, and onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true here, so once cancelled, this service instance treats later load and
     * expand requests as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the status. The static checks read the copy that setStatus stores in
     * shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio53186_PlaylistManager() {
        super("Radio53186_PlaylistManager");
    }

    /**     * Creates an Intent to start this service so as to load a playlist having     * the given filename.     * @return An Intent to load a playlist. This should then be used to start     * this service.     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
                                         context, Radio53186_PlaylistManager.class);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        0L);
        return intent;
    }

    /**     * Gets the action name prefix used to construct each of this class's broadcast Intents.     * @return The prefix of this class's Intent Action names.     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
     * A cancelled or failed load without an exception leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxAgeMs) {
        Playlist playlist = null;
        // Create loader for loading the playlist.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            PlaylistStatus status;
            try {
                // Taken before loading, so the time spent loading is not counted in the age.
                final long now = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if ( ! this.playlistLoader.isCancelled() &&
                    ! this.playlistLoader.hasFailed()) {
                    // Example: with maxAgeMs 86400000 (one day), a file modified 25 hours earlier
                    // has age 90000000, which is above the limit, so the load is STALE.
                    final long age = now - this.playlistLoader.timestamp;
                    // Too old, or dated in the future: don't use it.
                    if (maxAgeMs > 0L && (age < 0L || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Runs before onHandleIntent sets currentPlaylist and broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (final FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through one of the two catch blocks above.
            setStatus(status);
        }
        return playlist;
    }

    /**     * @return The status stored in the shared preferences of this service.     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match the ones in setStatus. Mode 0
        // is private.
        final SharedPreferences prefs = context.getSharedPreferences("quavonix.country.radio.ws.Radio53186.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // constant, for example after a constant is renamed.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**     * Sends a broadcast to signal a playlist load, expansion or save error.     * @param playlistFileName Filename of the playlist to load/save/expand. Can be null if not applicable.     * @param playlistId The ID of the playlist to expand. This is null if not applicable.     */
    private void broadcastError(final String playlistFileName,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the in-memory status at send time, so callers set the status before calling
        // this.
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFileName != null) {
            intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**     * Changes the current playlist to the given one.     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist,
                              final String playlistFileName) {
        // A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && playlistFileName != null &&
            ! "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Create saver for saving the playlist.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
                                playlistFileName);
                this.localBroadcastManager.sendBroadcast(intent);
                // Skips the error status and broadcast below.
                return;
            } catch (final IOException e) {
                // Falls through to ERROR_SAVING.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**     * Sets the status of this service and stores it in the shared preferences.     * @param status The new status of this service.     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Must match the file and key read by getStatus.
        final SharedPreferences prefs = getSharedPreferences("quavonix.country.radio.ws.Radio53186.PlaylistManager", 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus sees the new value once this returns.
                editor.commit();
            }
        }
    }

    /**     * Gets the current playlist, if any.     * @return The current playlist. Can be null if no playlist is loaded.     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**     * Tells whether the current playlist is being expanded.     * @return True if the current playlist is being expanded,     * false otherwise.     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**     * Tells whether the current playlist is being loaded or expanded.     * @return True if the current playlist is being loaded or expanded,     * false otherwise.     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**     * Tells whether the current playlist is being saved or expanded.     * @return True if the current playlist is being saved or expanded,     * false otherwise.     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every result is sent through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // Cancel any playlist loader that was busy loading (except if it's
        // already saving: it's best not to interfere with that!).
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
            (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel any playlist expander that was busy expanding.
        if (this.playlistExpander != null &&
            (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService runs these one at a time on a single worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            // Should we load a playlist?
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // Stored before the filename check, so a missing filename briefly reads as
                // LOADING.
                setStatus(PlaylistStatus.LOADING);
                // Load the playlist having the given filename.
                final String fileName = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
                final long maxAgeMs = intent.getLongExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                          86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMs);
                    // The expander field persists across intents in this instance, so a cancelled
                    // earlier expansion also makes this load report CANCELLED_LOADING.
                    if (this.cancelled ||
                        this.playlistLoader != null && this.playlistLoader.isCancelled() ||
                        this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        // Broadcast a cancelled loading error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast a playlist loaded message.
                                final Intent broadIntent = new Intent();
                                broadIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
                                                     fileName);
                                broadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
                                                     playlist.id);
                                this.localBroadcastManager.sendBroadcast(broadIntent);
                            }
                        } else {
                            // Broadcast a playlist not loaded message.
                            final Intent broadIntent = new Intent();
                            broadIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS",
                                                 this.status.name());
                            broadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
                                                 fileName);
                            this.localBroadcastManager.sendBroadcast(broadIntent);
                        }
                    }
                }
                // Should we expand a playlist?
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist.
                Playlist playlistSource = currentPlaylist;
                if (playlistSource != null) {
                    final String playlistId = playlistSource.id;
                    // All four resource IDs must be supplied. getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    final int filesResId = intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename with the flag set still
                    // tries to save, and that ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // Set by an earlier CANCEL handled in onStartCommand.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSource.id);
                        return;
                    } else {
                        // Expand the playlist.
                        if (playlistSource != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Create expander for expanding the playlist.
                                this.playlistExpander = new Playlist.PlaylistExpander(playlistSource.id, playlistSource.name);
                                if (this.playlistExpander != null) {
                                    final String[] fileNames = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata is copied onto the expander before expand runs.
                                    this.playlistExpander.description = playlistSource.description;
                                    this.playlistExpander.language = playlistSource.language;
                                    this.playlistExpander.author = playlistSource.author;
                                    this.playlistExpander.genre = playlistSource.genre;
                                    expandedPlaylist = this.playlistExpander.expand(
                                        fileNames, titles, descriptions,
                                        trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked even if expand returned a playlist, and the return skips saving.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        // Broadcast a cancelled expanding error.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast a playlist expanded message, making
                            // the expanded playlist the current one.
                            final Intent broadIntent = new Intent();
                            broadIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers see the expanded playlist as
                            // current.
                            currentPlaylist = expandedPlaylist;
                            broadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
                                                 expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save's status (SAVED or ERROR_SAVING) overwrites EXPANDED.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                // Should we save the current playlist?
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again only when the playlist and filename are valid.
                // Otherwise it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME"));
                // Should we cancel the current load/expand?
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // expander while an earlier intent is still being handled.
        if (intent != null &&
            (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                // Sets the loader state directly, unlike the expander, which has cancel().
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Leads to onDestroy, which also cancels a busy loader or expander.
            stopSelf();
        }
        // Queues every intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
