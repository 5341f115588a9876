/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread in onStartCommand before they are queued. Each
 * step writes its status both to a field and to SharedPreferences under the key "STATUS", so other
 * components can query progress through the static readStatus helpers without binding to the
 * service. Results go out as local broadcasts that carry the filename, playlist id or status. A
 * successful load or expand publishes the playlist in a static field and notifies AudioService,
 * and expand and save both work on that published playlist, so a load has to succeed before either
 * of them.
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

/*
 * An {@link IntentService} subclass for managing the current playlist.
 */
public class Radio53212_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file that holds the persisted status. getPrefix also builds on
     * it.
     */
    private static final String PREFS_NAME="quavonix.country.radio.ws.Radio53212.PlaylistManager";


    // handled actions
    private static final String ACTION_LOAD="quavonix.country.radio.ws.Radio53212.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND="quavonix.country.radio.ws.Radio53212.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE="quavonix.country.radio.ws.Radio53212.PlaylistManager.action.SAVE";
    /**
     * A cancel intent is acted on in onStartCommand on the main thread. It still reaches
     * onHandleIntent, but nothing is done with it there.
     */
    private static final String ACTION_CANCEL="quavonix.country.radio.ws.Radio53212.PlaylistManager.action.CANCEL";

    // broadcasted actions
    private static final String BCAST_LOADED = "quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load produced no playlist. Its status extra tells NOT_FOUND, STALE or
     * ERROR_LOADING apart. BCAST_ERROR covers an empty filename, cancellation, and failures while
     * expanding or saving.
     */
    private static final String BCAST_NOT_LOADED = "quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_EXPANDED = "quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_SAVED = "quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR = "quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.ERROR";

    // extra payload names
    private static final String EXTRA_FILENAME = "quavonix.country.radio.ws.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent, onHandleIntent uses 86400000 ms, which is 24 × 60 × 60 × 1000,
     * one day. A value of 0 disables the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the expand intent also carries a filename that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER = "quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "quavonix.country.radio.ws.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static and volatile, so every service instance, the worker thread and callers on other
     * threads all see the latest value. It is replaced only after a successful load or expand.
     */
    private static volatile Playlist currentPlaylist = null;

    /**
     * Assigned in onCreate. Every broadcast goes through it, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Radio53212_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Radio53212_PlaylistManager");
    }

    /**
     * Build an Intent object to load a playlist.
     * <p>
     * A max age of 0 accepts a saved playlist of any age.
     *
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio53212_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // This extra is always put, so the one-day default in onHandleIntent applies only to load
        // intents built some other way.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread to cancel work. Load and save share the same loader
     * field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value setStatus wrote. broadcastError and the not-loaded broadcast send
     * this field, so setStatus must be called before either of them.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

    /**
     * Reads the file through a new loader and turns its contents into a playlist only if they are
     * fresh enough. If the loader reports that it was cancelled or failed, this returns null
     * without changing the status, which stays as the caller left it. A stale file, a missing file
     * or an IOException also returns null, each with its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // read the contents of the file into the loader
            try {
                // The time is taken before reading, so the time spent reading does not add to the
                // computed age.
                long now=System.currentTimeMillis();
                loader.load(this, filename);
                // convert the loaded contents into a playlist unless they are older than maxAge
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long contentAge = now - loader.timestamp;
                    // A negative age means the saved timestamp lies in the future, and that counts
                    // as stale too. Example: maxAge 86400000 with a timestamp 90000000 ms before
                    // now gives an age of 90000000, which is greater than maxAge, so the status is
                    // STALE and the method returns null.
                    if (maxAge>0 && (contentAge<0 || contentAge>maxAge )) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before the caller publishes
                        // it with setCurrentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException. In the other order this clause could never run.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getPrefix() {
        return Radio53212_PlaylistManager.PREFS_NAME+".";
    }

    /**
     * Reads the persisted status, so it works even when no instance of the service is running. It
     * returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs=context.getSharedPreferences(PREFS_NAME,0);
        if (null!=prefs && prefs.contains("STATUS")) {
            status=PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the status taken from the field, not from a parameter. The filename and playlist id
     * extras are added only when they are non-null, so receivers must allow for either one being
     * absent.
     */
    private void broadcastError(String filename,String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String value=status.name();
        intent.putExtra(EXTRA_STATUS, value);
        if (null!=filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null!=playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist= newPlaylist; }

    /**
     * Sets SAVED and sends BCAST_SAVED only if loader.save returns without throwing. A null
     * playlist, a null or empty filename, or an IOException all end with ERROR_SAVING and an error
     * broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved=false;
        if (null!=playlist && null!=filename && !"".equals(filename)) {
            // save the new playlist
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            // write the contents of the playlist stored in the loader out to the given file
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (saved) {
            // notify that saving completed successfully
            Intent intent = new Intent();
            intent.setAction(BCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the status with commit(), which writes synchronously. Once this returns, readStatus
     * on another thread sees the new value. Mode 0 is Context.MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus status) {
        this.status=status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor=null;
        if (null!=settings) {
            editor=settings.edit();
            if (null!=editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two checks below read the persisted status. They report the last value written
     * even after the service that wrote it has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING==readStatus(context));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return (PlaylistStatus.LOADING==status || PlaylistStatus.EXPANDING==status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return (PlaylistStatus.SAVING==status || PlaylistStatus.EXPANDING==status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while a save is in progress, so destroying the service does
        // not cut off a file write. An expander that is pending or running is cancelled in every
        // case.
        if (PlaylistStatus.SAVING != status) { // don't cancel if we're saving
            if (null!=loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null!=expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intent handler for the load, expand and save actions. The expand action takes the
     * resource ids of the string arrays of files, titles, descriptions and track types
     * from the intent extras and expands the current playlist with them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time. A cancel sent during a long load or
        // expand is therefore seen only through the volatile flags, which onStartCommand sets from
        // the main thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. It applies only when the intent carries no max-age
                // extra.
                long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (null==filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename,maxAge);
                // Cancellation is checked after loading has finished. It can come from the flag
                // set in onStartCommand or from a loader or expander that has been marked
                // cancelled.
                if (cancelled || (null!=loader && loader.isCancelled()) || (null!=expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                // The status sent here can be STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
                // when the loader itself reported that it failed or was cancelled.
                if (null==playlist) {
                    // notify that loading failed
                    Intent not_loaded = new Intent();
                    not_loaded.setAction(BCAST_NOT_LOADED);
                    not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    String value=status.name();
                    not_loaded.putExtra(EXTRA_STATUS, value);
                    not_loaded.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(not_loaded);
                    return;
                }
                if (null!=playlist) {
                    // notify that loading completed successfully
                    Intent loaded = new Intent();
                    loaded.setAction(BCAST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is published before the broadcast, so a receiver that calls
                    // getCurrentPlaylist gets the new one.
                    Radio53212_PlaylistManager.setCurrentPlaylist(playlist);
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(loaded);
                    return;
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                // Expanding adds tracks to the playlist that is currently published. The expanded
                // copy keeps the same id and name and replaces the published one.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId=null;
                int files_res_id=0;
                int titles_res_id=0;
                int descriptions_res_id=0;
                int trackTypes_res_id=0;
                String filename=null;
                boolean saveAfter=false;
                if (null!=playlist) {
                    playlistId=playlist.id;
                    // A missing resource-id extra becomes 0. Resources.getStringArray(0) then
                    // throws Resources.NotFoundException.
                    files_res_id=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_res_id=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions_res_id=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypes_res_id=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename=intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saveAfter off. A null filename passes this check,
                    // and savePlaylist then ends with ERROR_SAVING.
                    saveAfter=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
                }
                if (null==playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                // Keeps the playlist as it was before expanding, while the expanded result becomes
                // the current playlist.
                Playlist current = playlist;
                // Only the flag is checked before the work starts. An expander cancelled during
                // expand is caught by the check after it.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlist.id);
                    return;
                } else if (null==playlist) {
                    playlist=null;
                } else {
                    Resources resources = getResources();
                    if (null!=resources) {
                        // The expander starts from the current playlist's id and name, and its
                        // description, artwork, author and category are copied in. Only the track
                        // lists come from the resource arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (null != expander) {
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] trackTypes = resources.getStringArray(trackTypes_res_id);
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                if (null!=expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                    return;
                }
                if (null!=playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the playlist is published and the broadcast
                    // is sent.
                    AudioService.onPlaylistExpanded(playlist);
                    if (null!=playlist) {
                        // notify that expansion completed successfully
                        Intent expanded = new Intent();
                        expanded.setAction(BCAST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio53212_PlaylistManager.setCurrentPlaylist(playlist);
                        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(expanded);
                    }
                    // When saving follows, the status moves on from EXPANDED to SAVING, then to
                    // SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is published at the moment. If none has been loaded yet,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist=getCurrentPlaylist();
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as an intent arrives, before IntentService queues it.
        // This is what lets a cancel reach a load or expand already running on the worker thread.
        if (null!=intent) {
            String action=intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so it stays true for the rest of this instance's life.
                cancelled=true;
                if (null!=loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null!=expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent, a cancel included, for onHandleIntent.
        return super.onStartCommand(intent,flags,startId);
    }
}
