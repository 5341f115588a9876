/*
 * Runs a radio screen that lists a playlist of tracks, drives playback through a bound
 * AudioService and follows download state through a bound AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or asks Radio53202_PlaylistManager to load it
 * from a JSON file, and a failed load turns into an expand request. The manager answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist for both the list adapter and
 * the service. onStart binds both services and registers the receivers, and onStop undoes each of
 * those steps, so the two must stay paired. Playback broadcasts drive the buttons, title and
 * elapsed time, while CacheSyncTask reconciles each row's cache state off the main thread, and
 * context menu entries open a track info dialog, set sounds after a permission flow, share text or
 * manage downloads.
 */
package quavonix.country.radio.ws;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as its own click listener for the transport buttons and as the row click and context menu
 * listener that AudioListAdapter calls back into, so all user actions funnel through onClick,
 * onItemClick, onCreateContextMenu and onContextItemSelected.
 */
public class Radio53202 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Sound kinds sent to SetRingtoneService in the RINGTONE_TYPE extra; getRingtoneTypeName
     * accepts only these three values and throws for any other.
     */
    public static final int RINGTONE_TYPE_RINGTONE      = 1;
    public static final int RINGTONE_TYPE_NOTIFICATION  = 2;
    public static final int RINGTONE_TYPE_ALARM         = 4;
    /**
     * Group ids of context menu entries; the three sound groups are also used as permission
     * request codes, so onRequestPermissionsResult can map a grant result straight back to the
     * sound kind that asked for it.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE       = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION  = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM          = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE              = 4;
    private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO    = 6;
    private static final int CONTEXT_MENU_GROUP_START_DOWNLOAD     = 11;
    private static final int CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD     = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD    = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY               = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_2             = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE              = 16;
    private static final int CONTEXT_MENU_GROUP_STOP               = 17;
    private static final int CONTEXT_MENU_GROUP_REPLAY             = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHE_FILE  = 19;
    /**
     * Ids handed to showDialog and dispatched in onCreateDialog and onPrepareDialog; the progress
     * dialog starts the info fetch and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so an open info dialog or
     * a pending info request survives recreation.
     */
    private static final String PENDING_TRACK_INFO_REQUEST = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Request code for the system write settings screen; onActivityResult only continues the sound
     * flow for this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * File the playlist manager saves to and loads from; the same name goes into save, load,
     * expand and the download play intent, so changing it in one place would split the stored
     * playlist.
     */
    private static final String MENU_PLAYLIST_FILENAME = "Radio53202_playlist.json";
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean ready = true;
    int appLabelId = -1;
    private int toolbarColor;
    /**
     * Initial text colors; applyColorTheme overwrites textColor unless it is given white and the
     * toolbar theme attribute resolves to 0, in which case this value stays.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * Set only by playbackConnection; serviceBindRequested stops onStart and playTrack from
     * binding twice while a bind is still in flight, and onStop clears both flags after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, then syncs the UI and reconciles
        // playlists: an empty service gets this activity's playlist, while a service already
        // holding the same playlist keeps its instance and the activity adopts it. A pending
        // autoplay request is served last, once the service holds the right playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The reference can yield null, which is why every later use checks audioService
            // first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            syncPlaybackUi();
            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist means nothing else is loaded, so handing over
                // this playlist cannot disturb other playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack comes from the launching intent and wins over autoPlayPending;
                // both are cleared here so a later reconnect does not restart playback. When
                // playlist is still null at connect time, refreshPlaylistAdapter handles the
                // request once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Names the cache files to use before syncCache runs, so the reconciliation reads this
        // screen's cache entries; the cache service is non-null by the time syncCache starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.preload("Radio53202_cache.dat");
            syncCache();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropped with the connection since any load it describes depended on the cache
            // service.
            cacheBound = false;
            pendingLoad = null;
        }
    };
    /**
     * Gate both which context menu entries are added and whether their handlers act; as
     * initialized only sharing is on, so the ringtone, notification and alarm paths are not
     * reached from the menu.
     */
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; it decides
     * between the file load path and the direct build in onCreate, and enables saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configurationChanging;
    /**
     * Held only when needRefreshAction keeps the refresh entry in the options menu; expanding its
     * action view shows progress while an expand runs.
     */
    private MenuItem refreshMenuItem;
    /**
     * Contents of the track info dialog, filled by showTrackInfo or the metadata callback and read
     * by onPrepareDialog; all are saved in the bundle so a recreated dialog shows the same text
     * and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose info the progress dialog should fetch; set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) and cleared once a result, failure or cancel arrives.
     */
    AudioItem pendingTrack;
    /**
     * Remembers that refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Loader that is fetching track info; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * One lazily created toast reused by showToast, so each message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * Url of the last live stream whose stats request reported a failure code; hasNewTrackInfo
     * compares against it so that stream is not asked again, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; it may be replaced by the service's instance on connect or by a
     * loaded or expanded playlist from the manager.
     */
    private Playlist playlist;
    private InfoLoader pendingLoad;
    /**
     * Preference keys in getPlaylistPrefs holding the enum names of the last shuffle and repeat
     * choice.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private LocalBroadcastManager broadcastManager;
    /**
     * Sound request kind and row index kept while a permission dialog or settings screen is open;
     * -1 means nothing is pending, and every completion, refusal or cancel path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * While paused, each tick toggles the elapsed time text between visible and invisible;
     * startBlinking and stopBlinking control it, and stopBlinking forces the text visible again.
     */
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * At most one reconciliation runs; syncCache cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Hands the playlist to the manager through its static setCurrentPlaylist rather than the
     * intent, so it must be set before startService; the manager reports back with a
     * PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("quavonix.country.radio.ws.Radio53202.PlaylistManager.action.SAVE", null, this,
                Radio53202_PlaylistManager.class);
        saveIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", MENU_PLAYLIST_FILENAME);
        Radio53202_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the playlist file, passing the allowed age in milliseconds;
     * onCreate passes 0 when restoring a dialog or pending request and 86,400,000 (24 hours)
     * otherwise. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
     * expand.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("quavonix.country.radio.ws.Radio53202.PlaylistManager.action.LOAD", null, this,
                Radio53202_PlaylistManager.class);
        loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", MENU_PLAYLIST_FILENAME);
        loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Shared preferences file for shuffle and repeat choices, separate from the activity-private
     * getPreferences file that holds list position and playback state.
     */
    private SharedPreferences getPlaylistPrefs() {
        return getSharedPreferences("quavonix.country.radio.ws.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the activity playlist's shuffle mode, then the service's, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    
    /**
     * True only when the service reference exists and holds the same playlist as this screen per
     * isSamePlaylist; it gates UI updates, broadcasts and whether prev and next go to the service.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index with a
     * synchronous commit; refreshPlaylistAdapter later scrolls back to listIndex. Called from
     * onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs for an empty or not yet laid out list, so 0 is stored instead of
            // -1.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll row, then serves any pending autoplay. Autoplay starts only when the service is
     * stopped, or paused on a different playlist, so a track already playing or paused here is not
     * interrupted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context and as both the row click and context menu
            // listener.
            recyclerView.setAdapter(new AudioListAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio53202));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: autoPlayTrack 2 while the service is paused on this same playlist
                    // skips playTrack, yet autoPlayTrack is still reset to -1 so the request is
                    // not retried.
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && differentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && differentPlaylist)) {
                        playTrack(0);
                    }
                }
                // Cleared whenever the service is present, whether or not playback started.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Row to start playing after the playlist and service are ready, read from the AutoPlayTrack
     * extra only on a fresh start; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds an empty playlist shell with this screen's id, shuffle mode, repeat OFF and owner
     * class, publishes it through setCurrentPlaylist, and sends the resource ids of the four track
     * arrays so the manager can expand them. The manager also saves after expanding, and the
     * result comes back as PLAYLIST_EXPANDED.
     */
    private void startExpandTask() {
        Intent expandIntent = new Intent(
            "quavonix.country.radio.ws.Radio53202.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio53202_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio53202/radio_playlist_328279_271569_53202";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio53202_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio53202_track_files);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio53202_track_titles);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio53202_track_descriptions);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio53202_track_types);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", MENU_PLAYLIST_FILENAME);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows refresh progress now, or marks it for onCreateOptionsMenu when the menu does not
        // exist yet.
        updateRefreshAction();
    }

    /**
     * From API 23 writing system settings needs the user's grant through the settings screen;
     * earlier versions allow it without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // True when there is no telephony manager or the device has a phone radio
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows progress; when the menu is not built yet the
     * wish is kept in progressWhenReady instead.
     */
    private void updateRefreshAction() {
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        }
        progressWhenReady = needProgress;
    }

    /**
     * Also clears progressWhenReady so a menu built later does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Records the request first because the dialog and the system permission prompt finish later
     * and read the fields. When the permission is missing, the rationale dialog or a direct
     * request follows, using the menu group as request code; when it is granted, the sound is set
     * immediately and the pending fields are reset.
     */
    private void requestStoragePermission(final int requestType, final int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String new_array[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                    // Reads the field, which holds requestType unless another
                                    // request replaced it while the dialog was open.
                                    ActivityCompat.requestPermissions(Radio53202.this, new_array, pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionIndex = -1;
                        }
                    });
            } else {
                String new_array[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, new_array, requestType);
            }
            // Returns with the pending fields still set, as onRequestPermissionsResult needs the
            // row index.
            return;
        } else {
            // The permission has already been granted. Perform the action.
            switch (requestType) {
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    setAsSound(position, RINGTONE_TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    setAsSound(position, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM:
                    setAsSound(position, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * The same listener serves both buttons and switches on which button was pressed; the cancel
     * listener covers back presses and outside touches that fire neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the pending request, then posts to the main-thread handler, so callbacks from loaders
     * can call it; the posted step closes the progress dialog, fills the info fields and opens the
     * info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingTrack = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Lines of the info text are separated by the platform line separator.
                String bullet = System.getProperty("line.separator");
                // The empty stats object is matched by reference; either case means no stats, so
                // only the item title is used and the stats section is hidden.
                if ((stats == null) || (stats == ListenerStats.empty())) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    if (stats.getSongTitle().length() > 0) {
                        // Example: item title "Morning Mix" and song title "Tune" give "Morning
                        // Mix", two line breaks, then "Tune".
                        trackInfoTitle = item.title + bullet + bullet + stats.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    String serverStatus = getString(
                        (stats.online != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline
                    );
                    // One line each for online or offline status, current and unique listeners,
                    // peak, maximum and bitrate, in that order.
                    trackInfoShoutcast =
                        serverStatus + bullet +
                        getString(
                            R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                            bullet +
                            getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                            bullet +
                            getString(R.string.metadata_max_listeners, stats.maxListeners) +
                            bullet +
                            getString(R.string.metadata_bitrate, stats.bitrate);
                }
                // Live items carry no artist, album or year here, so clearing them hides those
                // sections instead of showing a previous track's values.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                hasNewTrackInfo(item.url);
            }
        });
    }

    /**
     * Builds "listening to" text, e.g. title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)". Without a title the uri alone is used. For now-playing items the uri is appended
     * after a space. A null item, or one with nothing to show, gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() <= 0)) {
                if ((item.url != null) && (item.url.length() > 0)) {
                    nowPlayingText = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Parts are joined with ", " in artist, album, year order; for example album
                // "Blue" and year "2001" without an artist give "Song (Blue, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if (item.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
        }
        // Empty text stays "" rather than being formatted, so callers can detect it and fall back
        // to the app label.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Shows pause only when the service is playing and holds this screen's playlist; in every
     * other case play is shown. Buttons are looked up on first use.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playPause = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null or for the url recorded in lastBadHtml, which sends onPrepareDialog straight
     * to an info dialog without stats.
     */
    private boolean hasNewTrackInfo(String info) {
        return ((info != null) && (!info.equals(lastBadHtml)));
    }

    /**
     * Requires a bound cache service and a non-empty name; the name is resolved through
     * getFilePath and checked on disk, and it is called from CacheSyncTask off the main thread.
     */
    private boolean isCacheFilePresent(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Shows an explanation; the positive button opens the system write settings screen for this
     * package, and onActivityResult resumes with the storage permission step.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionIndex = position;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:quavonix.country.radio.ws"));
                            startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
            });
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if ((text == null) || (text.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Carries playback position over to a freshly loaded playlist. Callers assign playlist to the
     * loaded one first, so the isEqualTo check compares the service playlist with the loaded one;
     * when they differ and are not the same playlist either, the method returns and leaves the
     * service's other playlist alone.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // When the service's index is -1 or points at another item than the one
                    // playing, the loaded playlist is searched for the playing item, first by item
                    // and then by url, so a reordered list still marks the right row.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if ((serviceIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            serviceIndex = loadedPlaylist.indexOf(currentTrack);
                            if (serviceIndex == -1) {
                                serviceIndex = loadedPlaylist.indexOfUri(currentTrack.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the loaded playlist's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(serviceIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist or the playlists match; player type 3 is
            // what every path in this screen sets.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not live,
     * and for ringtones a phone radio; each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the sound kind.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Callers pass only the three RINGTONE_TYPE constants; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Sets the mode on both the activity's and the service's playlist objects, which may be the
     * same instance, then stores the enum name. Menu paths pass a null message to stay silent; the
     * shuffle button passes a toast text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode while the activity playlist's field is set
     * directly; the enum name is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void startBlinking() {
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Forcing VISIBLE after stopping prevents the time text from staying hidden if the timer
     * stopped in its invisible phase.
     */
    private void stopBlinking() {
        if ((progressTicker != null) && (currentTimeView != null)) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionIndex != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Also keeps the text in statusText, which is saved across recreation and compared with the
     * no_track string by the playback receiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * White means "take the toolbar theme's primary color" when the toolbar_theme attribute
     * resolves; any other value is used as given. The secondary color comes from the same theme,
     * and the result tints the play, pause and stop icons and both text views.
     */
    private void applyColorTheme(int toolbarTextColor) {
        if (toolbarTextColor == Color.WHITE) {
            int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, styleId));
                textColor = toolbarTextColor;
            }
        } else {
            textColor = toolbarTextColor;
        }
        secondaryColor = textColor;
        int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, styleId), textColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Marks the row current, then, when the adapter has an item there and a service exists,
     * installs the playlist and starts the service's play action with the row index. Binding
     * follows only when no binding exists yet; otherwise the UI is synced at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is set in onCreate, so this assumes the activity was created before any
        // play request.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached view makes syncPlaybackUi refresh the title, since it only
            // writes the title when this field is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Acts only when the service holds this playlist. The title is written only when
     * trackTitleView is null, which is after playTrack or onStop; a position of -1 shows "0:00".
     * While playing, any earlier progress callback is removed before posting one, so only one
     * update chain runs.
     */
    private void syncPlaybackUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String durationText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(durationText);
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53202_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static helper for the
        // "material" style.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A toolbarColor of -1 leaves the music controls background unchanged; text colors are applied
     * in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(toolbarTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio53202_activity_title);
        // The controls stub is inflated with the radio layout; NO_ID lets the inflated root keep
        // the id from its own layout, and a null result hides the stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedStub = musicControls.inflate();
            if (inflatedStub == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Fixed size lets the list skip relayout when only row contents change, which suits the
        // frequent notifyDataSetChanged calls.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppLabelHelper.getLabelId(this);
        }
        boolean startPlaybackRequested = false;
        // A showing info dialog or a pending info request counts as a request to restore, which
        // later forces a fresh file load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            startPlaybackRequested = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_INFO_REQUEST);
            if (pendingTrack != null) {
                startPlaybackRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEEDS_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }
        Intent activityIntent = getIntent();
        // Autoplay is read only on a fresh start, so rotating the screen does not restart the
        // track.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Left false here; autoplay from the intent goes through autoPlayTrack.
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from file and a fixed one is
        // built from resources right away. When the manager is already loading or expanding, its
        // broadcast will deliver the playlist, so only the flags are restored and expand progress
        // shown.
        if (!Radio53202_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio53202_track_types, R.array.Radio53202_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 60 * 60 * 24 * 1000 = 86,400,000 ms, a day; 0 is passed when restoring dialog or
                // request state.
                long maxAge = (showingTrackInfo || startPlaybackRequested) ? 0 : 60 * 60 * 24 * 1000;  // 24 hours
                loadPlaylistFromFile(maxAge);
            } else {
                // Built synchronously, so the adapter can be filled now; autoplay is deferred to
                // onServiceConnected when the service is not connected yet.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio53202/radio_playlist_328279_271569_53202";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                    R.array.Radio53202_track_files,
                    R.array.Radio53202_track_titles,
                    R.array.Radio53202_track_descriptions,
                    R.array.Radio53202_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                boolean canExpand = Playlist.isExpandable(
                    this, R.array.Radio53202_track_types, R.array.Radio53202_track_files);
                playlistExpandable = canExpand;
                needRefreshAction = canExpand;
            }
            if (Radio53202_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // White asks applyColorTheme for the theme's primary color until onToolbarSwatchReady
        // supplies real colors.
        applyColorTheme(Color.WHITE);
    }

    /**
     * Transport actions go to the service as start intents. Prev and next are sent to the service
     * only when it holds this playlist; otherwise they move the local cursor and redraw the list,
     * or show an error without a playlist. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
                playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions such as NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemNumber) {
        if ((playlist != null) && (playlist.isValidIndex(itemNumber))) {
            AudioItem item = playlist.getItem(itemNumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, itemNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, itemNumber, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, itemNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, itemNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, itemNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 and unknown groups are passed to super. Every handled group re-reads the
     * row from the playlist by item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_2: {
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case CONTEXT_MENU_GROUP_PAUSE: {
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_STOP: {
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // For the playing row the service seeks to 0 and the cached progress is reset; for
            // other rows only the cached progress is reset, and only with a bound cache service.
            // The list is redrawn when something changed.
            case CONTEXT_MENU_GROUP_REPLAY: {
                boolean updatePlaylist = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String sourceUri = playlist.getUrl(itemId);
                            cacheService.setProgress(sourceUri, 0);
                        }
                        updatePlaylist = true;
                    } else if (cacheService != null) {
                        String sourceUri = playlist.getUrl(itemId);
                        cacheService.setProgress(sourceUri, 0);
                        updatePlaylist = true;
                    }
                    if (updatePlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Storing the item and showing the progress dialog hands the work to onPrepareDialog,
            // which starts the loader.
            case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLive();
                        pendingTrack = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Sound entries check their allow flag, then ask for the write settings grant where
            // needed, then the storage permission, and only then call setAsSound.
            case CONTEXT_MENU_GROUP_SET_RINGTONE: {
                if (!ringtoneAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(CONTEXT_MENU_GROUP_SET_RINGTONE, itemId);
                } else {
                    requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, itemId);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION: {
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION, itemId);
                } else {
                    requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION, itemId);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_SET_ALARM: {
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(CONTEXT_MENU_GROUP_SET_ALARM, itemId);
                } else {
                    requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_ALARM, itemId);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_SHARE: {
                if (!shareAllowed) {
                    break;
                }
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        String shareText = buildNowPlayingText(item);
                        // An empty share text, as buildNowPlayingText returns for an item with no
                        // title and no url, is replaced by the app label.
                        if (shareText.length() == 0) {
                            String siteName = AppLabelHelper.getLabel(this, appLabelId);
                            shareText = getString(R.string.listening_to, siteName);
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if ((item.isDownloadable()) && (!item.source.isLive())) {
                            // With a bound cache service the download is queued directly;
                            // otherwise a DOWNLOAD intent starts the cache service without
                            // autoplay.
                            if (cacheService != null) {
                                cacheService.queueDownload(item.url);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            }
            // Builds a play intent for this row, wrapped as a PendingIntent, that the cache
            // service fires after the download finishes; it carries the playlist id, the manager
            // prefix, the title and a nested PendingIntent that reloads the playlist file.
            case CONTEXT_MENU_GROUP_START_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if ((item.isDownloadable()) && (!item.source.isLive())) {
                            // Each PendingIntent gets its own request code from
                            // NotificationIds.next(), since PendingIntents that differ only in
                            // extras would otherwise be treated as the same one.
                            int requestCode = NotificationIds.next();
                            Playlist servicePlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("quavonix.country.radio.ws.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                            if (servicePlaylist != null) {
                                playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", servicePlaylist.id);
                            }
                            playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio53202_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio53202_PlaylistManager.createLoadIntent(this, MENU_PLAYLIST_FILENAME);
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                            playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                            PendingIntent playPendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.url, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_DELETE_CACHE_FILE: {
                if ((playlist != null)) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.url);
                        } else {
                            Intent deleteFileIntent = new Intent(
                                "quavonix.country.radio.ws.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteFileIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item.url);
                            startService(deleteFileIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saving here keeps list position and playback state even if the activity is not resumed
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configurationChanging = false;
    }

    /**
     * Uses pendingPermissionIndex as the row since the request code carries only the kind; both
     * pending fields are reset afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * When the info dialog is open, its scroll offset is read from the live view, so the restored
     * dialog can scroll back to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable(PENDING_TRACK_INFO_REQUEST, pendingTrack);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEEDS_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The info dialog inflates a new trackInfoView each time it is created; removeDialog elsewhere
     * forces that. OK and cancel both clear showingTrackInfo, so onPrepareDialog will not refill a
     * dismissed dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(Radio53202.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Radio53202.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader and clears the pending track,
                // so a late result does not open the info dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The info case shows each section's heading, divider and text only when its field is
     * non-empty and hides all three otherwise; the progress case starts the matching loader for
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View infoView;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A dialog restored without showingTrackInfo, or before its view exists, is left
                // as is.
                if ((!showingTrackInfo) || (trackInfoView == null)) {
                    break;
                }
                infoView = trackInfoView;
                TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the restored text has been laid
                        // out; scrolling earlier would have no content height to scroll into.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Live items get listener stats through Downloader unless their url already failed, in
            // which case the info opens at once with empty stats. Other items get metadata from an
            // asset or remote loader. Without a pending track the dialog is closed.
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    if (item.source.isLive()) {
                        if (hasNewTrackInfo(item.url)) {
                            pendingTrack = item;
                            Downloader.ResultListener statsListener = new Downloader.ResultListener() {

                                @Override
                                public void onStatus(String html, int code) {
                                    if ((code == -1) || (code == -3)) {
                                        // Remember the failing stream so its stats are not requested again
                                        lastBadHtml = item.url;
                                    }
                                }

                                @Override
                                public void onResult(ListenerStats result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            Downloader statsLoader = new Downloader(statsListener);
                            pendingTask = statsLoader;
                            statsLoader.execute(item.url);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                        break;
                    }
                    pendingTrack = item;
                    // A metadata failure shows the error text and closes the progress dialog
                    // without opening the info dialog. Success opens the info dialog with the
                    // track's artist, album and year and empty listener stats.
                    InfoCallback metadataListener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            if (result == null) {
                                showToast(getString(R.string.unable_to_get_track_info));
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            } else {
                                pendingTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = result.artist;
                                trackInfoAlbum = result.album;
                                trackInfoYear = result.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        }
                    };
                    // Asset paths are prefixed with the playlist folder; for example folder
                    // "audio" and url "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetMetadataLoader = new AssetInfoTask(metadataListener);
                        pendingTask = assetMetadataLoader;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            assetMetadataLoader.execute(getAssets().openFd(uri));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteInfoLoader remoteMetadataLoader = new RemoteInfoLoader(metadataListener);
                    pendingTask = remoteMetadataLoader;
                    remoteMetadataLoader.execute(item.url);
                } else {
                    // Removal is posted through the handler instead of happening while the dialog
                    // is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Binds the playback service with a START intent unless it is bound or a bind is pending,
     * binds the cache service, and registers three receivers with LocalBroadcastManager, so only
     * broadcasts from inside this app reach them. The final sync has effect only if the service
     * was already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent startPlaybackIntent = new Intent("quavonix.country.radio.ws.audio.action.START", null, this,
                    AudioService.class);
            startPlaybackIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(startPlaybackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value is stored, so a failed bind leaves cacheBound false and
            // is retried on the next onStart.
            cacheBound = bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.Radio53202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.country.radio.ws.Radio53202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.country.radio.ws.Radio53202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.country.radio.ws.Radio53202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.country.radio.ws.Radio53202.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    /**
     * Reverses onStart: stops blinking, saves an expandable playlist unless the manager is busy,
     * cancels cache sync, unbinds both services and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressTicker != null) {
            progressTicker.stop();
        }
        if (playlistExpandable) {
            if (!Radio53202_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the title view makes the next syncPlaybackUi refresh the title, and progress
        // callbacks are removed from both views because progressRunnable may be posted on either.
        trackTitleView = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * For an expandable playlist the manager's last status decides: EXPANDED re-runs the expand,
     * SAVED reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio53202_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpandTask();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(60 * 60 * 24 * 1000);  // 24 hours
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any track info loader so its callbacks do not reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share entry is pinned to the toolbar with its icon or removed; the refresh entry is kept
     * only when needRefreshAction, and pending progress is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text comes from the service's now-playing text, skipping the no_track placeholder
     * string, plus the url when the item shows it; otherwise from the playlist's current item;
     * otherwise from the app label. Shuffle entries leave handled false, so the item is also
     * offered to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                String url = "";
                // Example: now-playing text "Tune" with an item that shows its url gives the
                // listening_to text for "Tune", a space, then the url.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        (!trackTitle.equals(getString(R.string.no_track)))) {
                        url = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUrl()) {
                        if (url.length() > 0) {
                            url += " ";
                        }
                        url += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    url = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (url.length() == 0) {
                    String siteName = AppLabelHelper.getLabel(this, appLabelId);
                    url = getString(R.string.listening_to, siteName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Saves list position before expanding so the refreshed adapter can scroll back to it.
            case R.id.refresh: {
                savePlaybackState();
                startExpandTask();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        // Returns super's result when this switch did not handle the item.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    private TextView currentTimeView;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean blinkState = false;
    /**
     * Created with the activity, so its posts run on the main thread; showTrackInfo and the loader
     * callbacks rely on that.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // The runnable re-posts itself after 1000 ms only while the service is playing, so
                // pausing or stopping ends the chain until syncPlaybackUi posts it again.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when it exists and on the time view otherwise;
                        // onStop removes it from both.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Cancels any running reconciliation before starting a new one; the activity reference must be
     * set before execute, as doInBackground reads it.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Runs the cache reconciliation on a background thread, reading the activity's playlist,
     * services and cache state directly, and reports whether any row changed so the list redraws
     * once.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio53202 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean viewChanged = false;
            Playlist playlist = activity.playlist;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean onWifi = NetworkState.isWifi();
                boolean lowDataMode = NetworkState.isOnline();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, comparing against the empty item
                    // keeps every row from matching as current.
                    AudioItem currentItem = isPlayingPlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A saved entry stays saved only when onWifi is true and its file
                            // exists; otherwise it is unmarked.
                            if (cacheItem.saved) {
                                if (!(onWifi && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setSaved(uri, false);
                                    viewChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                viewChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries are queued again when lowDataMode is true, but only
                            // for downloadable, non-live items.
                            if (lowDataMode && (state == CacheItem.CacheState.QUEUED)) {
                                if ((item.isDownloadable() && (!item.source.isLive()))) {
                                    activity.cacheService.queueDownload(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!isPlayingPlaylist || !isCurrentItem) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    viewChanged = true;
                                }
                            }
                        }
                        // The current row's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; other states leave it untouched.
                        if (isPlayingPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    viewChanged = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    viewChanged = true;
                                }
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                viewChanged = true;
                            }
                        }
                    }
                } else {  // Handle cache state when the service is disconnected
                    // Applies only the saved and downloaded rules, since without the service no
                    // row can be current.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                if (onWifi && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setSaved(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (onWifi && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            viewChanged = true;
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }
            return viewChanged;
        }
        
        @Override
        protected void onCancelled() {
        }
        
        /**
         * A cancelled task never touches the list; otherwise the list redraws only when a row
         * changed.
         */
        @Override
        protected void onPostExecute(Boolean viewChanged) {
            if (!isCancelled()) {
                if (viewChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, ignoring all of them unless the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name, as valueOf accepts
                // nothing else.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    // Preparing shows the pause button, stops blinking, resets progress and shows
                    // the new title.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the time text blinking.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change re-runs cache reconciliation and redraws rows so their play
                // state icons follow the service.
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                } else {
                    int position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            } else if ("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("quavonix.country.radio.ws.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into a new playlist for the screen and service, starts an
     * expand when a load fails, and ends refresh progress on expand results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.country.radio.ws.Radio53202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it tests whether the service held
                // the previous playlist or none; only then is the new one attached.
                boolean attachToService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before assignment, so the shuffle mode carries over from the previous
                // playlist while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio53202_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Writes the loaded playlist back so the file reflects the carried-over modes
                    // and current index.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("quavonix.country.radio.ws.Radio53202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startExpandTask();
            } else if ("quavonix.country.radio.ws.Radio53202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio53202_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("quavonix.country.radio.ws.Radio53202.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
