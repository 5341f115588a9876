/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand. Each step records its
 * PlaylistStatus both in a field and in shared preferences, so the static status helpers can read
 * progress from any context. Results go out as local broadcasts carrying the file name, playlist
 * id or status name. The loaded or expanded playlist is kept in a static field that later EXPAND
 * and SAVE requests read, and is also handed to AudioService.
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

public class Radio53208_PlaylistManager extends IntentService {

    /**
     * Created in onCreate. Every result and error broadcast goes through it, so they reach only
     * receivers registered in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;//广播管理器
    
    /**
     * Volatile because the worker thread creates loaders and expanders while onStartCommand and
     * onDestroy, on the main thread, cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;//播放列表中文件加载器
    private volatile Playlist.PlaylistExpander expander;//播放列表扩展器

    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;//是否已请求取消
    /**
     * Mirror of the last status written by setStatus. Broadcasts read this field, while other
     * components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;//当前状态

    /**
     * Static so it outlives a single service run: LOAD and EXPAND store their result here, and
     * EXPAND and SAVE read from it.
     */
    private static volatile Playlist currentPlaylist;//播放文件列表

    public Radio53208_PlaylistManager() {
        super("Radio53208_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file. The zero max age turns off the staleness test in
     * loadPlaylist, so a file of any age is accepted. Without this extra, onHandleIntent would
     * default to one day.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("quavonix.country.radio.ws.Radio53208.PlaylistManager.action.LOAD",//	"quavonix.country.radio.ws.Radio53208.PlaylistManager.action.LOAD"中的最后的动作是LOAD
                null, context, Radio53208_PlaylistManager.class);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);//intent中添加下载歌曲列表的存活时间
        return intent;
    }

    /**
     * Common prefix of the action and broadcast names used here. The extra keys use a different
     * prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "quavonix.country.radio.ws.Radio53208.PlaylistManager.";
    }

    /**
     * Returns the playlist only when loading succeeded and the data is fresh enough. Every other
     * path returns null after setting the status, except a cancelled load that did not fail. That
     * case leaves the status as LOADING for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeInMillis) {
        this.loader = new Playlist.PlaylistLoader();

        Playlist result = null;

        if (this.loader != null) {
            try {
                final long startLoadTime = System.currentTimeMillis();
                this.loader.load(this, fileName);

                if (!this.loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from when loading began, not when it ended.
                    final long age = startLoadTime - loader.timestamp;

                    // A max age of zero or less skips this test. A timestamp later than the start
                    // time gives a negative age and also counts as stale. Example: with the
                    // one-day default of 86,400,000 ms and a file stamped 90,000,000 ms before the
                    // start, the age exceeds the limit, the status becomes STALE and null is
                    // returned.
                    if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when none has been stored yet. It
     * works from any ContextWrapper, so callers need not bind to the service.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "quavonix.country.radio.ws.Radio53208.PlaylistManager", 0);

        if (prefs != null && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Sends the ERROR broadcast with the current status name, so receivers can tell which stage
     * failed or was cancelled. File name and playlist id are added only when non-null.
     */
    private void broadcastError(
        final String fileName,
        final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Only a non-null playlist with a non-empty file name is written. Success sets SAVED,
     * broadcasts PLAYLIST_SAVED and returns early. A rejected argument or an IOException falls
     * through to ERROR_SAVING and an ERROR broadcast with the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction("quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", fileName);

                broadcaster.sendBroadcast(intent);

                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and persists the name under STATUS. commit() writes synchronously, so once
     * this returns the static status helpers already see the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(
                "quavonix.country.radio.ws.Radio53208.PlaylistManager", 0);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers check the persisted status, so they reflect the last step recorded by this or
     * any earlier service run.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final boolean result = getStoredStatus(context) == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        final boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        final boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save runs, the loader belongs to that save and is left alone. In every other
        // state a pending or running loader is marked CANCELLED.
        final boolean isInProcess = status != PlaylistStatus.SAVING;

        if (this.loader != null && isInProcess) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread. Each branch first sets the
     * in-progress status, so the static helpers report progress while the work runs.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("quavonix.country.radio.ws.Radio53208.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent
                                        .getStringExtra(
                                            "quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // passes zero.
                final long maxAge = intent.getLongExtra(
                                        "quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        24 * 60 * 60 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation wins over any result: a CANCEL received during loading ends the
                    // request as CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction("quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before broadcasting, so receivers
                            // that call getCurrentPlaylist see the new one.
                            Radio53208_PlaylistManager.currentPlaylist = playlist;
                            resultIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                            resultIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    } else {
                        // A null result that was not cancelled, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, is reported with the status loadPlaylist set.
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction("quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                } else {
                    // A missing or empty file name fails without any load being attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("quavonix.country.radio.ws.Radio53208.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist the last LOAD or EXPAND stored. With none,
                // there is nothing to expand and ERROR_EXPANDING is sent.
                final Playlist oldPlaylist = Radio53208_PlaylistManager.currentPlaylist;

                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    // Each of these four extras names a string array resource, and the four arrays
                    // are passed to the expander together.
                    final int fileNamesResId = intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a file name that is not empty. A
                    // null name is rejected later by savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(filename)
                                                       && intent.getBooleanExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist newPlaylist = null;

                    // A CANCEL that arrived before expansion starts stops it here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                            if (expander != null) {
                                final String[] fileNames = resources.getStringArray(fileNamesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);
                                // The new playlist keeps the old playlist's id, name, category,
                                // description and author.
                                expander.name = oldPlaylist.name;
                                expander.category = oldPlaylist.category;
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after expand because a CANCEL can arrive while expand runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    } else if (newPlaylist != null) {
                        // Order: status EXPANDED, AudioService told, shared playlist replaced and
                        // PLAYLIST_EXPANDED sent, then the optional save. The save's SAVING, and
                        // its SAVED or ERROR_SAVING, overwrite EXPANDED in the stored status.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction("quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio53208_PlaylistManager.currentPlaylist = newPlaylist;
                            resultIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("quavonix.country.radio.ws.Radio53208.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared playlist. With none stored, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Radio53208_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("quavonix.country.radio.ws.Radio53208.PlaylistManager.action.CANCEL".equals(action)) {
                // 取消请求已在 onStartCommand 中处理
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect at once instead of waiting behind the request it cancels. It marks the flag, loader
     * and expander and asks the service to stop. The CANCEL intent is still passed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("quavonix.country.radio.ws.Radio53208.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
