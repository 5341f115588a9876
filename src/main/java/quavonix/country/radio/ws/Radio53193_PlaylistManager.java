/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the current playlist in a static field that other classes read and replace through the
 * static accessors. Each step sets a PlaylistStatus that is held in a field and committed to
 * shared preferences, so static helpers such as isLoadingOrExpanding can check progress from any
 * context without a service instance. Outcomes go out as local broadcasts: a success broadcast for
 * each action, PLAYLIST_NOT_LOADED for a load that ended without a playlist, and an ERROR
 * broadcast carrying the status name. Expanding starts from the shared playlist, so a load or
 * setSharedPlaylist must have set it first, and it can chain into a save. Cancel requests are
 * acted on in onStartCommand on the main thread, which flags the running loader or expander and
 * stops the service.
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
 * Loads, expands or saves the shared playlist in a background thread and
 * reports the outcome through local broadcasts.
 */

public class Radio53193_PlaylistManager extends IntentService {

    /**
     * Common prefix of every ACTION_ string, also returned by getActionPrefix.
     */
    private static final String ACTION_BASE = "quavonix.country.radio.ws.Radio53193.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_BASE; }
    /**
     * Shared preferences file in which setStatus stores the status name under the key STATUS.
     */
    private static final String PREFS_NAME = "quavonix.country.radio.ws.Radio53193.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String BROADCAST_BASE = "quavonix.country.radio.ws.Radio53193.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String EXTRA_BASE = "quavonix.country.radio.ws.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * Maximum playlist age in milliseconds; 0 or less turns the staleness check off, and a LOAD
     * intent without this extra gets 24 hours in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";

    /**
     * String array resource IDs used when expanding the playlist.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    /**
     * Status name sent with ERROR and PLAYLIST_NOT_LOADED broadcasts so receivers can tell which
     * failure happened.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * The playlist is shared with the rest of the app as a static singleton;
     * the status is also persisted in shared preferences.
     */
    private static volatile Playlist sharedPlaylist;
    /**
     * Loader and expander of the request in progress; volatile because onStartCommand and
     * onDestroy run on the main thread and cancel them while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * broadcastError reads this field, so every failure path sets the status before it sends the
     * error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this instance, so a later LOAD with a filename,
     * or an EXPAND with a shared playlist, handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Radio53193_PlaylistManager() {
        super("Radio53193_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check, so the stored playlist is used
     * however old it is; the 24-hour default applies only to intents that omit the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio53193_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh enough; otherwise it returns
     * null with NOT_FOUND, STALE or ERROR_LOADING in status, or with status unchanged when the
     * loader was cancelled. Storing the loader in the field lets a cancel reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load leaves the status as it was (LOADING) and a failed load sets
                // ERROR_LOADING. The caller then reports either a cancellation or
                // PLAYLIST_NOT_LOADED.
                if (this.loader.isCancelled()) {
                    // do nothing, exit method
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with maxAge 86,400,000 (24 hours) and a timestamp 90,000,000 ms
                    // before now, age 90,000,000 exceeds maxAge and gives STALE. A timestamp after
                    // now gives a negative age, which is also STALE. With maxAge 0, any age is
                    // accepted.
                    long age = now - this.loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in sharedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the last status committed by any instance, or UNKNOWN when none is stored. A stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static Playlist getSharedPlaylist() { return sharedPlaylist; }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * These helpers read the persisted status rather than a service field, so they work from any
     * context without the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

    /**
     * commit writes synchronously, so readStatus called afterwards from another thread sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Accepts only a non-null playlist and a non-empty filename. In any other case, or when save
     * throws IOException, status becomes ERROR_SAVING and an error broadcast with the filename
     * follows. While status is SAVING, onDestroy leaves the new loader running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = playlist != null && filename != null && !"".equals(filename) ? true : false;
        if (saved) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                saved = false;
            }
            // On success the return skips the ERROR_SAVING path below.
            if(saved) {
                setStatus(PlaylistStatus.SAVED);
                Intent ack = new Intent();
                ack.setAction(BROADCAST_PLAYLIST_SAVED);
                ack.addCategory(Intent.CATEGORY_DEFAULT);
                ack.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(ack);
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The error carries the current status name, so callers must set the failure status first;
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) { error.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { error.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        this.broadcastManager.sendBroadcast(error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled and every outcome path
        // broadcasts through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // cancel a loader or expander that is still running, unless a save is in progress
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so only one
        // LOAD, EXPAND or SAVE runs at a time in an instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 3600000L); //24 hours by default
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result: the cancelled flag, a cancelled
                    // loader or an expander cancelled earlier in this instance each override the
                    // outcome, so a playlist loaded just before a cancel is dropped.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        Intent ack = new Intent();
                        ack.setAction(BROADCAST_PLAYLIST_LOADED);
                        ack.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success; a failed or stale load
                        // keeps the previous one.
                        sharedPlaylist = playlist;
                        if (playlist != null) {
                            ack.putExtra(EXTRA_FILENAME, filename);
                            ack.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(ack);
                        }
                    } else {
                        Intent ack = new Intent();
                        ack.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        ack.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is NOT_FOUND, STALE or ERROR_LOADING, as set by
                        // loadPlaylist; a cancelled loader has already been handled above.
                        ack.putExtra(EXTRA_STATUS, status.name());
                        ack.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(ack);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // From here on, isExpanding and isSavingOrExpanding report true.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local, so a concurrent setSharedPlaylist cannot swap the
                // playlist partway through expansion.
                Playlist source = sharedPlaylist;
                String filename;
                String playlistId;
                if (source != null) {
                    playlistId = source.id;
                    Intent param;
                    int filesId;
                    int titlesId;
                    int descriptionsId;
                    int trackTypesId;
                    boolean save;
                    param = intent;
                    // A resource ID missing from the intent defaults to 0.
                    filesId = param.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = param.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = param.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the filename is not empty; a
                    // null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    save = !"".equals(filename) && param.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion began ends the request here,
                    // reporting the source's ID.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source's id and name, then its source,
                            // description, ownerId and flags; the track data comes from the four
                            // string-array resources.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                Playlist.PlaylistExpander currentExpander = this.expander;
                                currentExpander.source = source.source;
                                currentExpander.description = source.description;
                                currentExpander.ownerId = source.ownerId;
                                currentExpander.flags = source.flags;
                                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived during expansion is caught before the null check, so
                    // it is reported as CANCELLED_EXPANDING rather than as ERROR_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before sharedPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent ack = new Intent();
                            ack.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            ack.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, and the broadcast
                            // carries its id.
                            sharedPlaylist = playlist;
                            ack.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(ack);
                        }
                        // The chained save runs after the EXPANDED broadcast and moves status on
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // Without a shared playlist there is nothing to expand, so the error carries
                    // neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist commits SAVING again, or ERROR_SAVING when the shared playlist is
                // null or the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // flag cancellation here so it takes effect while onHandleIntent is still working
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This flag is read by the worker thread in onHandleIntent after a load finishes or
            // before an expansion starts.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels again any loader or expander still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued by super; when it reaches onHandleIntent, nothing
        // happens.
        return super.onStartCommand(intent,flags,startId);
    }
}
