/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps cache state for each URL. The playlist is
 * either built straight from resource arrays in onCreate or, when it is expandable, delivered by
 * Radio53209_PlaylistManager through local broadcasts after a load or expand request. onStart
 * binds both services and registers receivers for audio, playlist-manager and ringtone broadcasts,
 * and onStop undoes all of it, so service calls go through fields that may be null between those
 * callbacks. The playlist field is shared with the service: connection and broadcast handlers swap
 * or hand over instances, and CacheSyncTask brings cache entries in line with files and player
 * state off the main thread. Context-menu actions, permission flows and the track-info dialogs all
 * work from these same fields.
 */
package quavonix.country.radio.ws;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport controls, as the adapter's row-click listener
 * (onItemClick plays the row) and as its context-menu listener (onCreateContextMenu builds the
 * entries for each row), which is why setupPlaylistView passes this activity to the adapter three
 * times.
 */
public class Radio53209 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;

    // Player type passed to the audio service for radio playback
    private static final int PLAYER_TYPE_STREAM = 3;

    /**
     * Ids for the managed-dialog flow: showDialog creates the dialog through onCreateDialog and
     * fills it through onPrepareDialog. Preparing the getting-track-info progress dialog starts
     * the info loader, and the loader's result then opens the track-info dialog.
     */
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    private static final int DIALOG_AUDIO_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * parked ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    public Radio53209()
    {
    }

    /**
     * Obtained in onCreate, before onStart registers receivers on it; onStop unregisters them
     * through the same instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy, not on disconnect, so
     * it can hold a reference after the binding is gone; most uses still check it for null.
     */
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested marks a bind that
     * is in flight. onStart binds only when both are false, and onStop unbinds when either is
     * true, so a bind still waiting for its callback is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Once the bind completes, brings this screen's playlist in line with the one the service
     * holds, then runs any deferred autoplay.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is reached through the reference kept in the binder; the checks below
            // allow for that reference yielding null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Refreshes time, title and buttons first; if the service is paused on this playlist,
            // the elapsed time starts blinking, just as the Paused broadcast would make it do.
            updateProgressDisplay();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHandler != null) blinkHandler.start();
            }

            // Until a playlist exists, for example while the manager is still loading one, nothing
            // is handed over and autoPlayTrackIndex stays set, so setupPlaylistView can act on it
            // when the list arrives.
            if ((playlist == null) || (audioService == null)) return;

            Playlist svcPlaylist = audioService.getPlaylist();
            // A service that holds no list, or an empty one, adopts this playlist with autoplay
            // off, so nothing starts on its own.
            if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                audioService.setAutoPlay(false);
            }
            else
            {
                // When the service already holds the same playlist, this screen switches to the
                // service's instance so that the current index and playback state match what is
                // playing, and the adapter shows that copy. If the service holds a different
                // playlist, it is left untouched.
                if (playlist.isSamePlaylist(svcPlaylist))
                {
                    playlist = svcPlaylist;
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(svcPlaylist);
                }
            }

            // An autoplay index from the launch intent wins over startPlaybackPending; both are
            // cleared so that a later reconnect does not start the track again.
            if (autoPlayTrackIndex >= 0) {
                playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                startPlaybackPending = false;
                return;
            }

            // Otherwise a pending start plays the first track, at index 0.
            if (startPlaybackPending) {
                playTrack(0);
                startPlaybackPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag drops here; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bound together with the audio service in onStart. CacheSyncTask and the download, cancel,
     * delete and progress actions use it, and most of those actions fall back to service intents
     * when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // Both file names are passed to the service before syncCache runs, so the first sync
            // works against a cache service that already has them.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.preload("Radio53209_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected (ComponentName className)
        {
            cacheBound = false;
            cacheConnectionHolder = null;
        }
    };

    /**
     * Walks the playlist in the background and brings the cache entry of each tracked URL in line
     * with the files on disk and with the player's current item. It reports whether anything
     * changed, so onPostExecute redraws the list once at most. As a raw AsyncTask, doInBackground
     * takes no real parameters and returns a Boolean typed as Object.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by syncCache before execute; doInBackground reads the activity's playlist and
         * service fields through it from the worker thread.
         */
        Radio53209 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object [] params)
        {
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            // Without a playlist or a bound cache service, the task reports no change and the list
            // is not redrawn.
            if ((currentPlaylist == null) || (activity.cacheService == null))
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                return new Boolean(changed);
            }

            // Cached files count as available only while on Wi-Fi, so off Wi-Fi every saved entry
            // gets unmarked below. Queued downloads are started only while online.
            boolean keepCached = NetworkState.isWifi();
            boolean downloadAllowed = NetworkState.isOnline();

            AudioService audioService = activity.audioService;
            if (audioService != null)
            {
                // When the service is playing another list, currentItem is the empty item, so no
                // row counts as current and no row is given a playing or paused status.
                boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem = (playingCurrentPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

                int count = currentPlaylist.size();
                // The loop checks isCancelled on every step, so a newer syncCache, which cancels
                // this task, stops the walk early.
                for (int index = 0; index < count && !isCancelled(); index += 1)
                {
                    AudioItem item = currentPlaylist.getItem(index);
                    if (item == null) continue;

                    String url = item.url;
                    boolean isCurrent = item.matches(currentItem);

                    // Untracked URLs skip the file checks, but the current item can still receive
                    // a live status in the block further down.
                    if (activity.cacheService.isTracked(url))
                    {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        // A saved entry stays saved only if its file name is set, the file exists
                        // and the device is on Wi-Fi. Example: a saved entry with Wi-Fi off leaves
                        // available false, so setSaved(url, false) runs and changed becomes true.
                        if (cacheItem.saved)
                        {
                            boolean available = false;
                            if (keepCached && (activity.cacheService != null))
                            {
                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                {
                                    File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    if (cacheFile.exists()) available = true;
                                }
                            }

                            if (!available)
                            {
                                activity.cacheService.setSaved(url, false);
                                changed = true;
                            }
                        }
                        else
                        {
                            // A finished download that is not yet marked saved is promoted to
                            // saved when its file is present, and reset to NONE otherwise; either
                            // way the list needs a redraw.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean available = false;
                                if (keepCached && (activity.cacheService != null))
                                {
                                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (cacheFile.exists()) available = true;
                                    }
                                }

                                if (available)
                                {
                                    activity.cacheService.setSaved(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // A queued entry goes to the download queue only when the device is
                        // online, the item is downloadable and its source is not live.
                        if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                        {
                            if (item.isDownloadable())
                            {
                                if (!item.source.isLive())
                                {
                                    activity.cacheService.queueDownload(item.url);
                                }
                            }
                        }
                        else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                (!playingCurrentPlaylist || !isCurrent))
                        {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The status of the current item mirrors the player: STREAMING or PLAYING
                    // while it plays, PAUSED while it is paused. A stopped player leaves the
                    // status as it is.
                    if (playingCurrentPlaylist && isCurrent)
                    {
                        if (audioService.isPlaying())
                        {
                            if (audioService.isStreaming())
                            {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        }
                        else if (audioService.isPaused())
                        {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }

            }
            else
            {
                // With no audio service reference, only the file-availability checks run, and play
                // states are left alone.
                int count = currentPlaylist.size();
                for (int index = 0; index < count && !isCancelled(); index += 1)
                {
                    AudioItem item = currentPlaylist.getItem(index);
                    if (item == null) continue;

                    String url = item.url;

                    if (activity.cacheService.isTracked(url))
                    {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.saved)
                        {
                            boolean available = false;
                            if (keepCached && (activity.cacheService != null))
                            {
                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                {
                                    File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    if (cacheFile.exists()) available = true;
                                }
                            }

                            if (!available)
                            {
                                activity.cacheService.setSaved(url, false);
                                changed = true;
                            }
                        }
                        else
                        {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean available = false;
                                if (keepCached && (activity.cacheService != null))
                                {
                                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (cacheFile.exists()) available = true;
                                    }
                                }

                                if (available)
                                {
                                    activity.cacheService.setSaved(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }

                    }
                }

            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (isCancelled()) return;
            // Every row is redrawn, and only when some entry changed.
            if (changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;
    private InfoLoader cacheConnectionHolder;

    /**
     * Keeps at most one sync running: the previous task is cancelled and a fresh one created,
     * because an AsyncTask instance can run only once. It is called when the cache service
     * connects and after every audio state broadcast.
     */
    private void syncCache()
    {
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Request to play the first track once the service and the playlist are both ready;
     * onServiceConnected or setupPlaylistView consumes it.
     */
    private boolean startPlaybackPending;
    /**
     * Set when the activity is kept across a configuration change, and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist comes from the manager's load and expand service instead of being
     * built in onCreate. It decides whether onStop saves and onRestart reloads, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh action.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds it; refresh-animation requests made before then are
     * parked in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means there is none.
     */
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;
    /**
     * Toolbar swatch background that onToolbarSwatchReady applies to the controls.
     */
    private int controlsBackgroundColor;
    /**
     * The single toast that showToast reuses.
     */
    private Toast toast = null;

    /**
     * This screen's list. It is replaced by the service's instance when both are the same
     * playlist, and by the manager's result after a load or expand.
     */
    private Playlist playlist;

    /**
     * Builds "title (artist, album, year)", leaving out missing parts. Example: "Song", artist
     * "Band", year "1999" gives "Song (Band, 1999)". Streams get their URL added. With no title
     * the URL alone is used. A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String title = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }
                    title += ")";
                }

                String source = item.url;
                result = title;
                if (item.showsUrl())
                {
                    if (result.length() > 0) result += " ";
                    result += source;
                }
            }
            else
            {
                String source = item.url;
                if (source != null)
                {
                    if (source.length() > 0)
                    {
                        result = item.url;
                    }
                }
            }
        }

        // Returns an empty string when the item has neither a title nor a URL; the share actions
        // then fall back to the app label.
        return (result.length() > 0 ? getString(R.string.listening_to, result) : "");
    }

    /**
     * Contents of the track-info dialog: showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog displays them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is parcelled on save so a recreated activity can
     * fetch again, and it is cleared when the result is shown or the progress dialog is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info loader; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Sets a ringtone, notification or alarm sound once permission to write external storage is
     * held. rtype is one of the SETTING_ codes and also serves as the permission request code, so
     * onRequestPermissionsResult can tell which sound type was asked for. Without the permission,
     * an explanation dialog comes first when the platform asks for a rationale; otherwise the
     * permission is requested directly.
     */
    private void requestStoragePermissionAndSet(int rtype, int index)
    {
        // Stored before any dialog appears, so that the click listener and the permission result
        // can read them later.
        pendingRequestCode = rtype;
        pendingItemIndex = index;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String title = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio53209.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            // Declining, or any other button, abandons the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(title, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, rtype);
            }
        }
        else
        {
            // With the permission already held, the sound is set at once. An rtype outside the
            // three SETTING_ codes does nothing, and the pending state is cleared either way.
            switch (rtype)
            {
                case SETTING_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SETTING_NOTIFICATION_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SETTING_ALARM_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Finishes a permission request started by requestStoragePermissionAndSet. The request code
     * names the sound type and pendingItemIndex names the row. A denial, or an empty grantResults
     * array as delivered when the request is interrupted, sets nothing. The pending state is
     * cleared after every result, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode)
        {
            case SETTING_RINGTONE:
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case SETTING_NOTIFICATION_SOUND:
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case SETTING_ALARM_SOUND:
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge goes into the max-age extra:
     * onCreate passes 0 when track info is involved and 24*60*60*1000 = 86,400,000 otherwise, and
     * onRestart passes the same product computed as longs.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("quavonix.country.radio.ws.Radio53209.PlaylistManager.action.LOAD", null, this,
                Radio53209_PlaylistManager.class);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53209_playlist.json");
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
   }

    /**
     * The playlist itself travels through the manager's static setCurrentPlaylist, which is set
     * before startService; the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("quavonix.country.radio.ws.Radio53209.PlaylistManager.action.SAVE", null, this,
                Radio53209_PlaylistManager.class);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53209_playlist.json");
        Radio53209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the audio service, keeping the playing track when both lists match
    private void updateServicePlaylist(Playlist localPlaylist)
    {
        // Nothing happens until both a bound service and a loaded list exist.
        if ((audioService == null) || (localPlaylist == null)) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // Compares against the playlist field. The manager receiver assigns the loaded list to
            // that field before calling here, so in that path both names refer to the new list.
            if (!servicePlaylist.isEqualTo(playlist))
            {
                // A service playing a different playlist keeps its own list.
                if (!servicePlaylist.isSamePlaylist(localPlaylist)) return;

                // The service's index is trusted only if it still points at the item being played.
                // Otherwise that item is looked up in the new list, first as an item and then by
                // URL. Example: index 2 no longer matches, and the item sits at 4 in the reloaded
                // list, so 4 is used.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if ((currentIndex == -1) || !(AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        currentIndex = localPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) currentIndex = localPlaylist.indexOfUri(currentItem.url);
                    }
                    else
                    {
                        currentIndex = -1;
                    }
                }
                // An index the new list cannot hold, such as -1 when the item is gone, leaves the
                // list's current index unchanged.
                if (localPlaylist.isValidIndex(currentIndex))
                {
                    localPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // The new list takes on the player's state, so later saves and checks report what is
            // actually happening.
            localPlaylist.playbackState = audioService.getState();
        }
        // Also reached when the service had no list at all.
        audioService.setPlaylist(localPlaylist);
        audioService.playerType = PLAYER_TYPE_STREAM;
    }

    /**
     * Applies the results of the playlist manager service. A loaded or expanded list replaces the
     * screen's list and is passed to the audio service, a missing file triggers an expand, and an
     * expand failure stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field changes: true when the service has no list or
                // holds the list this screen had.
                boolean playing = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Repeat is reset to OFF. Shuffle comes from getDefaultPlaybackMode, which still
                // sees the old list at this point and so carries its shuffle mode over.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getDefaultPlaybackMode();

                Playlist localPlaylist = Radio53209_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateServicePlaylist(playlist);

                    // The list is shown, and then written back through the manager.
                    setupPlaylistView();
                    savePlaylist();
                    // Handed over again when the service was idle or on this playlist, even if
                    // updateServicePlaylist returned early.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    updateProgressDisplay();

                    // Restarts the blinking of the paused time, as onServiceConnected does.
                    if ((audioService != null) &&
                            (isPlayingCurrentPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkHandler != null) blinkHandler.start();
                    }
                }

                return;
            }

            // No saved file exists, so the list is built from the resources instead.
            if ("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Works like PLAYLIST_LOADED except that nothing is saved here, because expandPlaylist
            // asked the manager to save after expanding. The refresh animation stops whether or
            // not a list arrived.
            if ("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getDefaultPlaybackMode();

                Playlist localPlaylist = Radio53209_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateServicePlaylist(playlist);

                    setupPlaylistView();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if ("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            if ("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a string that names no PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Load and save errors are ignored; only an expand error needs to stop the
                        // spinner.
                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        case ERROR_SAVING:
                            return;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A named preference file, shared by any code that opens the same name. It holds PLAYLIST_MODE
     * and REPEAT_MODE and is separate from getPreferences, which stores the scroll position and
     * player state.
     */
    private SharedPreferences getAppPreferences()
    {
        SharedPreferences prefs = getSharedPreferences("quavonix.country.radio.ws.AudioActivity", MODE_PRIVATE);
        return (prefs);
    }

    /**
     * True while the track-info dialog is on screen. OK or cancel clears it, and it survives
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Compared against an item URL by isNewTrackInfo and restored from the saved state.
     */
    volatile String lastBadHtml;
    /**
     * View inflated for the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Resolves the shuffle mode from the screen's playlist first, then from the service, then
     * falls back to SEQUENTIAL. result starts as null, so the outer check always passes.
     */
    private Playlist.ShuffleMode getDefaultPlaybackMode()
    {
        Playlist.ShuffleMode result = null;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row (0 when there is
     * none) so setupPlaylistView can scroll back to it, together with the playlist's playback
     * state and current track. commit writes synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null) return;

        int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (itemIndex == RecyclerView.NO_POSITION) itemIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putInt("listIndex", itemIndex);
        if (playlist != null)
        {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Returns false for null. Otherwise it returns true unless html equals lastBadHtml, so a null
     * lastBadHtml makes every URL count as new.
     */
    private boolean isNewTrackInfo(String html)
    {
        if (html == null) return false;
        return (!html.equals(lastBadHtml));
    }

    /**
     * Callback for the info loaders. It clears the in-flight task and item, then posts to the UI
     * handler to fill the dialog fields and show the track-info dialog in place of the progress
     * dialog. It does nothing if uiHandler is null.
     */
    protected void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler == null) return;

        uiHandler.post(new Runnable()
        {
            public void run()
            {
                removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);

                // Without stats only the title is shown, and the empty stats text hides that
                // section.
                if ((stats == null) || (stats == ListenerStats.empty()))
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    // With stats, the title gains two line breaks and the stream's song title, so
                    // "Radio One" with the song "Tune" becomes "Radio One", a blank line, then
                    // "Tune". The stats block has five lines: status, current and unique
                    // listeners, peak, maximum, and finally bitrate with no trailing separator.
                    String eol = System.getProperty("line.separator");
                    trackInfoTitle = item.title;
                    if (stats.getSongTitle().length() > 0)
                    {
                        trackInfoTitle += eol + eol + stats.getSongTitle();
                    }

                    String value = "";
                    // online is treated as a flag: any nonzero value selects the online string.
                    value += getString((stats.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                    value += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol;
                    value += getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol;
                    value += getString(R.string.metadata_max_listeners, stats.maxListeners) + eol;
                    value += getString(R.string.metadata_bitrate, stats.bitrate);
                    trackInfoShoutcast = value;
                }

                // Artist, album and year are always blank on this path, so onPrepareDialog hides
                // those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;
                // The dialog opens scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_AUDIO_TRACK_INFO);
                isNewTrackInfo(item.url);
            }
        });
    }

    /**
     * Sends the user to the system screen that grants write-settings access to this package. The
     * ringtone request is parked in the pending fields; onActivityResult picks it up under
     * REQUEST_WRITE_SETTINGS and continues with the storage-permission step.
     */
    private void requestWriteSettingsPermission(int rtype, int index)
    {
        pendingRequestCode = rtype;
        pendingItemIndex = index;

        String title = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:quavonix.country.radio.ws"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(title, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or a touch
     * outside the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Ignores null or empty messages. One Toast is created on first use and reused, with its text
     * replaced on each call.
     */
    private void showToast(String message)
    {
        if ((message == null) || (message.length() == 0)) return;

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * On return from the write-settings screen, if access is now granted and a request is pending,
     * the storage-permission step runs with the parked values; otherwise the request is dropped.
     * The superclass still receives every result.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent resultData)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * The runtime write-settings check exists from API 23 on; below that this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as capable; the result is false only when the phone type
     * is NONE. Ringtones are refused on devices that fail this check.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view as the busy indicator. Before the menu exists, the
     * request is parked in progressWhenReady and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator and drops any parked request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the seek bar and the elapsed time from the service once per second. It reschedules
     * itself only while the service is playing, so it stops on its own after a pause or stop. It
     * posts on the seek bar when there is one and on the time view otherwise, and onStop removes
     * it from both. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The visibility to apply on the next blink tick: true makes the time visible.
     */
    private boolean blinkState = false;
    /**
     * Each tick flips the elapsed-time text between visible and invisible. State handlers make it
     * visible again when they stop the timer.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Saves the scroll position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        // configChanging is cleared here; only onRetainCustomNonConfigurationInstance sets it
        // again.
        configChanging = false;
    }

    /**
     * Tears down what onStart set up. The pollers and the blink timer stop, an expandable list is
     * saved unless the manager is already saving or expanding, the sync task is cancelled, both
     * services are unbound and all three receivers are unregistered. Setting the receivers to null
     * lets onStart register fresh ones.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (blinkHandler != null)
        {
            blinkHandler.stop();
        }

        if (playlistExpandable && !Radio53209_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if onServiceConnected never arrived.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // cacheBound holds the return value of bindService from onStart, so a failed bind is never
        // unbound.
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again. A null trackTitleView also
        // makes updateProgressDisplay rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Reads the player-type setting, binds the audio service with a START intent that carries the
     * stream player type, binds the cache service, and registers the three local receivers. Each
     * step is guarded, so a repeated onStart neither binds nor registers twice. It ends with a
     * display refresh, which needs a service reference to show anything.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // streamMode is read from the preferences each time the screen starts.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Audio service broadcasts for AudioServiceReceiver; TRACK_CHANGED is received too,
            // but the receiver takes no action on it.
            IntentFilter broadcastFilter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Results from SetRingtoneService, both the success and the error action.
            IntentFilter broadcastFilter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Every outcome of the playlist manager: loaded, not loaded, saved, expanded, and
            // error.
            IntentFilter broadcastFilter = new IntentFilter("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        updateProgressDisplay();
    }

    /**
     * When the screen returns from being stopped and the list is expandable, ads resume and the
     * manager's status decides what happens: EXPANDED runs the expand again, SAVED reloads the
     * file with a one-day limit of 86,400,000 ms, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Radio53209_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Cancels a running info loader and drops the held references before the superclass destroys
     * the activity.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the track-info dialog state, any in-flight info request, the refresh flags and the
     * status text. onCreate reads these keys back, not onRestoreInstanceState, so the key strings
     * must match there exactly, "LastBad7Html" included.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (gettingTrackInfoItem != null)
        {
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog view only while it is shown; onCreate defaults
        // it to 0 when the key is missing.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // A refresh animation still parked for the menu survives recreation.
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Label resource id, resolved once in onCreate; the share actions use the app label when there
     * is no track description.
     */
    private int appLabelId = -1;

    /**
     * Title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio53209_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * The parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared helper, with the "material" key, whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Loads the content ad into contentAdLayout when the base class signals a delayed ad load;
     * onCreate loads one as well.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the screen: inflates the radio controls into the stub, wires play, pause and stop,
     * sets up the list, restores the saved dialog and flag state, takes the autoplay index from a
     * fresh launch intent, and then obtains the playlist. An expandable list is requested from the
     * manager and arrives by broadcast; any other list is built from resource arrays and shown at
     * once. When the manager is already busy, nothing new is requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio53209_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps its own root id.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not cached yet, and gets this activity as its
        // click listener.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        if (stopButton == null) {  stopButton = (ImageButton)findViewById(R.id.stop); }
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Declares that adapter changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
        {
            appLabelId = AppLabelHelper.getLabelId(this);
        }

        // True when a track-info fetch was running at save time; it forces a fresh load with max
        // age 0 below.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoredTrackInfo = (gettingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title text shown before recreation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreation does not restart the track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No start is pending at creation, so at connection time only an autoplay index from the
        // intent can start a track.
        startPlaybackPending = false;

        // While the manager is idle, this screen decides where the list comes from.
        if (!Radio53209_PlaylistManager.isLoadingOrExpanding(this))
        {
            int rid = R.array.Radio53209_track_types;
            int fid = R.array.Radio53209_track_files;

            playlistExpandable = Playlist.isExpandable(this, rid, fid);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age is 0 when track info is shown or was being fetched, and one day
                // otherwise: 24*60*60*1000 = 86,400,000.
                loadPlaylist((showingTrackInfo || restoredTrackInfo) ? 0 : 24*60*60*1000);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as the one expandPlaylist uses, so both paths describe one playlist.
                expander.id = "Radio53209/radio_playlist_328279_271569_53209";
                expander = expander.withResources(this, R.array.Radio53209_track_files,
                        R.array.Radio53209_track_titles, R.array.Radio53209_track_descriptions, R.array.Radio53209_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getDefaultPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                setupPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, its broadcast will deliver the list. On a fresh launch
            // only the flags are recomputed, and a running expand shows the refresh indicator.
            if (savedInstanceState == null)
            {
                int rid = R.array.Radio53209_track_types;
                int fid = R.array.Radio53209_track_files;

                playlistExpandable = Playlist.isExpandable(this, rid, fid);
                needRefreshAction = playlistExpandable;
            }

            if (Radio53209_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take its colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping its
     * playlist after that, scrolls to the row saved by savePlaybackState, and runs a deferred
     * start if the service is bound. It is called after onCreate builds a list and after every
     * load or expand from the manager.
     */
    private void setupPlaylistView()
    {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53209);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(itemIndex); }
        }

        if ((playlist != null) && (audioService != null))
        {
            // Autoplay starts only when the service is stopped, or paused on another playlist.
            // Example: a service already playing this list is left alone, while one paused on
            // another list switches to this one. The request is consumed either way.
            if (autoPlayTrackIndex >= 0)
            {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                startPlaybackPending = false;
            }
            else if (startPlaybackPending)
            {
                // A pending start of track 0 follows the same rule.
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
                {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * True when a service is bound and holds the same playlist as this screen; most UI updates
     * depend on this check.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Turns audio service broadcasts into UI updates. Every broadcast is dropped while the service
     * plays another playlist, so another screen's player does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) { return; }

            if ("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Playing: updateProgressDisplay restarts the time polling, the pause button
                    // shows, and the blinking stops with the time left visible.
                    case Playing:
                        updateProgressDisplay();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null)
                        {
                            if ((currentTimeView != null))
                            {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused: the play button shows and the elapsed time blinks.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) blinkHandler.start();
                        break;

                    // Stopped: the seek bar and time reset, play shows and blinking stops. The
                    // title is cleared unless it already shows the no-track text.
                    case Stopped:
                        // onStop may have dropped the seek bar, so it is looked up again.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkHandler != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing: shows the service's now-playing text and the pause button, and
                    // resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                // After any state change, the cache statuses are synced again and every row is
                // redrawn.
                syncCache();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek positions from the service move the bar and the time text; without a seek
                // bar only the text changes.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no-track string. While stopped, a real title
                // is blanked unless the current status is the no-track text. Example: stopped with
                // status "" and title "Song" shows ""; stopped with status no_track keeps "Song".
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("quavonix.country.radio.ws.broadcast.ERROR".equals(action))
            {
                // A service error replaces the title with its message; a null message changes
                // nothing.
                String errorMessage = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    /**
     * Extra key for the track index; onClick writes the same string literally.
     */
    protected final static String EXTRA_TRACK_INDEX = "quavonix.country.radio.ws.extra.TRACK_INDEX";

    /**
     * Starts playback of one row. It marks the row current in this list, gives the list to the
     * service with the stream player type and autoplay off, and sends the play action with the
     * index. The adapter only has to return an item for that index; without a service, only the
     * current index moves. A null trackTitleView makes the next updateProgressDisplay rewrite the
     * title, and an unbound service is bound again with the play intent.
     */
    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateProgressDisplay();
                }
            }
        }
    }

    /**
     * Refreshes the controls from the service, and only while it holds this playlist. With no
     * track the time shows 0:00; otherwise it sets the title (if the view was dropped), the
     * position, and a restarted one-second poll. removeCallbacks before postDelayed keeps a single
     * poller queued on the time view.
     */
    private void updateProgressDisplay()
    {
        if ((audioService != null) && isPlayingCurrentPlaylist())
        {
            if (!audioService.hasTrack())
            {
                setCurrentTime("0:00");
            }
            else
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTime(currentTime);
                }
                else
                {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Handles the transport and mode controls. Prev and next go to the service while it plays this
     * list; otherwise they only move this list's current index and redraw the rows, with an error
     * toast when there is no list.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Plays from this list's current index, or from 0 when there is no list.
                intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL,
            // each with a toast.
            if (getDefaultPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to this list and to the service's list, which may be the same
     * object, stores its name under PLAYLIST_MODE in the app preferences, and shows the
     * description as a toast when one is given. Menu items pass null, so they show no toast.
     */
    private void setPlaybackMode(Playlist.ShuffleMode newMode, String description)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
        }

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((description != null) && (description.length() > 0))
        {
            showToast(description);
        }
    }

    /**
     * Sends the repeat mode to the service through its setter and into this list's field, stores
     * it under REPEAT_MODE, and shows a toast the same way setPlaybackMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String description)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((description != null) && (description.length() > 0))
        {
            showToast(description);
        }
    }

    /**
     * Receiver for SetRingtoneService results, registered in onStart.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Flags that gate the context-menu entries and the share option; with these starting values,
     * the ringtone, notification and alarm entries are not offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the options menu shows share as an action.
     */
    private boolean shareVisible = true;

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the row
     * is valid, that the source is not live, and that telephony exists when the type is ringtone;
     * each failure shows a toast and stops. SetRingtoneService then receives the item, the
     * playlist folder and the ringtone type, and reports back by broadcast.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals (state) == false)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Names the sound type for error toasts. It throws IllegalArgumentException for any other
     * type, which the callers in this class do not pass.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return (getString(R.string.ringtone));

            case RingtoneManager.TYPE_NOTIFICATION:
                return (getString(R.string.notification_sound));

            case RingtoneManager.TYPE_ALARM:
                return (getString(R.string.alarm_sound));
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Evaluates to "radio_event": "Radio" lowercased, followed by "_event".
     */
    private static String getAnalyticsEvent()
    {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Builds the context menu for a row. The row index becomes each entry's item id and the group
     * id names the action, so onContextItemSelected can act without extra state. An invalid index
     * produces no entries, and a null item gets a generic header with no track-info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist == null) { return; }
        if (playlist.isValidIndex(itemIndex))
        {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable())
            {
                menu.add(SETTING_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(SETTING_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(SETTING_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context-menu group ids, all handled in onContextItemSelected. The three SETTING_ values also
     * serve as permission request codes.
     */
    private static final int TRACK_INFO = 6;
    private static final int SETTING_RINGTONE = 1;
    private static final int SETTING_NOTIFICATION_SOUND = 2;
    private static final int SETTING_ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int DOWNLOAD_PLAY = 11;
    private static final int DOWNLOAD_ONLY = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_MARK_PLAYED = 14;
    private static final int PLAY_MARK_UNPLAYED = 15;
    private static final int PAUSE_MARK_PLAYED = 16;
    private static final int STOP_MARK_PLAYED = 17;
    private static final int MARK_UNPLAYED = 18;
    private static final int REMOVE_CACHE = 19;

    /**
     * Dispatches on the group id and uses the item id as the row index. A known group whose action
     * cannot proceed still breaks out to return true, so the selection counts as handled; unknown
     * groups, and item id -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) { return super.onContextItemSelected(item); }

        switch (item.getGroupId())
        {
            case SETTING_RINGTONE:
                // Ringtone types first need write-settings access where the platform checks it,
                // then storage permission; both paths may finish later, after dialogs.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(SETTING_RINGTONE, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SETTING_RINGTONE, itemIndex);
                    }
                    return true;
                }
                break;

            case SETTING_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(SETTING_NOTIFICATION_SOUND, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SETTING_NOTIFICATION_SOUND, itemIndex);
                    }
                    return true;
                }
                break;

            case SETTING_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(SETTING_ALARM_SOUND, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SETTING_ALARM_SOUND, itemIndex);
                    }
                    return true;
                }
                break;

            case SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    String text = "";
                    String appName = "";
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            // Shares the row's description, or "listening to" with the app label
                            // when the row has neither a title nor a URL.
                            text = describeTrack(audioItem);
                            if (text.length() == 0)
                            {
                                appName = AppLabelHelper.getLabel(this, appLabelId);
                                text = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case DOWNLOAD_ONLY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        // Only downloadable items with a non-live source are queued, either
                        // through the bound cache service or, when it is unbound, through a
                        // DOWNLOAD intent with autoplay off.
                        if (audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
                                intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;

            case DOWNLOAD_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            // Download, then play: the cache service gets a PendingIntent that
                            // asks AudioService to play this row of this playlist, identified by
                            // its id. It also carries a pending intent that loads the saved
                            // playlist file. NotificationIds.next supplies separate request codes,
                            // so the two PendingIntents do not collapse into one.
                            int downloadRequestCode = NotificationIds.next();
                            Playlist listToPlay = playlist;
                            String title = audioItem.title;

                            Intent resultIntent = new Intent(Radio53209.this, AudioService.class);
                            resultIntent.setAction("quavonix.country.radio.ws.audio.action.PLAY");
                            resultIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", itemIndex);
                            resultIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                            if (listToPlay != null)
                            {
                                resultIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", listToPlay.id);
                            }
                            resultIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio53209_PlaylistManager.getActionPrefix());

                            if ((title != null) && (!title.isEmpty()))
                            {
                                resultIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio53209_PlaylistManager.createLoadIntent(this, "Radio53209_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this,
                                    NotificationIds.next(), loadIntent, 0);
                            resultIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT", loadPending);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    downloadRequestCode, resultIntent, 0);

                            // Without a PendingIntent nothing is downloaded, and a toast reports
                            // that the audio service could not be started.
                            if (pendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.url, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
                                    intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; otherwise the selection is simply
                // consumed.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            case REMOVE_CACHE:
                // Deletes the row's cached file through the service or, when it is unbound,
                // through a DELETE intent.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Both play groups start the row through playTrack.
            case PLAY_MARK_PLAYED:
                playTrack(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            case PLAY_MARK_UNPLAYED:
                playTrack(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            case PAUSE_MARK_PLAYED:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex))
                    {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        Intent action = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(action);
                        return true;
                    }
                }
                break;

            case STOP_MARK_PLAYED:
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex))
                    {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        Intent action = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(action);
                        return true;
                    }
                }
                break;

            case MARK_UNPLAYED:
                {
                    // For the current track it rewinds and resets the stored progress; for another
                    // row it only resets the stored progress, and only when the cache service is
                    // bound. The rows are redrawn when something changed.
                    boolean changed = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex))
                        {
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;


            case TRACK_INFO:
                // Opens the progress dialog for any item that exists; onPrepareDialog then starts
                // the loader that suits the item's source. Returns true even without a playlist.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (!audioItem.source.isLive())
                        {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                        }
                        else
                        {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Colors the transport buttons, title and time text. -1 means use the toolbar theme's primary
     * color; any other value is used as given. tintColor becomes the theme's secondary color
     * derived from the text color. With -1 and no toolbar theme, textColor keeps its previous
     * value.
     */
    private void applyThemeColor(int defaultColor)
    {
        if (defaultColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarTheme));
                defaultColor = primaryColor;
                textColor = primaryColor;
            }
        }
        else
        {
            textColor = defaultColor;
        }

        tintColor = textColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme), textColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null)
        {
            txt.setTextColor(textColor);
        }

        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null)
        {
            txt.setTextColor(textColor);
        }

        img = (ImageView)findViewById(R.id.stop);
        if (img != null)
        {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background of -1 leaves the controls' background alone; the foreground, -1 included, goes
     * to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * onStart replaces it with the stored player type.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Inflates the options menu. Share becomes an always-shown action with its icon when visible
     * and is removed otherwise. Refresh stays only when needRefreshAction is set, and a parked
     * refresh animation starts now that its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items. The shuffle items leave result false, so the superclass also sees
     * them; the repeat items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.share:
                String trackTitle = "";
                // The share text prefers the service's now-playing text wrapped in listening_to,
                // with the no-track placeholder treated as empty, and appends the URL when the
                // current item shows it. Without a track it uses the description of the current
                // row, and with nothing at all the app label. Example: a "no track" title with an
                // item that shows its URL gives the bare URL.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle == null) || (trackTitle.length() <= 0) || (trackTitle.equals(getString(R.string.no_track))))
                    {
                        trackTitle = "";
                    }
                    else
                    {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.showsUrl())
                    {
                        if (trackTitle.length() > 0) { trackTitle += " "; }
                        trackTitle += item2.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }

                String appName = "";
                if (trackTitle.length() == 0)
                {
                    appName = AppLabelHelper.getLabel(this, appLabelId);
                    trackTitle = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);

                result = true;
                break;

            case R.id.goto_current_track:
                // goto_current_track only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent action = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(action);
                }
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // Refresh saves the scroll position first, then expands the playlist again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
        }

        if (!result)
        {
            return (super.onOptionsItemSelected(item));
        }

        return result;
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A bare playlist with this
     * screen's id and modes is published through setCurrentPlaylist first, and the resource ids
     * travel in the intent. SAVE_AFTER_EXPANDING asks the manager to save the result, so the
     * PLAYLIST_EXPANDED handler does not save again. It starts the refresh indicator, which the
     * expanded or error broadcast stops.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("quavonix.country.radio.ws.Radio53209.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio53209_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio53209/radio_playlist_328279_271569_53209";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio53209_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53209_track_files);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53209_track_titles);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53209_track_descriptions);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53209_track_types);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53209_playlist.json");
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the two track-info dialogs. Cancelling the progress dialog stops the loader. The
     * info dialog's view is kept in trackInfoView for onPrepareDialog, and its OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_AUDIO_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Acts only while a loader runs; once the result has arrived,
                            // showTrackInfo has already removed this dialog.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return progressDialog;
                }

            case DIALOG_AUDIO_TRACK_INFO:
                {
                    LayoutInflater factory = LayoutInflater.from(this);
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                    dialog = builder.create();
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    /**
     * Runs each time a managed dialog is shown. The info dialog has its fields filled and empty
     * sections hidden; the progress dialog starts the loader for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_AUDIO_TRACK_INFO:
                {
                    // Skipped when the dialog is not flagged as showing, or before its view
                    // exists.
                    if (!showingTrackInfo || (trackInfoView == null)) break;

                    TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txt != null)
                    {
                        // A missing title shows the no-title string instead.
                        txt.setText (((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are hidden together when its value
                    // is empty, and shown together otherwise.
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (txt != null) txt.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (txt != null)
                        {
                            txt.setText(trackInfoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (txt != null) txt.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (txt != null)
                        {
                            txt.setText(trackInfoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (txt != null) txt.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (txt != null)
                        {
                            txt.setText(trackInfoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (txt != null) txt.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (txt != null)
                        {
                            txt.setText(trackInfoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (txt != null) txt.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (txt != null)
                        {
                            txt.setText(trackInfoDescription);
                            txt.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                    return;
                }

            case DIALOG_AUDIO_GETTING_TRACK_INFO:
                {
                    final AudioItem item = gettingTrackInfoItem;
                    // When there is no item to fetch, for example a dialog restored after its
                    // result already arrived, the dialog is removed in a posted runnable that runs
                    // after this prepare call returns.
                    if (item == null)
                    {
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        break;
                    }

                    // For a live source, a URL equal to lastBadHtml is shown at once with empty
                    // stats; otherwise a Downloader fetches the stream URL and reports to
                    // AudioInfoListener.
                    if (item.source.isLive())
                    {
                        if (!isNewTrackInfo(item.url))
                        {
                            showTrackInfo(item, ListenerStats.empty());
                            break;
                        }

                        gettingTrackInfoItem = item;
                        AudioInfoListener listener = new AudioInfoListener(this, item);
                        trackInfoTask = new Downloader(listener);
                        ((Downloader)trackInfoTask).execute(item.url);
                        break;
                    }

                    gettingTrackInfoItem = item;
                    AudioAssetInfoListener listener = new AudioAssetInfoListener(this, item);
                    // An asset opens under the playlist folder when one is set: folder "audio"
                    // with URL "track.mp3" opens "audio/track.mp3". If opening fails, the info is
                    // shown at once with empty stats.
                    if (item.isAsset())
                    {
                        trackInfoTask = new AssetInfoTask(listener);
                        try
                        {
                            String assetName = item.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if ((assetFolder != null) && (!"".equals(assetFolder)))
                            {
                                assetName = assetFolder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            ((AssetInfoTask)trackInfoTask).execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other items are read remotely by URL.
                        trackInfoTask = new RemoteInfoLoader(listener);
                        ((RemoteInfoLoader)trackInfoTask).execute(item.url);
                    }
                    break;
                }
        }
    }

    /**
     * Negative indexes are ignored; any other row starts through playTrack.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Handler on the thread that creates the activity, the main thread; loader callbacks use it to
     * post dialog changes.
     */
    private final Handler uiHandler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Current text and tint colors, recomputed by applyThemeColor.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * The time view is looked up on first use and cached.
     */
    private void setCurrentTime(String displayText)
    {
        if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
        if (currentTimeView != null) { currentTimeView.setText(displayText); }
    }

    /**
     * The last title text that was set. It is saved on recreation and compared with the no-track
     * string in the audio receiver.
     */
    private String statusText;

    /**
     * Records the text even when the title view is missing.
     */
    private void setTrackTitle(String displayText)
    {
        statusText = displayText;
        if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
        if (trackTitleView != null) { trackTitleView.setText(displayText); }
    }

    /**
     * onReceive matches the set and error actions but takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Views found on first use; onStop clears trackTitleView and seekBar.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Shows pause while playing and play otherwise, but counts as playing only when the service
     * holds this playlist. Example: a service playing another list makes isPlaying false, so play
     * is visible and pause is gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) if (isPlaying) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) if (isPlaying) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
    }
}
