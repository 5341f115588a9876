/*
 * Runs a radio track-list screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and AudioCacheService for download state, and turns button, menu and list clicks into
 * service intents. onCreate either builds the playlist from resource arrays or asks
 * Radio53205_PlaylistManager to load or expand it, and the results come back as local broadcasts.
 * onStart binds both services and registers receivers, and onStop saves state, unbinds and
 * unregisters them, so each binding is paired with one start. The audio connection reconciles this
 * activity's playlist with the service's and runs any pending auto-play. Other flows cover track
 * info dialogs, the ringtone permission chain and CacheSyncTask's cache-state reconciliation.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click, row-click and context-menu listener, which is why setupList
 * passes this three times to the AudioListAdapter constructor and onCreate registers this on the
 * play, pause and stop buttons.
 */
public class Radio53205 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
        {

    private static final int MUSIC_CONTROLS_LAYOUT_RESOURCE = R.layout.radio_controls;
    private static final int TRACK_LIST_ROW_LAYOUT_RESOURCE = R.layout.audio_list_row_radio53205;
    private static final String EVENT_PREFIX = "Radio";
    private static final String EVENT_POSTFIX = "_event";
    private static boolean enabled;
    /**
     * Shared by all instances and created in the static initializer, so isParentReachable can use
     * it before any instance field is set.
     */
    private static AndromoActivity.ActivityHelper helper;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing so it can
     * be written to and restored from instance state, and the receivers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Null until the audio connection delivers the service, and cleared only in onDestroy. It is
     * not cleared on disconnect or in onStop, so after a restart it can still point at the
     * previous instance until the connection runs again.
     */
    private AudioService audioService;
    private Radio53205.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Radio53205.SetRingtoneReceiver ringtoneReceiver;
    private Radio53205.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one reconciliation task is kept: syncCache cancels the previous one before starting
     * another, and onStop cancels it outright.
     */
    private Radio53205.CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the
     * sections and by onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold what the track info dialog shows. They are filled before showDialog(2) and
     * written to the saved state, so the dialog text survives an activity restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable so that a recreated activity knows a fetch was in progress and treats the info
     * dialog as showing.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask infoTask;
    /**
     * Compared with a track URL by isNewTrackInfoUrl to skip the listener-stats download. It is
     * only read back from saved state here, under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Requests playback from track 0 once the playlist and service are both ready. An explicit
     * autoPlayTrackIndex takes priority over it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu starts it later. It is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds an equal playlist, the connection
     * callback replaces this with the service's own instance so that both share one current index
     * and state.
     */
    private Playlist playlist;
    private InfoLoader audioCacheHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int appLabelId;
    /**
     * These two fields are set together and both reset to -1 when nothing is pending:
     * pendingPermissionTrack holds the request code (1, 2 or 3) and pendingPermissionType holds
     * the list row index. The permission and settings callbacks read them later.
     */
    private int pendingPermissionTrack;
    private int pendingPermissionType;
    private PlayerType playlistMode;
    /**
     * A single Toast is reused so that quick messages replace each other on screen rather than
     * queueing.
     */
    private Toast toast;
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is set by the connection callback. serviceStarting is set before bindService so
     * that onStart and playTrack do not bind twice while a connection is still pending. onStop
     * clears both.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * These flags decide which context-menu entries appear and whether onContextItemSelected acts
     * on them. Only shareAllowed starts true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisibleFlag;
    private boolean blinkOn;
    /**
     * Created on the thread that constructs the activity. Background callbacks post to it so that
     * dialog and field updates happen on that thread.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Read once from the "AutoPlayTrack" launch extra on a fresh start. It is reset to -1 as soon
     * as auto-play is handled, so it plays at most once.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkTimer blinkController;
    private Runnable progressUpdater;

    /**
     * Sets the sentinel defaults (-1 for "none") and builds the two service connections, the blink
     * runnable and the progress ticker. These capture the activity, so they are created per
     * instance.
     */
    public Radio53205() {
        this.appLabelId = -1;
        this.pendingPermissionTrack = -1;
        this.pendingPermissionType = -1;
        this.playlistMode = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareVisibleFlag = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrackIndex = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is expected to be a ServiceBinder, and its serviceReference holds the
                // service. The null checks below cover a reference that yields nothing.
                Radio53205.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Radio53205.this.serviceBound = true;
                Radio53205.this.updateNowPlayingUi();
                // A service paused on this activity's playlist is shown by blinking the time text.
                // The same check runs after a playlist load in PlaylistManagerReceiver.
                if (Radio53205.this.audioService != null && Radio53205.this.isPlaylistPlaying()
                        && Radio53205.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio53205.this.startBlinking();
                }

                // Reconciles playlists: if the service holds a non-empty playlist that
                // isSamePlaylist matches, the activity and adapter adopt the service's instance.
                // If the service holds nothing or an empty list, it receives ours. A different
                // non-empty service playlist is left alone.
                if (Radio53205.this.playlist != null && Radio53205.this.audioService != null) {
                    Playlist playlist = Radio53205.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Radio53205.this.playlist.isSamePlaylist(playlist)) {
                            Radio53205.this.playlist = playlist;
                            Radio53205.this.audioService.playerType = 3;
                            Radio53205.this.audioService.setAutoPlay(false);
                            AudioListAdapter audioListAdapter = (AudioListAdapter) Radio53205.this.recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Radio53205.this.audioService.setPlaylist(Radio53205.this.playlist);
                        Radio53205.this.audioService.playerType = 3;
                        Radio53205.this.audioService.setAutoPlay(false);
                    }

                    // An explicit track index wins over autoPlayPending, which plays from track 0.
                    // Both are cleared after playing so that a later reconnect does not start
                    // playback again.
                    if (Radio53205.this.autoPlayTrackIndex >= 0) {
                        Radio53205.this.playTrack(Radio53205.this.autoPlayTrackIndex);
                        Radio53205.this.autoPlayTrackIndex = -1;
                        Radio53205.this.autoPlayPending = false;
                    } else if (Radio53205.this.autoPlayPending) {
                        Radio53205.this.playTrack(0);
                        Radio53205.this.autoPlayPending = false;
                    }

                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes here; the audioService reference stays until onDestroy.
                Radio53205.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The cache service's current file is set and the activity-specific file is
                // preloaded before syncCache runs, so the reconciliation works against loaded
                // cache entries.
                Radio53205.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Radio53205.this.cacheBound = true;
                Radio53205.this.audioCacheService.setCurrent("audio_cache.dat");
                Radio53205.this.audioCacheService.preload("Radio53205_cache.dat");
                Radio53205.this.syncCache();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio53205.this.cacheBound = false;
                // audioCacheService is not cleared here, so code that checks it for null still
                // sees the old reference after a disconnect.
                Radio53205.this.audioCacheHolder = null;
            }
        };
        // Each tick flips the time text between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
        // view's space, so the control bar does not shift while blinking. stopBlinking restores
        // VISIBLE.
        this.blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio53205.this.currentTimeView != null) {
                    Radio53205.this.currentTimeView.setVisibility(Radio53205.this.blinkOn ? 0 : 4);
                    Radio53205.this.blinkOn = !Radio53205.this.blinkOn;
                }

            }
        });
        // Reschedules itself every 1000 ms only while the service reports playing, so it stops by
        // itself on pause or stop. It posts on the seek bar when one exists and otherwise on the
        // time view. A position of -1 is shown as "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio53205.this.audioService != null) {
                    int seconds;
                    if (Radio53205.this.seekBar != null) {
                        seconds = Radio53205.this.audioService.getPosition();
                        if (seconds != -1) {
                            Radio53205.this.seekBar.setProgress(seconds);
                            Radio53205.this.setCurrentTimeText(TimeFormatter.format(seconds));
                        } else {
                            Radio53205.this.seekBar.setProgress(seconds);
                            Radio53205.this.setCurrentTimeText("0:00");
                        }

                        if (Radio53205.this.audioService.isPlaying()) {
                            Radio53205.this.seekBar.postDelayed(Radio53205.this.progressUpdater, 1000L);
                        }
                    } else {
                        seconds = Radio53205.this.audioService.getPosition();
                        if (seconds != -1) {
                            Radio53205.this.setCurrentTimeText(TimeFormatter.format(seconds));
                        } else {
                            Radio53205.this.setCurrentTimeText("0:00");
                        }

                        if (Radio53205.this.audioService.isPlaying()) {
                            Radio53205.this.currentTimeView.postDelayed(Radio53205.this.progressUpdater, 1000L);
                        }
                    }

                }
            }
        };
    }

    /**
     * Builds the share or now-playing text. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A display URL is appended after a space. An empty title uses
     * the URL alone, and a null track gives "". A non-empty result goes through the
     * listening_to format.
     */
    private String describeTrack(AudioItem track) {
        String detail = "";
        String showAlbum;
        if (track != null) {
            showAlbum = track.title;
            if (showAlbum != null && showAlbum.length() > 0) {
                detail = showAlbum;
                showAlbum = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = showAlbum != null && showAlbum.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthetical lists only the non-empty fields in the order artist, album,
                // year. For example, title "Song", no artist, album "B" and year "" give "Song
                // (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    detail = detail + " (";
                    if (hasArtist) {
                        detail = detail + showAlbum;
                        if (hasAlbum) {
                            detail = detail + ", " + album;
                        }

                        if (hasYear) {
                            detail = detail + ", " + year;
                        }
                    } else if (hasAlbum) {
                        detail = detail + album;
                        if (hasYear) {
                            detail = detail + ", " + year;
                        }
                    } else if (hasYear) {
                        detail = detail + year;
                    }

                    detail = detail + ")";
                }

                if (track.showsUrl()) {
                    if (detail.length() > 0) {
                        detail = detail + " ";
                    }

                    detail = detail + track.url;
                }
            } else {
                showAlbum = track.url;
                if (showAlbum != null && showAlbum.length() > 0) {
                    detail = track.url;
                }
            }
        }

        // An empty result stays "", not a listening_to sentence with a blank; both share paths
        // test for that and fall back to the app label.
        return detail.length() > 0 ? this.getString(R.string.listening_to, detail) : "";
    }

    /**
     * Stores the request code and row first, because the rationale dialog and
     * onRequestPermissionsResult finish the work later. When permission is already held it acts at
     * once, mapping request 1 to type 1, 2 to 2 and 3 to 4, the values getRingtoneTypeName
     * accepts, and clears the pending pair.
     */
    private void requestStoragePermission(int requestCode, int activeRequestCode) {
        this.pendingPermissionTrack = requestCode;
        this.pendingPermissionType = activeRequestCode;
        boolean isPermissionGranted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        if (!isPermissionGranted) {
            // When Android asks for a rationale, a confirm dialog comes first. Its OK button (-1,
            // DialogInterface.BUTTON_POSITIVE) triggers the system request with the stored code,
            // while Cancel (-2) or dismissing clears the pending pair, so a refused request leaves
            // nothing stale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String question = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                Radio53205.this.pendingPermissionTrack = -1;
                                Radio53205.this.pendingPermissionType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio53205.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio53205.this.pendingPermissionTrack);
                                break;
                            default:
                                Radio53205.this.pendingPermissionTrack = -1;
                                Radio53205.this.pendingPermissionType = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio53205.this.pendingPermissionTrack = -1;
                        Radio53205.this.pendingPermissionType = -1;
                    }
                };
                this.showConfirmDialog(question, okCancelListener, cancelListener);
                return;
            }

            // The request code is the 1–3 value, so onRequestPermissionsResult can map it back to
            // a ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            switch(requestCode) {
                case 1:
                    this.setAsRingtone(activeRequestCode, 1);
                    break;
                case 2:
                    this.setAsRingtone(activeRequestCode, 2);
                    break;
                case 3:
                    this.setAsRingtone(activeRequestCode, 4);
            }

            this.pendingPermissionTrack = -1;
            this.pendingPermissionType = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMilliseconds is
     * 86400000 (24 hours in milliseconds) or 0 from onCreate. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("quavonix.country.radio.ws.Radio53205.PlaylistManager.action.LOAD", null, this, Radio53205_PlaylistManager.class);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53205_playlist.json");
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument. Dismissing the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialogInstance = builder.create();
        dialogInstance.show();
    }

    /**
     * May be called from a download callback off the main thread. It clears the fetch state at
     * once and then posts the UI work: closing the progress dialog, filling the dialog fields and
     * showing dialog 2.
     */
    private void showTrackInfo(final AudioItem track, final ListenerStats stats) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio53205.this.removeDialog(3);
                    String listenerInfo;
                    // ListenerStats.empty() is compared by identity and works as the "no stats"
                    // marker. Example title: "Jazz FM" with stream info "128k" becomes "Jazz FM",
                    // a blank line, then "128k".
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        Radio53205.this.trackInfoTitle = stats.getSongTitle().length() > 0 ? track.title + lineSep + lineSep + stats.getSongTitle() : track.title;
                        // The stats block has five lines: online or offline (online != 0), current
                        // and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        listenerInfo = new StringBuilder()
                                .append(Radio53205.this.getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep)
                                .append(Radio53205.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(lineSep)
                                .append(Radio53205.this.getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(lineSep)
                                .append(Radio53205.this.getString(R.string.metadata_max_listeners, stats.maxListeners)).append(lineSep)
                                .append(Radio53205.this.getString(R.string.metadata_bitrate, stats.bitrate)).toString();
                    } else {
                        Radio53205.this.trackInfoTitle = track.title;
                        listenerInfo = "";
                    }

                    Radio53205.this.trackInfoShoutcast = listenerInfo;
                    // Live streams have no artist, album or year fields, so they are blanked.
                    // Otherwise values left from a previously viewed track would show.
                    Radio53205.this.trackInfoArtist = "";
                    Radio53205.this.trackInfoAlbum = "";
                    Radio53205.this.trackInfoYear = "";
                    Radio53205.this.trackInfoDescription = track.description;
                    Radio53205.this.trackInfoScrollY = 0;
                    Radio53205.this.showingTrackInfo = true;
                    Radio53205.this.showDialog(2);
                    Radio53205.this.isNewTrackInfoUrl(track.url);
                }
            });
        }

    }

    /**
     * Writes the mode to both the activity and service playlists (which may be one object) and
     * persists it as "PLAYLIST_MODE" with a synchronous commit. A toast shows only for a non-empty
     * message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        prefs = this.getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Applies the mode through the service's setter and on the activity playlist, then persists
     * "REPEAT_MODE". Loaded or expanded playlists are later forced back to OFF by
     * PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Pause shows only when playing is true and the service holds this playlist; otherwise play
     * shows. The buttons are looked up lazily because the fields may still be null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml. onPrepareDialog then skips the
     * stats download and shows the dialog with empty stats.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Returns false without a cache service or for an empty name. Otherwise the name is resolved
     * through getFilePath and checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Unlike the storage path, this confirm dialog is always shown. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then moves
     * on to the storage permission using the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int activeRequestCode) {
        this.pendingPermissionTrack = requestCode;
        this.pendingPermissionType = activeRequestCode;
        String question = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio53205.this.pendingPermissionTrack = -1;
                        Radio53205.this.pendingPermissionType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri packageUri = Uri.parse("package:quavonix.country.radio.ws");
                        intent.setData(packageUri);
                        Radio53205.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio53205.this.pendingPermissionTrack = -1;
                        Radio53205.this.pendingPermissionType = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio53205.this.pendingPermissionTrack = -1;
                Radio53205.this.pendingPermissionType = -1;
            }
        };
        this.showConfirmDialog(question, okCancelListener, cancelListener);
    }

    // Keeps the currently selected track when the service already plays this playlist.
    private void preservePlayerState(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. When the service holds no playlist,
        // the index transfer is skipped but the new playlist is still handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist equals this.playlist, the index transfer is skipped
                // and only the playback state is copied. A service playlist that is neither equal
                // nor the same as the new one stops the method before the new playlist is handed
                // over.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's stored index is trusted only if it still points at the item
                    // the service is playing. Otherwise the item is looked up in the new list by
                    // identity, then by URL. For example, after reordering, the current track
                    // found at row 4 becomes the new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Checks run in order: external storage mounted ("mounted" is Environment.MEDIA_MOUNTED), a
     * playlist, a valid row, a non-live source, and phone capability for type 1 only. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem track = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    track = this.playlist.getItem(itemIndex);
                }

                if (track != null) {
                    if (track.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. The scroll position is read
     * from "listIndex" in the activity's private preferences, which savePlaybackState writes.
     */
    private void setupList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, TRACK_LIST_ROW_LAYOUT_RESOURCE));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play runs only when the service is stopped, or paused on a different playlist (&&
        // binds before ||), so playback this playlist already owns is never restarted. Without a
        // service, the auto-play state is kept for the connection callback.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }

    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("quavonix.country.radio.ws.AudioActivity", 0);
    }

    /**
     * The activity playlist's mode comes first, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * The row is read from the adapter, so recyclerView must already be set. trackTitleView is
     * nulled because updateNowPlayingUi only refreshes the title when that field is null. When no
     * connection exists, the method binds (flag 1, Context.BIND_AUTO_CREATE) and leaves the UI
     * update to the connection callback.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter listAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem track = null;
        if (listAdapter != null) {
            track = (AudioItem)listAdapter.getItem(index);
        }

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioServiceConnection, 1);
                return;
            }

            this.updateNowPlayingUi();
        }

    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Only 1, 2 and 4 are accepted. Any other value throws, so callers must pass the mapped types
     * and not the 1–3 request codes.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch(type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * For example, "Radio".toLowerCase() + "_event" gives "radio_event".
     */
    private static String getEventName() {
        return EVENT_PREFIX.toLowerCase() + EVENT_POSTFIX;
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    private void stopBlinking() {
        // Needs the time view as well, because blinking may have left it INVISIBLE and it must be
        // set back to VISIBLE.
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both the seek bar and the time text, looking up the seek bar if the field was reset
     * in onStop.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio53205_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * Registers a playlist template with the fixed id and the current shuffle mode through
     * setLoadedPlaylist, then starts the EXPAND action with the four resource arrays and asks for
     * a save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and both stop the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("quavonix.country.radio.ws.Radio53205.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio53205_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio53205/radio_playlist_328279_271569_53205";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio53205_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53205_track_files);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53205_track_titles);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53205_track_descriptions);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53205_track_types);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53205_playlist.json");
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and player state are saved before expanding, so the list can
                // return to the same row when setupList runs on the new playlist.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.share:
                // The share text comes from the first of these that yields something: the
                // service's now-playing text (excluding the no_track placeholder) plus the item
                // URL when showsUrl allows, the playlist's current item through describeTrack, or
                // the app label.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentTrack.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppLabelHelper.getLabel(this, this.appLabelId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries return false after applying the mode, so the superclass also
                // receives the item.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Starts the spinner if the menu item exists. Otherwise it records the request in
     * refreshSpinning, which onCreateOptionsMenu checks. The flag is cleared once the spinner is
     * actually started.
     */
    private void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * A color of -1 means no swatch color was found. The muted color tints the control bar, and
     * the vibrant one, or -1, goes to applyColorScheme.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        if (mutedColor != -1) {
            this.toolbarColor = mutedColor;
            LinearLayout controlLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorScheme(vibrantColor);
    }

    /**
     * A vibrant color of -1 falls back to the primary color of the toolbar_theme attribute. If
     * that cannot be resolved, the constructor's default stays. The secondary color is derived
     * from the same theme, and the primary color tints the play, pause and stop icons, the title
     * and the time text.
     */
    private void applyColorScheme(int vibrantColor) {
        if (vibrantColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                vibrantColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeId));
                this.primaryColor = vibrantColor;
            }
        } else {
            this.primaryColor = vibrantColor;
        }

        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeId), this.primaryColor);
        }

        ImageView controlView = (ImageView)this.findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)this.findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView v = (TextView)this.findViewById(R.id.track_title);
        if (v != null) {
            v.setTextColor(this.primaryColor);
        }

        v = (TextView)this.findViewById(R.id.time_current);
        if (v != null) {
            v.setTextColor(this.primaryColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Does nothing unless the service holds this playlist. The title is only set when the view
     * field is null, so text already set by broadcasts is not overwritten. The ticker is removed
     * before being posted again so that only one is pending.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * True when the service holds the same playlist, whatever its playback state. Paused or
     * stopped still count.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            result = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }

        return result;
    }

    /**
     * The playlist is handed to the manager through the static setLoadedPlaylist before the SAVE
     * action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quavonix.country.radio.ws.Radio53205.PlaylistManager.action.SAVE", null, this, Radio53205_PlaylistManager.class);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53205_playlist.json");
        Radio53205_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Before API 23 there is no write-settings permission, so the result is always true.
     */
    private boolean canWriteSettings() {
        boolean canSetRingtone = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canSetRingtone = Settings.System.canWrite(this);
        }

        return canSetRingtone;
    }

    /**
     * getPhoneType 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager is treated as
     * a phone.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            isPhone = phoneType != 0;
        }

        return isPhone;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1). When a playlist
     * exists it also stores the state name and current index. Nothing is written before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio53205_activity_title);
        // The controls stub is inflated with setInflatedId(-1), which is View.NO_ID, so the
        // inflated layout keeps its own id and the later lookups by id still work.
        ViewStub layoutView = (ViewStub)this.findViewById(R.id.music_controls);
        if (layoutView != null) {
            layoutView.setLayoutResource(MUSIC_CONTROLS_LAYOUT_RESOURCE);
            layoutView.setInflatedId(-1);
            if (layoutView.inflate() == null) {
                layoutView.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppLabelHelper.getLabelId(this);
        }

        boolean showingTrackInfo;
        // A restored activity treats the info dialog as showing if it was showing or if a fetch
        // was in progress. This local flag then sets the playlist load's max age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so a recreation does not play again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from JSON and the refresh
        // action is enabled; otherwise the playlist is built straight from the resource arrays and
        // shown. When the manager is busy, only the flags and spinner are set, and its broadcast
        // later delivers the playlist.
        if (!Radio53205_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53205_track_types, R.array.Radio53205_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio53205/radio_playlist_328279_271569_53205";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio53205_track_files, R.array.Radio53205_track_titles, R.array.Radio53205_track_descriptions, R.array.Radio53205_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.setupList();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53205_track_types, R.array.Radio53205_track_files);
            }

            if (Radio53205_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust playback volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Theme colors are applied now, so the controls are tinted before any toolbar swatch
        // arrives.
        this.applyColorScheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playlistMode = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type. serviceStarting blocks a second bind until
        // onStop clears it.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent serviceIntent = new Intent("quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, this.audioServiceConnection, 1);
        }
        if (!this.cacheBound) {
            // bindService's return value becomes the bound flag, so a failed bind is retried on
            // the next onStart.
            this.cacheBound = this.bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so each start registers it once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
            intentFilter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio53205.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio53205.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio53205.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // This can run before the new connection arrives and may then use the service reference
        // kept since the previous start.
        this.updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable playlist follows the manager's status: EXPANDED triggers a
        // fresh expansion, and SAVED reloads with the 24-hour max age.
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio53205_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, not only when the activity stops, so a kill
        // after pause still keeps it.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // The playlist is saved unless the manager is already saving or expanding, because an
        // expansion saves on its own.
        if (this.playlistExpandable && !Radio53205_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The cache task is cancelled before the cache service is unbound, since it calls that
        // service from a background thread.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }

        // Blinking stops and the cached view fields are dropped, so the next start looks the views
        // up again.
        this.stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task and dropping the pending item keep a late callback from
        // starting a fetch or dialog for this instance.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys match those read in onCreate, including the spelling "LastBad7Html". The dialog's
     * scroll position is captured only while it is showing; otherwise the last stored value is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch(view.getId()) {
                // The play button hands this playlist to the service and plays its current index,
                // or 0 when there is no playlist.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }

                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }

                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }

                    return;
                // When the service holds this playlist, prev and next go through the service.
                // Otherwise only the local selection moves and the list redraws, and nothing
                // plays.
                case R.id.prev:
                    if (this.isPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                case R.id.next:
                    if (this.isPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast saying which one is
                // now active.
                case R.id.indicator_shuffle:
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                    return;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
                    // playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
                    Playlist.RepeatMode currentMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(currentMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }

                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes are ignored, so no playback starts for a click outside any row.
        if (itemIndex < 0) {
            return;
        }

        this.playTrack(itemIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action and the item id carries the row index, which
     * onContextItemSelected reads back. The info entry exists only for a non-null track, and the
     * ringtone entry also requires a phone-capable device.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem track = this.playlist.getItem(itemIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.isPhoneCapable()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills five sections. Each section's heading, divider line and text are hidden
        // together when its value is null or empty, so a live stream shows only the title, the
        // listener stats and the description.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView heading = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (heading != null) {
                    heading.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading2 = this.trackInfoView.findViewById(R.id.artist_heading);
                View content2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView content1 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }

                    if (content2 != null) {
                        content2.setVisibility(View.VISIBLE);
                    }

                    if (content1 != null) {
                        content1.setText(this.trackInfoArtist);
                        content1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }

                    if (content2 != null) {
                        content2.setVisibility(View.GONE);
                    }

                    if (content1 != null) {
                        content1.setVisibility(View.GONE);
                    }
                }

                heading2 = this.trackInfoView.findViewById(R.id.album_heading);
                content2 = this.trackInfoView.findViewById(R.id.album_line);
                content1 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }

                    if (content2 != null) {
                        content2.setVisibility(View.VISIBLE);
                    }

                    if (content1 != null) {
                        content1.setText(this.trackInfoAlbum);
                        content1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }

                    if (content2 != null) {
                        content2.setVisibility(View.GONE);
                    }

                    if (content1 != null) {
                        content1.setVisibility(View.GONE);
                    }
                }

                heading2 = this.trackInfoView.findViewById(R.id.year_heading);
                content2 = this.trackInfoView.findViewById(R.id.year_line);
                content1 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }

                    if (content2 != null) {
                        content2.setVisibility(View.VISIBLE);
                    }

                    if (content1 != null) {
                        content1.setText(this.trackInfoYear);
                        content1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }

                    if (content2 != null) {
                        content2.setVisibility(View.GONE);
                    }

                    if (content1 != null) {
                        content1.setVisibility(View.GONE);
                    }
                }

                heading2 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                content2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                content1 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }

                    if (content2 != null) {
                        content2.setVisibility(View.VISIBLE);
                    }

                    if (content1 != null) {
                        content1.setText(this.trackInfoShoutcast);
                        content1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }

                    if (content2 != null) {
                        content2.setVisibility(View.GONE);
                    }

                    if (content1 != null) {
                        content1.setVisibility(View.GONE);
                    }
                }

                heading2 = this.trackInfoView.findViewById(R.id.description_heading);
                content2 = this.trackInfoView.findViewById(R.id.description_line);
                content1 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }

                    if (content2 != null) {
                        content2.setVisibility(View.VISIBLE);
                    }

                    if (content1 != null) {
                        content1.setText(this.trackInfoDescription);
                        content1.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable, so it runs after the new
                        // description text is laid out. Scrolling earlier would be clamped to the
                        // old content height.
                        final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, Radio53205.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }

                    if (content2 != null) {
                        content2.setVisibility(View.GONE);
                    }

                    if (content1 != null) {
                        content1.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = this.pendingTrackItem;
            if (track != null) {
                if (track.source.isLive()) {
                    if (this.isNewTrackInfoUrl(track.url)) {
                        this.pendingTrackItem = track;
                        Downloader.ResultListener statsListener = new Downloader.ResultListener() {
                            @Override
                            public final void onStatus(String html, int code) {
                                // A failure is followed by onResult with empty stats; no URL is kept here.
                            }

                            @Override
                            public final void onResult(ListenerStats stats) {
                                Radio53205.this.showTrackInfo(track, stats);
                            }
                        };
                        Downloader task = new Downloader(statsListener);
                        this.infoTask = task;
                        task.execute(new String[]{track.url});
                        return;
                    }

                    this.showTrackInfo(track, ListenerStats.empty());
                    return;
                }

                this.pendingTrackItem = track;
                InfoCallback infoListener = new InfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        Radio53205.this.infoTask = null;
                        Radio53205.this.pendingTrackItem = null;
                        if (info != null) {
                            // Only blank fields are filled, so values the playlist already has
                            // win. For example, an empty artist and info.artist "X" give "X",
                            // while an existing artist "Y" stays. The track object itself is
                            // changed, so the playlist keeps these values.
                            if ((track.artist == null || track.artist.length() == 0) && info.artist != null && info.artist.length() > 0) {
                                track.artist = info.artist;
                            }

                            if ((track.album == null || track.album.length() == 0) && info.album != null && info.album.length() > 0) {
                                track.album = info.album;
                            }

                            if ((track.year == null || track.year.length() == 0) && info.year != null && info.year.length() > 0) {
                                track.year = info.year;
                            }
                        }

                        if (Radio53205.this.handler != null) {
                            Radio53205.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio53205.this.removeDialog(3);
                                    Radio53205.this.trackInfoTitle = track.title;
                                    Radio53205.this.trackInfoArtist = track.artist;
                                    Radio53205.this.trackInfoAlbum = track.album;
                                    Radio53205.this.trackInfoYear = track.year;
                                    Radio53205.this.trackInfoShoutcast = "";
                                    Radio53205.this.trackInfoDescription = track.description;
                                    Radio53205.this.trackInfoScrollY = 0;
                                    Radio53205.this.showingTrackInfo = true;
                                    Radio53205.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.infoTask = assetTask;
                    try {
                        String url = track.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example, folder "audio" and URL "a.mp3" give "audio/a.mp3". A null
                        // or empty folder uses "a.mp3" alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio53205.this.showTrackInfo(track, ListenerStats.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                RemoteInfoLoader downloadLoader = new RemoteInfoLoader(infoListener);
                this.infoTask = downloadLoader;
                downloadLoader.execute(new String[]{track.url});
                return;
            }

            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio53205.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced to show as an action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) with
        // its icon, or removed entirely when the flag is off.
        if (this.shareVisibleFlag) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(2);
                if (mi != null) {
                    mi.setShowAsAction(2);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed. A spin requested before
        // the menu existed starts here.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it each time. OK or cancel
                // clears showingTrackInfo, so the dialog is not restored after recreation.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio53205.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio53205.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and drops the pending track,
                // then removes the dialog. A later showDialog(3) then creates it again and
                // onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio53205.this.infoTask != null) {
                            Radio53205.this.infoTask.cancel(true);
                            Radio53205.this.infoTask = null;
                            Radio53205.this.pendingTrackItem = null;
                            Radio53205.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The item id is the list row and the group id selects the action. An id of -1 goes to the
     * superclass. Cases that break out of the switch still return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the track and shows the progress dialog; onPrepareDialog then starts the
        // info fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemIndex);
                if (track != null) {
                    track.source.isLive();
                    this.pendingTrackItem = track;
                    this.showDialog(3);
                }
            }

            return true;
        }

        switch(groupId) {
            case 1:
                // Groups 1 to 3 first make sure the app may write system settings, then go through
                // the storage permission. Each step carries the request code and row so the chain
                // can resume after the user answers.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemIndex);
                        return true;
                    }

                    this.requestWriteSettingsPermission(1, itemIndex);
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemIndex);
                        return true;
                    }

                    this.requestWriteSettingsPermission(2, itemIndex);
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemIndex);
                        return true;
                    }

                    this.requestWriteSettingsPermission(3, itemIndex);
                    return true;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if (track != null) {
                            String description = this.describeTrack(track);
                            String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppLabelHelper.getLabel(this, this.appLabelId)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemIndex);
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        // Each PendingIntent gets its own id from NotificationIds.next, because
                        // PendingIntents with equal intents and the same request code are shared.
                        // The play intent carries the row, playlist id, manager prefix, title and
                        // a PendingIntent that reloads the playlist from JSON.
                        int downloadId = NotificationIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("quavonix.country.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio53205_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio53205_PlaylistManager.createLoadIntent(this, "Radio53205_playlist.json");
                        playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, downloadId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly. Without it, a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts the
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.url, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", track.url);
                                intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
                                intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemIndex);
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(track.url);
                            return true;
                        }

                        Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", track.url);
                        intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(itemIndex);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the row the service is currently playing in this
                // playlist; other rows fall through.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    // For the current row, playback seeks to 0 and the cached progress is reset.
                    // For other rows, only the cached progress is reset, which needs the cache
                    // service. The list is redrawn only when one of these happened.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(itemIndex), 0);
                        }

                        progressReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUrl(itemIndex), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemIndex);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(track.url);
                            return true;
                        }

                        Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", track.url);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A first result of 0 is PackageManager.PERMISSION_GRANTED. The stored row is used with the
     * same 1, 2, 4 type mapping as requestStoragePermission, and the pending pair is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionTrack = -1;
        this.pendingPermissionType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. If permission now exists and a request
        // is pending, the chain continues with the storage permission; otherwise the pending pair
        // is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionTrack != -1 && this.pendingPermissionType != -1) {
                    this.requestStoragePermission(this.pendingPermissionTrack, this.pendingPermissionType);
                }
            } else {
                this.pendingPermissionTrack = -1;
                this.pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist with repeat
     * forced to OFF and the shuffle mode kept. NOT_LOADED falls back to expanding from resources.
     * An ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updatePlayer and the shuffle mode are computed before this.playlist is replaced,
                // so both reflect the previous playlist. The service receives the new list only if
                // it held nothing or that previous list.
                boolean updatePlayer = Radio53205.this.audioService != null && (Radio53205.this.audioService.getPlaylist() == null || Radio53205.this.audioService.getPlaylist().isSamePlaylist(Radio53205.this.playlist));
                Playlist.RepeatMode repeatModeToRestore = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleModeToRestore = Radio53205.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio53205_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio53205.this.playlist = loadedPlaylist;
                    Radio53205.this.playlist.repeatMode = repeatModeToRestore;
                    Radio53205.this.playlist.shuffleMode = shuffleModeToRestore;
                    Radio53205.this.preservePlayerState(Radio53205.this.playlist);
                    Radio53205.this.setupList();
                    // A loaded playlist is saved again right away. The expanded branch below does
                    // not save, since its request already asked for a save after expanding.
                    Radio53205.this.savePlaylist();
                    if (updatePlayer) {
                        Radio53205.this.audioService.setPlaylist(Radio53205.this.playlist);
                        Radio53205.this.audioService.playerType = 3;
                    }

                    Radio53205.this.updateNowPlayingUi();
                    if (Radio53205.this.audioService != null && Radio53205.this.isPlaylistPlaying()
                            && Radio53205.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio53205.this.startBlinking();
                    }
                }

                return;
            }

            if ("quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio53205.this.expandPlaylist();
                return;
            }

            if ("quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = Radio53205.this.audioService != null && (Radio53205.this.audioService.getPlaylist() == null || Radio53205.this.audioService.getPlaylist().isSamePlaylist(Radio53205.this.playlist));
                Playlist.RepeatMode repeatModeToRestore = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleModeToRestore = Radio53205.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio53205_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio53205.this.playlist = loadedPlaylist;
                    Radio53205.this.playlist.repeatMode = repeatModeToRestore;
                    Radio53205.this.playlist.shuffleMode = shuffleModeToRestore;
                    Radio53205.this.preservePlayerState(Radio53205.this.playlist);
                    Radio53205.this.setupList();
                    if (updatePlayer) {
                        Radio53205.this.audioService.setPlaylist(Radio53205.this.playlist);
                        Radio53205.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist came back, so it cannot keep spinning
                // after a finished expansion.
                Radio53205.this.stopRefreshAnimation();
                return;
            }

            if (!"quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException on an unknown status name, so the
                    // manager must send PlaylistStatus names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio53205.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Broadcasts are ignored unless the service holds this playlist, so playback of another
     * screen's playlist does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio53205.this.isPlaylistPlaying()) {
                return;
            }

            if ("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and stop blinking. Stopped resets progress and
                // blanks a real title. Paused shows play and starts blinking. After any state
                // change, the cache states are reconciled and the list is redrawn.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio53205.this.audioService != null) {
                            Radio53205.this.setTrackTitle(Radio53205.this.audioService.getNowPlayingText());
                        }

                        Radio53205.this.updatePlayPauseButtons(true);
                        Radio53205.this.stopBlinking();
                        if (Radio53205.this.seekBar != null) {
                            Radio53205.this.seekBar.setProgress(0);
                        }

                        Radio53205.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio53205.this.resetProgress();
                        Radio53205.this.updatePlayPauseButtons(false);
                        Radio53205.this.stopBlinking();
                        if (Radio53205.this.statusText != null && !Radio53205.this.statusText.equals(Radio53205.this.getString(R.string.no_track))) {
                            Radio53205.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio53205.this.updateNowPlayingUi();
                        Radio53205.this.updatePlayPauseButtons(true);
                        Radio53205.this.stopBlinking();
                        break;
                    case Paused:
                        Radio53205.this.updatePlayPauseButtons(false);
                        Radio53205.this.startBlinking();
                        break;
                    default:
                        break;
                }

                Radio53205.this.syncCache();
                RecyclerView.Adapter adapter = Radio53205.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Position updates set the seek bar when one exists and always update the time text.
            if ("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (Radio53205.this.seekBar != null) {
                    position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                    Radio53205.this.seekBar.setProgress(position);
                    Radio53205.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }

                position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                Radio53205.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }

            if ("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text arriving while the
                // service is stopped is blanked unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (Radio53205.this.audioService != null && Radio53205.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio53205.this.statusText != null
                            && !Radio53205.this.statusText.equals(Radio53205.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio53205.this.getString(R.string.no_track);
                }

                Radio53205.this.setTrackTitle(text);
                return;
            }

            if (!"quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(action)
                    && "quavonix.country.radio.ws.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message. A missing message leaves
                // the title as it is.
                String errorMessage = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio53205.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Cancels the running task before starting a new one, so only the latest reconciliation posts
     * its result.
     */
    private void syncCache() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new Radio53205.CacheSyncTask();
        this.cacheSyncTask.execute();
    }

    /**
     * Reconciles each playlist row's cache entry with the disk, the network and the player. A
     * saved entry stays saved only on Wi-Fi with its file present. DOWNLOADED becomes saved under
     * those conditions and NONE otherwise. QUEUED is queued again when online. Rows other than the
     * playing one lose PLAYING or STREAMING, and the playing row gets STREAMING, PLAYING or
     * PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Fields are read once into locals, so a playlist swap on the main thread mid-loop
            // does not change which list this run walks.
            Playlist currentPlaylist = Radio53205.this.playlist;
            boolean changed = false;
            if (currentPlaylist != null && Radio53205.this.audioCacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean allowedToDownload = NetworkState.isOnline();
                AudioService audioService = Radio53205.this.audioService;
                if (audioService != null) {
                    boolean playlistMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // row matches and trackMatch stays false.
                    AudioItem activeItem = playlistMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean trackMatch = audioItem.matches(activeItem);
                            if (Radio53205.this.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = Radio53205.this.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    // For example, a saved row with wifi false is unsaved even if
                                    // its file exists, and changed becomes true.
                                    if (!(wifi && Radio53205.this.cacheFileExists(cacheItem.fileName))) {
                                        Radio53205.this.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && Radio53205.this.cacheFileExists(cacheItem.fileName)) {
                                        Radio53205.this.audioCacheService.setSaved(url, true);
                                    } else {
                                        Radio53205.this.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (allowedToDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        Radio53205.this.audioCacheService.queueDownload(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistMatch || !trackMatch)) {
                                    Radio53205.this.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playlistMatch && trackMatch) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the matching row's state unchanged;
                                    // only playing and paused states are written.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                Radio53205.this.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded checks run. No queued,
                    // playing or paused states change.
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (Radio53205.this.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = Radio53205.this.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (wifi && Radio53205.this.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    Radio53205.this.audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifi && Radio53205.this.cacheFileExists(cacheItem.fileName)) {
                                        Radio53205.this.audioCacheService.setSaved(url, true);
                                    } else {
                                        Radio53205.this.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (Radio53205.this.playlist != null) {
                AudioCacheService cacheService = Radio53205.this.audioCacheService;
            }

            // The result says whether any entry changed, so onPostExecute can skip redrawing the
            // list when nothing did.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Only an uncancelled task with changes redraws the list, so a task replaced by
            // syncCache does not redraw with stale results.
            if (!this.isCancelled() && changed && Radio53205.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Radio53205.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    static {
        // Runs once per class load, before any instance exists, so the helper is ready for
        // isParentReachable.
        enabled = true;
        helper = new AndromoActivity.ActivityHelper();
    }
}
