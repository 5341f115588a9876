/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, driven by
 * ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL intents. Each handled action records a
 * PlaylistStatus in the instance and in private shared preferences. It then reports the outcome
 * through LocalBroadcastManager broadcasts that carry the filename, playlist id or status. A
 * successful load or expansion replaces the static currentPlaylist, which later expand and save
 * requests work on. Without it they end in ERROR_EXPANDING or ERROR_SAVING. Cancel requests arrive
 * through onStartCommand on the main thread and flag the in-flight loader or expander, and the
 * worker checks this after the work returns.
 */
package quavonix.country.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio53194_PlaylistManager extends IntentService {
    /**
     * The name passed to the IntentService constructor is used for its worker thread.
     */
    public Radio53194_PlaylistManager() {
        super("Radio53194_PlaylistManager");
    }

    /**
     * Request actions and outgoing broadcast actions share this prefix, while extras and the
     * preferences file use their own strings, so keys should always come from these constants.
     */
    private static final String ACTION_PREFIX = "quavonix.country.radio.ws.Radio53194.PlaylistManager.";
    private static final String EXTRA_PREFIX = "quavonix.country.radio.ws.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Resource ids of string arrays read by ACTION_EXPAND; each one reads as 0 when the extra is
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Long extra read by ACTION_LOAD; it defaults to one day when missing, and a value of 0 or
     * below turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Boolean extra for ACTION_EXPAND; it is ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus stores the status name in this preferences file under this key, so other
     * components can read it through getStatus.
     */
    public static final String PLAYLIST_MANAGER_PREFS_NAME = "quavonix.country.radio.ws.Radio53194.PlaylistManager";
    public static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";

    /*
     * The most recently loaded or expanded playlist.
     */
    private static volatile Playlist currentPlaylist;

    /*
     * Current status, also persisted to the shared preferences so that it can be queried.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     * For handling cancellable I/O.
     */
    private volatile Playlist.PlaylistLoader loader;

    /*
     * For handling cancellable playlist expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    /*
     * For broadcasting Intents to registered receivers.
     */
    private LocalBroadcastManager broadcaster;

    /*
     * Set when a cancel request has arrived.
     */
    private volatile boolean cancelled;

    /**
     * Reads the persisted status rather than a live instance, so callers can query it without the
     * service; returns UNKNOWN when nothing is stored. The stored string goes through valueOf, so
     * it has to be an exact PlaylistStatus constant name as written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status1 = PlaylistStatus.UNKNOWN;
        SharedPreferences p = c.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

        if (p != null && p.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)) {
            String s = p.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, status1.name());
            status1 = PlaylistStatus.valueOf(s);
        }
        return status1;
    }

    /**
     * Updates the in-memory status that the broadcasts copy into EXTRA_STATUS. It then writes the
     * name with the synchronous commit(), so the preference is already stored when the following
     * broadcast goes out.
     */
    private void setStatus(PlaylistStatus status1) {
        this.status = status1;
        SharedPreferences p = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, status1.name());
                e.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

		/*
         * For local broadcasts.
		 */
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On teardown, flags a pending or running loader as cancelled unless the status is SAVING, so
     * a save through the loader is left alone; an active expander is cancelled regardless.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so a queued request waits
     * until the current one returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole handling, including the error path.
                setStatus(PlaylistStatus.LOADING);

				/*
				 * The filename.
				 */
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

				/*
				 * Load only files less than this old. No age check is made if set to 0.
				 */
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist p = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAgeMilliSecs);

                    // Any of the three cancellation signals wins over the result, so a cancel that
                    // arrived mid-load reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        broadcastPlaylistLoaded(p, filename);
                    } else {
                        // Reached when loadPlaylist returned null without cancellation;
                        // EXTRA_STATUS carries whatever status it left, such as STALE or
                        // NOT_FOUND.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

				/*
				 * The existing Playlist.
				 */
                Playlist p = currentPlaylist;

                // Expansion needs a current playlist set by an earlier load, expansion or
                // setCurrentPlaylist call; otherwise the last else branch reports ERROR_EXPANDING
                // with no id.
                if (p != null) {
					/*
					 * The resulting Playlist.
					 */
                    Playlist expanded = null;

					/*
					 * Stash the playlist ID for the error broadcasts below.
					 */
                    String id = p.id;

					/*
					 * The resources and settings containing info about new AudioItems, which will need replacing any
					 * default settings that may exist within the starting playlist itself.
					 */
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // When EXTRA_FILENAME is absent, filename is null, "".equals(null) is false
                    // and the flag is still read; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // cancelled is never cleared, so once a cancel has reached this instance every
                    // later expand request stops here with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
						/*
						 * Obtain the desired resources.
						 */
                        final Resources r = getResources();
                        if (r != null) {
                            // Kept in the field rather than a local, so onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(p.id, p.name);

                            if (expander != null) {
                                // Each id must name a string-array resource; getStringArray throws
                                // Resources.NotFoundException otherwise, including for the default
                                // id 0.
                                final String[] files = r.getStringArray(filesResId);

                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);

                                expander.defaultFile = p.defaultFile;
                                expander.defaultDescription = p.defaultDescription;
                                expander.defaultTitle = p.defaultTitle;
                                expander.defaultTrackType = p.defaultTrackType;

                                expanded = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is tested before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; broadcastPlaylistExpanded then makes the
                        // result the current playlist before receivers hear of it.
                        AudioService.onPlaylistExpanded(expanded);

                        broadcastPlaylistExpanded(expanded);

                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this moment; a null playlist or a null
                // or empty filename ends in ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

				/*
				 * Save the existing playlist.
				 */
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent is delivered, ahead of the worker queue, so a cancel
     * reaches work that onHandleIntent is still doing. The cancel intent is still passed to super,
     * which queues it, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service triggers onDestroy, which repeats the cancel checks for
            // anything still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These checks read the persisted status, so they reflect the most recent setStatus call from
     * any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status1 = getStatus(c);
        return status1 == PlaylistStatus.LOADING || status1 == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status1 = getStatus(c);
        return status1 == PlaylistStatus.SAVING || status1 == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

	/*
     * Given a filename string and a maximum age in milliseconds, loadPlaylist(String, long) creates a PlaylistLoader,
	 * loads the file with it and returns the resulting Playlist. Returns null if the load was cancelled or failed, the
	 * file is missing or unreadable, or the file is older than the maximum age (when that is greater than 0).
	 */

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stored in the field, not a local, so onStartCommand and onDestroy can flag it as
        // cancelled while load runs.
        this.loader = new Playlist.PlaylistLoader();

        Playlist p = null;

        if (loader != null) {
            try {
                // now is taken before load, so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                // A cancelled or failed load leaves p null and makes no status change here.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - this.loader.timestamp;

                    // With the default limit of 86,400,000 ms, a file stamped two days earlier has
                    // age 172,800,000, which exceeds the limit, so it is STALE and p stays null. A
                    // timestamp later than now gives a negative age and is also STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent
                        // broadcasts it and makes it current.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (final FileNotFoundException e) {
                // A missing file gives NOT_FOUND; this catch must stay above the IOException one
                // because FileNotFoundException is its subclass.
                p = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                p = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Carries the status so receivers can tell STALE, NOT_FOUND and load errors apart.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers have to test for
     * each extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist sees the new
     * playlist; this broadcast carries no EXTRA_STATUS.
     */
    private void broadcastPlaylistLoaded(Playlist p, String filename) {
        if (p != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * As with a load, the shared playlist is replaced before the broadcast so receivers read the
     * expanded one.
     */
    private void broadcastPlaylistExpanded(Playlist expanded) {
        if (expanded != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING. The wrapping
     * loader goes into the loader field while the status is SAVING, so onDestroy leaves it alone.
     * A successful save returns early, so the error path runs only when a guard fails or save
     * throws.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/*
	 * Static accessor methods.
	 */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return Radio53194_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Uses MAX_AGE_MILLISECS, which is 0, so loads started through this intent never reject a file
     * for its age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(Radio53194_PlaylistManager.ACTION_LOAD, null, c, Radio53194_PlaylistManager.class);
        intent.putExtra(Radio53194_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio53194_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Radio53194_PlaylistManager.MAX_AGE_MILLISECS);
        return intent;
    }

    //Max playlist age allowed - zero means it shouldn't be checked
    static final long MAX_AGE_MILLISECS = 0L;

    /**
     * Replaces the shared playlist directly, with no broadcast and no status change.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
}
