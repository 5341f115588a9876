/*
 * Runs playlist work on the IntentService worker thread, one request at a time: LOAD reads a saved
 * playlist file, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its progress as a
 * PlaylistStatus, both in a field and in shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. Results go out as local broadcasts, and a
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests read.
 * CANCEL is acted on in onStartCommand, ahead of the queue.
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

public class Radio53201_PlaylistManager extends IntentService {
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extras use their own fixed prefix rather than getActionPrefix, so senders must use these
     * exact keys.
     */
    private static final String EXTRA_FILENAME = "quavonix.country.radio.ws.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "quavonix.country.radio.ws.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "quavonix.country.radio.ws.Radio53201.PlaylistManager";

    /**
     * 24 h × 60 min × 60 s × 1000 ms; used as the max age when a LOAD intent carries no age extra.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * nothing in this class sets it back to false, so later LOAD or EXPAND requests on the same
     * instance also see the cancel.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance; replaced only after a successful load or
     * expansion, or through setCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Kept in fields so onStartCommand and onDestroy can reach whichever loader or expander the
     * worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio53201_PlaylistManager() {
        super("Radio53201_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file is accepted
     * whatever its timestamp; the title argument is sent as the filename extra.
     */
    static Intent buildLoadIntent(final Context context, final String title) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio53201_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, title);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "quavonix.country.radio.ws.Radio53201.PlaylistManager.";
    }

    /**
     * Returns the playlist, or null when loading was cancelled or failed, the file is stale or
     * missing, or reading threw; except for a cancelled or failed loader, status records which
     * case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist fsPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started rather than from when the read finished.
                long t = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed loader returns null without touching status, which stays
                // at LOADING as set by onHandleIntent.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                // Example: maxAge 86400000 and a file stamped 25 hours before t gives age
                // 90000000, which is over the limit, so the result is STALE; a negative age
                // (timestamp after t) is also treated as stale.
                long age = t - this.loader.timestamp;
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    fsPlaylist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(fsPlaylist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before the more general IOException, or a
                // missing file would be reported as ERROR_LOADING instead of NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return fsPlaylist;
    }

    /**
     * Reads the status persisted by setStatus; with no stored key the result is UNKNOWN.
     */
    static PlaylistStatus loadStatus(final ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String sName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                s = PlaylistStatus.valueOf(sName);
            }
        }
        return s;
    }

    /**
     * Reports the current status field, so callers call setStatus first; filename and id are
     * attached only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        this.broadcastManager.sendBroadcast(errIntent);
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null or empty filename, or a null playlist, fails at once with ERROR_SAVING; otherwise
     * status goes SAVING, then SAVED or ERROR_SAVING, and the matching broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so onDestroy and onStartCommand can reach the
            // saver as well.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so a loadStatus call made right after this returns already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        // EXPANDING counts as loading here, and as saving in isSaving, since an expansion can end
        // in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so only a load in progress is marked
        // cancelled; the expander is cancelled whatever the status.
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

    /**
     * Called on the worker thread, one intent at a time in arrival order, so LOAD, EXPAND and SAVE
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets the 24-hour limit; buildLoadIntent sends 0,
                // which disables the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist fsPlaylist = null;
                    fsPlaylist = loadPlaylist(filename, maxAge);
                    // Any of three cancel signals counts; the expander may be left over from an
                    // earlier EXPAND on this instance.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (fsPlaylist != null) {
                            if (fsPlaylist != null) {
                                Intent bIntent = new Intent();
                                bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = fsPlaylist;
                                bIntent.putExtra(EXTRA_FILENAME, filename);
                                bIntent.putExtra(EXTRA_PLAYLIST_ID, fsPlaylist.id);
                                this.broadcastManager.sendBroadcast(bIntent);
                            }
                        } else {
                            Intent nIntent = new Intent();
                            nIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            nIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent is whatever loadPlaylist last set: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed.
                            nIntent.putExtra(EXTRA_STATUS, this.status.name());
                            nIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(nIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources res = null;
                // Copied into a local so a concurrent setCurrentPlaylist cannot swap the source
                // while expanding.
                Playlist source = currentPlaylist;
                String sourceId = null;
                if (source != null) {
                    sourceId = source.id;
                    boolean saveWhenDone = false;
                    // Missing resource-ID extras default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; if saving is asked for, savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveWhenDone = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this point skips the expansion completely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source == null || (res = getResources()) == null) {
                        newPlaylist = null;
                    } else {
                        this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.description = source.description;
                            this.expander.author = source.author;
                            this.expander.category = source.category;
                            this.expander.artwork = source.artwork;
                            // The four arrays go to expand in a fixed order: files, titles,
                            // descriptions, track types.
                            newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(bIntent);
                        }
                        // Saving happens only after the EXPANDED broadcast, so status moves on
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveWhenDone) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                } else {
                    // No current playlist to expand from, so the error carries neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current; a null one is turned into ERROR_SAVING
                // by savePlaylist.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the job already running; the CANCEL intent is still passed to super and
            // later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf() without a start ID stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
