/*
 * Drives a screen that lists radio stations from a playlist, plays them through a bound
 * AudioService, and keeps per-track cache state in a bound AudioCacheService. onCreate builds the
 * playlist directly from resource arrays, or asks the Radio53204_PlaylistManager service to load
 * or expand it. In that case the result comes back as a local broadcast to
 * PlaylistManagerReceiver, which installs the list in the adapter and in the audio service.
 * onStart binds both services and registers three local receivers, and onStop releases them, so
 * playback commands go out as intents to the service while the UI follows its state, position,
 * now-playing and error broadcasts. Context-menu actions set sounds through SetRingtoneService
 * after permission checks, share text, manage downloads, and open a track-info dialog whose data
 * onPrepareDialog fetches in the background.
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the play, pause and stop buttons, and it is also the
 * adapter's item-click and context-menu listener. List taps therefore arrive in onItemClick, and
 * long-presses arrive in onCreateContextMenu with the row position.
 */
public class Radio53204 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Request code passed to startActivityForResult when the system write-settings screen is
     * opened. onActivityResult looks for it before resuming the pending sound action.
     */
    final private static int WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent named
     * "material" can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheListener pendingAction;
    /**
     * -1 means the label id has not been looked up yet. onCreate fills it from AppLabelHelper, and
     * both share paths use it for their fallback text.
     */
    int appTitleIndex = -1;
    /**
     * The sound type waiting for a permission answer: 1 for ringtone, 2 for notification, 3 for
     * alarm. Together with pendingItemIndex, -1 means nothing is pending, and every path that ends
     * a request sets both back to -1.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so rapid messages replace each other instead of queuing.
     */
    private Toast toast = null;
    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceStartRequested is set as soon as
     * bindService is called, so onStart does not bind twice and onStop still unbinds a connection
     * that has not completed yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Holds the return value of bindService, so it is true from the moment a binding is made, not
     * from when the cache service connects.
     */
    private boolean cacheServiceBound = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These flags decide which context-menu entries appear and whether their actions run. With
     * these values the ringtone, notification and alarm entries are never added, and share is.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog and onSaveInstanceState look up its
     * child views.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog (id 2). They are filled before showDialog(2), read by
     * onPrepareDialog, and saved in and restored from the instance state so the dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is shown. null means no fetch
     * is running. It is saved in the instance state, so a recreated activity that restores it
     * forces a playlist load and restarts the fetch when dialog 3 is prepared again.
     */
    AudioItem pendingItem;
    /**
     * The background fetch in progress. Every fetch callback checks it for null or cancelled
     * first, so results that arrive after showTrackInfo, cancellation or onDestroy are dropped.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URL by hasNewHtml, and saved and restored under the "LastBad7Html"
     * key.
     */
    volatile String lastHtml;
    boolean showingTrackInfo;
    /**
     * Set to true when a non-configuration instance is being retained, and set back to false in
     * onPause.
     */
    private boolean retainingInstance;
    private boolean playFirstOnConnect;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Background callbacks post their dialog and UI
     * work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * used once, either when the service connects or when the adapter is refreshed with a service
     * present, and then set back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on each successful bind: it stores the service, brings the controls up to date,
        // reconciles the activity's playlist with the one the service holds, and then performs any
        // pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service instance out of the binder. Every use below still checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            syncPlaybackUi();
            // When the service is on this list and paused, the time label starts blinking to show
            // the pause.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }
            // If the service already holds a non-empty copy of the same playlist, the activity
            // adopts the service's object so its current index and state win. If the service has
            // no list or an empty one, the activity's list is pushed into it. A different
            // non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        // Just restore playlist information.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null)
                            listAdapter.setPlaylist(newPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent takes precedence over
                // playFirstOnConnect. Both are cleared afterwards so that a later reconnect does
                // not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is pointed at "audio_cache.dat" and this screen's
            // "Radio53204_cache.dat" is preloaded before syncCache walks the playlist against the
            // cache entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Radio53204_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // pendingAction is tied to the cache service, so it is dropped when that connection
            // goes away.
            pendingAction = null;
        }
    };
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton stopButton;
    /**
     * Each BlinkTimer tick flips the time label between visible and invisible. It is started on
     * pause, and stopped on prepare, play, stop and in onStop, where the label is also made
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the elapsed time once a second while the service is playing. It reschedules itself
     * on the seek bar, or on the time label when there is no seek bar, and stops rescheduling as
     * soon as the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    // -1 from the service means there is no position. It is shown as "0:00", and
                    // the seek bar receives the -1 unchanged.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeString = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(timeString);
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        String timeString = "0:00";
                        setCurrentTimeText(timeString);
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        String timeString = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(timeString);
                    }
                    else {
                        String timeString = "0:00";
                        setCurrentTimeText(timeString);
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * The last text given to the title view. It is saved and restored with the instance state and
     * compared with the no_track string when playback stops.
     */
    private String statusText;
    private CacheSyncTask cacheTask;

    /**
     * Builds the share and status line. With title "Song", album "LP", artist "Band" and info
     * "Live", the text is "Song (LP, Band, Live)"; with only an artist it is "Song (Band)". A web
     * item gets a space and its URI appended. With no title the URI alone is used, and a null or
     * empty URI becomes "". A non-empty result is wrapped in the listening_to format; otherwise,
     * as for a null item, it is "".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                // The item's year field supplies the status part that is shown after album and
                // artist.
                String shoutcastStatus = item.year;
                boolean hasAlbumTitle = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtistName = (artistName != null && artistName.length() > 0);
                boolean hasShoutcastStatus = (shoutcastStatus != null && shoutcastStatus.length() > 0);
                if (hasAlbumTitle || hasArtistName || hasShoutcastStatus) {
                    nowPlayingText += " (";
                    if (hasAlbumTitle) {
                        nowPlayingText += albumTitle;
                        if (hasArtistName) {
                            nowPlayingText += ", " + artistName;
                        }
                        if (hasShoutcastStatus) {
                            nowPlayingText += ", " + shoutcastStatus;
                        }
                    } else {
                        if (hasArtistName) {
                            nowPlayingText += artistName;
                            if (hasShoutcastStatus) {
                                nowPlayingText += ", " + shoutcastStatus;
                            }
                        } else {
                            if (hasShoutcastStatus) {
                                nowPlayingText += shoutcastStatus;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                if (item.showsUrl()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.url;
                }
            } else {
                // Use the URL rather than the title.
                nowPlayingText = item.url;
                if (nowPlayingText == null || nowPlayingText.length() <= 0)
                    nowPlayingText = "";
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Sets the item at itemIndex as a ringtone (type 1), notification sound (2) or alarm (3) once
     * WRITE_EXTERNAL_STORAGE is granted. The type doubles as the permission request code, which is
     * why onRequestPermissionsResult switches on codes 1 to 3. Without the permission it shows a
     * rationale when Android asks for one, and otherwise requests the permission immediately. With
     * the permission it starts the service right away. A type outside 1 to 3 starts nothing, but
     * the pending values are still cleared.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from pendingType at click time. It is
                                // the value stored above unless another request has replaced it in
                                // the meantime.
                                ActivityCompat.requestPermissions(Radio53204.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Cancel, any other button, or dismissing the dialog all drop the
                                // pending request so that a later permission result does not act
                                // on it.
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // The permission is already held, so the sound is set right away and nothing is left
            // pending.
            switch (type) {
                case 1:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAgeMillis as the
     * maximum age. Callers pass 0 or 86400000 ms (24 × 60 × 60 × 1000, one day). The manager
     * answers with a broadcast; PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand the
     * playlist from the resource arrays instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("quavonix.country.radio.ws.Radio53204.PlaylistManager.action.LOAD", null, this, Radio53204_PlaylistManager.class);
        loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53204_playlist.json");
        loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The same listener handles both buttons and tells them apart by the button id it receives.
     * Dismissing the dialog without a button goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();

    }

    /**
     * Fills the dialog fields from the item and optional listener stats, then, on the main thread,
     * swaps progress dialog 3 for info dialog 2. Clearing trackInfoTask and pendingItem first
     * marks the fetch as finished, so late callbacks of the same task return early and a recreated
     * activity does not restart it.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastStatus = "";
                    // ListenerStats.empty() is compared by reference and stands for "no stats". A
                    // non-empty song title from the stats goes under the item title with a blank
                    // line between. The status block then lists online state, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        shoutcastStatus = (stats.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcastStatus += newline;
                        shoutcastStatus += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcastStatus += newline;
                        shoutcastStatus += getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcastStatus += newline;
                        shoutcastStatus += getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcastStatus += newline;
                        shoutcastStatus += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastStatus = "";
                    }
                    trackInfoShoutcast = shoutcastStatus;
                    // Artist, album and year are emptied so values from an earlier dialog do not
                    // linger; onPrepareDialog hides every empty section.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The shuffle mode is written to both the activity's list and the service's list, which need
     * not be the same object. The mode name is then stored under "PLAYLIST_MODE" in the player
     * preferences. A null or empty toast text shows nothing, which is how the options menu calls
     * it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously and returns only after the value is stored.
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, while the activity's list has its field set
     * directly. The mode name is then stored under "REPEAT_MODE". A null or empty toast text shows
     * no message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * True when html is non-null and differs from lastHtml, so a null lastHtml counts as
     * different. For example, a stream URL checked while lastHtml is null gives true.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Pause is shown and play hidden only when the argument is true and the service holds this
     * activity's list; in every other case play is shown. Callers pass the service's playing flag
     * or a fixed true or false, and the buttons are looked up the first time they are needed.
     */
    private void updatePlayButtons(boolean startService) {
        boolean showPauseButton = (startService && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package. Type and index stay pending so that onActivityResult can check the setting again
     * and continue with setSoundWithPermission.
     */
    private void showWriteSettingsRationale(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this URI is the one the settings screen grants
                                // access for.
                                settingsIntent.setData(Uri.parse("package:quavonix.country.radio.ws"));
                                Radio53204.this.startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Ignores null or empty text. The single cached Toast gets the new text and is shown again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The time label is found lazily and cached. onStop keeps this reference, unlike the title
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A titleColor of -1 means no color was supplied: the primary color of the toolbar theme is
     * used instead, or textColor keeps its current value if the theme attribute does not resolve.
     * SRC_IN tints the play, pause and stop icons in that color while keeping their shapes, and
     * the title and time texts take the same color.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor == -1) {
            final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeId));
            }
        } else {
            textColor = titleColor;
        }

        secondaryColor = textColor;
        // The secondary color starts as textColor and is replaced by the theme's secondary color
        // when the toolbar theme resolves.
        final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeId), textColor);
        }

        // Button colors.
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones, that the device has a phone
     * service. Each failed check shows a toast. Passing all checks starts SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type. The result comes back as a
     * RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        // getRingtoneTypeName accepts only the three RingtoneManager types, and
                        // every caller here passes one of them.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text can still be saved
     * and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the index as current in the activity's list. Then, if the adapter has an item at that
     * index and the service is connected, it hands the list to the service and sends the play
     * action with TRACK_INDEX. startService keeps the service running independently of the
     * binding, and bindService is added only when no binding exists yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // recyclerView is set in onCreate; the adapter may still be missing, in which case nothing
        // is played.
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Send an intent to the AudioService to start.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // syncPlaybackUi rewrites the title only while this field is null. Forgetting the
            // cached view therefore lets the new now-playing text replace the old title.
            trackTitleView = null;
            // Bind to the service using the general start request if necessary.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized name for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds an empty playlist shell with this screen's id, the current shuffle mode and repeat
     * OFF, and publishes it through the manager's static slot. It then asks the manager to fill
     * the shell from the four resource arrays and save it as JSON. The shell is in place before
     * the EXPAND intent is sent. The refresh item then shows progress until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("quavonix.country.radio.ws.Radio53204.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53204_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio53204/radio_playlist_328279_271569_53204";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio53204_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53204_track_files);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53204_track_titles);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53204_track_descriptions);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53204_track_types);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53204_playlist.json");
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshProgress();
    }

    /**
     * Refresh the Adapter for the playlist and restore the scroll position.
     */
    private void refreshPlaylistAdapter() {
        // Called before the layout exists would do nothing, so the method simply returns when
        // there is no list view.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both click and context-menu
        // listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53204);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) listAdapter.setPlaylist(playlist);
        }
        // Get the scroll position from shared preferences.
        SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
        // Restores the row saved by savePlaybackState, or row 0 when nothing was saved.
        if (activityPrefs != null) {
            int listIndex = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Auto-play after a refresh happens only when the service is stopped, or paused on a
        // different list, so a session of this same list that is playing or paused is not
        // restarted. autoPlayTrack is cleared whether or not it played. When neither request is
        // pending, the method returns before playFirstOnConnect is touched.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    playTrack(0);
            } else {
                return;
            }
            playFirstOnConnect = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53204_activity_title);
    }

    /**
     * Preferences file that setPlaylistMode and setRepeatMode write the modes to. It is separate
     * from the activity-private preferences that hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("quavonix.country.radio.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the activity's list first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the
     * activity-private preferences that refreshPlaylistAdapter reads. When a playlist exists, the
     * playback state name and current index are stored too. Nothing is saved before layoutManager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor editor = activityPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when the service holds the same playlist as this screen, whether or not audio is
     * actually playing. Most UI updates check it so that another screen's playback does not drive
     * these controls.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Process results from permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the sound types passed by setSoundWithPermission. An empty
        // grantResults array, as for an interrupted request, counts as not granted and starts
        // nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared after every result, including codes handed to the superclass.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access is reported as available.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means there
     * is no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Exists only after onCreateOptionsMenu has kept the refresh item. startProgressWhenReady
     * remembers a progress request made before then, needRefreshAction decides whether the refresh
     * item stays in the menu, and playlistExpandable is true when the playlist comes from the
     * manager.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Expands the refresh item's action view when the menu is ready. Otherwise it sets a flag that
     * onCreateOptionsMenu uses once the item exists.
     */
    private void updateRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if there is one, and drops any deferred start so a later menu
     * creation shows no progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings title, elapsed time and buttons in line with the service, and does nothing unless the
     * service holds this activity's list. The title is written only while trackTitleView is null,
     * which playTrack and onStop arrange. A track with no position shows "0:00", and no track at
     * all resets the label to "0:00".
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int position = audioService.getPosition();
                String positionString;
                if (position != -1) {
                    positionString = TimeFormatter.format(position);
                }
                else {
                    positionString = "0:00";
                }
                setCurrentTimeText(positionString);
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's playlist through the manager's static slot and asks it to save that
     * list to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("quavonix.country.radio.ws.Radio53204.PlaylistManager.action.SAVE", null, Radio53204.this, Radio53204_PlaylistManager.class);
        saveIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53204_playlist.json");
        Radio53204_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands a newly loaded list to the service while keeping the service on the track it was on.
     * If the service's list equals the activity's playlist field, nothing is remapped. If it
     * differs and is not the same playlist, the method returns without touching the service.
     * Otherwise, the service's playback state is copied into the new list before the list is
     * installed with player type 3.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item. If
                    // it does not, that item is looked up in the new list first by identity and
                    // then by URL. For example, an item that moved from row 4 to row 2 makes the
                    // index 2. An index that isValidIndex rejects leaves the new list's current
                    // index unchanged.
                    int currentTrackIndex = serviceList.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(serviceItem.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index means the adapter reported no usable row, so nothing is played.
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info) and the item id carries the row position, which
        // onContextItemSelected reads back. The ringtone entry also requires phone service. An
        // item that cannot be read still gets the sound and share entries under a generic header.
        if (playlist != null) {
            if (playlist != null && playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries created here carry the row position as their item id; an id of -1 is passed to
        // the superclass unhandled.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        String shareText;
        Intent intent;
        switch (id) {

            // Cases 1 to 3 check the enabled flag again. Write-settings access is checked first,
            // and the storage permission is then checked inside setSoundWithPermission. A disabled
            // entry breaks out and is still reported as handled.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        showWriteSettingsRationale(1, position);
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        showWriteSettingsRationale(2, position);
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        showWriteSettingsRationale(3, position);
                    return true;
                }
                break;
            case 4:
                // Shares the row's formatted text, or the app label under listening_to when that
                // text is empty. A missing playlist or item shows a toast and starts no activity.
                if (shareMenuEnabled) {
                    intent = null;
                    shareText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppLabelHelper.getLabel(Radio53204.this, appTitleIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Track info: the item is stored as pendingItem and progress dialog 3 is shown;
            // onPrepareDialog for dialog 3 starts the fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Restarts progress from 0. When the row is the current track of the list the service
            // is playing, the player seeks to 0 and the cached progress is reset too; otherwise
            // only the cached progress is reset. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Downloads the row and plays it when done. Live streams and items that are not
            // downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // The cache service receives a PendingIntent that sends the PLAY action
                        // for this row to AudioService, with what is needed to reload the
                        // playlist: its id, the manager's action prefix, the title, and a second
                        // PendingIntent that loads the JSON file. NotificationIds.next() supplies
                        // a separate request code for each of the two PendingIntents.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("quavonix.country.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", position);
                        playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio53204_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio53204_PlaylistManager.createLoadIntent(this, "Radio53204_playlist.json");
                        playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent notificationIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (notificationIntent != null) {
                            // Without a bound cache service, the same request is sent as a
                            // DOWNLOAD intent with AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, notificationIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", notificationIntent);
                                startService(downloadIntent);
                            }
                            String downloadEventName = getAnalyticsEventName();
                            String downloadActivityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queues the download without auto-play, either through the bound cache service or
            // through a DOWNLOAD intent with AUTOPLAY set to false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null)
                            audioCacheService.queueDownload(audioItem.url);
                        else {
                            Intent downloadIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            // Deletes the cached file, through the service when bound or a DELETE intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                        else {
                            Intent deleteIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            // Pause (16) and stop (17) act only when the row is the current track of the list the
            // service is playing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                                          this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
            }
            return true;
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                                          this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
            }
            return true;
            // Both ids play the row exactly as a tap would.
            case 14:
            case 15:
                playTrack(position);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                return true;
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();
        } else {
            return;
        }
        String activityTitle;
        String eventName;
        // Play pushes the activity's list into the service and plays its current index, or index 0
        // when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Send an intent to the AudioService to start.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                startService(intent);
                eventName = getAnalyticsEventName();
                activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing
            // list or mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio53204_activity_title);
        // The control bar is inflated from radio_controls into the stub. NO_ID leaves the inflated
        // root with the id from its own layout, and the stub is hidden if nothing was inflated.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsInflated = musicControlsStub.inflate();
            if (musicControlsInflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain the list view, because later code uses recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Cache the app title index.
        if (appTitleIndex == -1)
            appTitleIndex = AppLabelHelper.getLabelId(this);

        // Restore instance state
        boolean forcePlaylistLoad = false;
        // Restores dialog contents and refresh state. A restored pendingItem means an info fetch
        // was in progress, so forcePlaylistLoad makes the playlist load use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                forcePlaylistLoad = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent used to start or restart this activity, if any.
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreating the activity after rotation does
        // not request auto-play again.
        if (intent != null && savedInstanceState == null) {
            int restoredTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = restoredTrackIndex;
            Boolean startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // When the manager is already loading, no second request is made. Only the refresh flags
        // are restored, and progress is shown if it is expanding. A playlist that is not
        // expandable is built from the resource arrays in place, with no broadcast round trip.
        boolean isLoading = Radio53204_PlaylistManager.isLoading(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53204_track_types, R.array.Radio53204_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when the dialog is showing or a fetch was pending, and
                // otherwise 86400000 ms, which is one day.
                loadPlaylist(showingTrackInfo || forcePlaylistLoad ? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio53204/radio_playlist_328279_271569_53204";
                Playlist.PlaylistExpander mediaExpander = expander.withResources(this, R.array.Radio53204_track_files, R.array.Radio53204_track_titles, R.array.Radio53204_track_descriptions, R.array.Radio53204_track_types);
                mediaExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                mediaExpander.shuffleMode = getPlaylistShuffleMode();
                mediaExpander.repeatMode = Playlist.RepeatMode.OFF;
                mediaExpander.ownerClassName = getClass().getName();
                playlist = mediaExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio53204_track_types, R.array.Radio53204_track_files);
                if (playlistExpandable)
                    needRefreshAction = true;
            }
            if (Radio53204_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Record the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 makes the toolbar theme supply the colors until onToolbarSwatchReady provides a title
        // color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory;
        AlertDialog dialog;
        switch (id) {
            // Dialog 2 shows track info. Both OK and cancel clear showingTrackInfo, so the dialog
            // is not restored after recreation.
            case 2:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                return dialog;
            // Dialog 3 is the indeterminate progress shown while info loads. Cancelling it cancels
            // the running task with interruption and forgets the pending item; without a task, the
            // cancel leaves everything as it is.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown as an action with the share icon; when shareMenuVisible
        // is false it is removed instead.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when the playlist comes from the manager. A progress request
        // deferred before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so that its callbacks find trackInfoTask null and return instead
        // of touching this destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        // The shuffle cases leave handled false, so those items also reach the superclass; the
        // repeat cases count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Prefers the service's now-playing text unless it is empty or equals the no_track
            // string, and appends the URL for items that show it. Without a service track, the
            // activity's current item is formatted instead, and an empty result falls back to the
            // app label.
            case R.id.share: {
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    boolean isRemote = audioItem.showsUrl();
                    if (isRemote) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.url;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = getNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, AppLabelHelper.getLabel(Radio53204.this, appTitleIndex));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh first saves the scroll position and playback state, then re-expands the
            // playlist from the resource arrays.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so returning to the screen restores it
        // through refreshPlaylistAdapter.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each optional section (artist, album, year, status, description) is shown with
                // its heading and separator only when its text is non-empty, and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    String titleText;
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(titleText);
                    }
                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistSeparator != null)
                            artistSeparator.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistSeparator != null)
                            artistSeparator.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);

                    }
                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumSeparator != null)
                            albumSeparator.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumSeparator != null)
                            albumSeparator.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearSeparator != null)
                            yearSeparator.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearSeparator != null)
                            yearSeparator.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastSeparator != null)
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastSeparator != null)
                            shoutcastSeparator.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionSeparator != null)
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog has laid out the new
                            // text; scrolling earlier could not reach the saved offset.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionSeparator != null)
                            descriptionSeparator.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                    break;
                }
                break;
            }
            case 3: {
                // Chooses how to fetch info: live streams go through Downloader, asset files
                // through AssetInfoTask, and other items through RemoteInfoLoader. Every result is
                // posted through handler to the main thread before the dialogs change.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A stream whose URL equals lastHtml is shown at once without stats; any
                        // other stream URL is downloaded and treated as a playlist first.
                        if (hasNewHtml(item.url)) {
                            pendingItem = item;
                            Downloader listener = new Downloader(new Downloader.Listener() {
                                @Override
                                public void onNotPlaylist() {
                                    final AudioItem listenerItem = item;
                                    String message;
                                    message = item.url + "\n" +
                                            getString(R.string.playlist_not_found);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    trackInfoTitle = listenerItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = message;
                                    trackInfoDescription = listenerItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onProgressUrl(String url) {
                                }

                                @Override
                                public void onMedia(ArrayList<String> urls) {
                                    // We got a list of media file URLs. Go to the first one.
                                    if (urls.size() >= 1) {
                                        Downloader listener = new Downloader(new Downloader.Listener() {
                                            @Override
                                            public void onNotPlaylist() {
                                                trackInfoTask = null;
                                                pendingItem = null;
                                                if (handler != null) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            removeDialog(3);
                                                            if (handler != null) {
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        showTrackInfo(item, ListenerStats.empty());
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onProgressUrl(String url) {
                                            }

                                            @Override
                                            public void onMedia(ArrayList<String> urls) {
                                            }

                                            @Override
                                            public void onDataProcessed() {
                                                // A task that was cancelled or replaced is dropped
                                                // here instead of reopening the dialog.
                                                if (trackInfoTask == null || trackInfoTask.isCancelled()) {
                                                    trackInfoTask = null;
                                                    pendingItem = null;
                                                    return;
                                                }
                                                if (handler != null) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showTrackInfo(item, ListenerStats.empty());
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onStatsData(final ListenerStats stats) {
                                                if (handler != null) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showTrackInfo(item, stats);
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onError(String error) {
                                                if (trackInfoTask == null || trackInfoTask.isCancelled()) {
                                                    trackInfoTask = null;
                                                    pendingItem = null;
                                                    return;
                                                }
                                                if (handler != null) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            removeDialog(3);
                                                            // Ignore the error and show the track without stats.
                                                            showTrackInfo(item, ListenerStats.empty());
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                        trackInfoTask = listener;
                                        listener.execute(urls.get(0));
                                    }
                                    // No URLs.
                                    else {
                                        trackInfoTask = null;
                                        pendingItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    String message = item.url + "\n" +
                                                            getString(R.string.no_media_found);
                                                    trackInfoTitle = item.title;
                                                    trackInfoAlbum = "";
                                                    trackInfoArtist = "";
                                                    trackInfoYear = "";
                                                    trackInfoShoutcast = message;
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    if (handler != null) {
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                showDialog(2);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onDataProcessed() {
                                    if (trackInfoTask == null || trackInfoTask.isCancelled()) {
                                        trackInfoTask = null;
                                        pendingItem = null;
                                        return;
                                    }
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                showTrackInfo(item, ListenerStats.empty());
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onStatsData(ListenerStats stats) {
                                }

                                @Override
                                public void onError(String error) {
                                    if (trackInfoTask == null || trackInfoTask.isCancelled()) {
                                        trackInfoTask = null;
                                        pendingItem = null;
                                        return;
                                    }
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                showTrackInfo(item, ListenerStats.empty());
                                            }
                                        });
                                    }
                                }
                            });

                            // Stored before execute so the callbacks' checks on trackInfoTask see
                            // this task.
                            trackInfoTask = listener;
                            listener.execute(item.url);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                // Uses the metadata's album, artist and year under the item's
                                // title; missing values are "". No metadata is handled as an error.
                                if (metadata == null) {
                                    onError();
                                    return;
                                }
                                pendingItem = null;
                                if (trackInfoTask == null || trackInfoTask.isCancelled()) {
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    return;
                                }
                                trackInfoTitle = item.title;
                                final String album = metadata.album;
                                trackInfoAlbum = (album != null ? album : "");
                                final String artist = metadata.artist;
                                trackInfoArtist = (artist != null ? artist : "");
                                final String year = metadata.year;
                                trackInfoYear = (year != null ? year : "");
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            private void onError() {
                                // On failure, a dialog still opens when the item has a
                                // description, showing just title and description; otherwise only
                                // the progress dialog is removed.
                                if (trackInfoTask == null || trackInfoTask.isCancelled()) {
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    return;
                                }
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            if (item.description.length() > 0) {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                if (handler != null) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showingTrackInfo = true;
                                                            showDialog(2);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // An asset's path is the playlist folder, a "/" and the item URL, unless
                        // the folder is null or empty. For example, folder "music" and URL "a.mp3"
                        // give "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            trackInfoTask = infoTask;
                            try {

                                String folder = playlist != null ? playlist.folder : null;
                                String path = item.url;
                                if (folder != null && !("".equals(folder)))
                                    path = folder + "/" + path;
                                infoTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showingTrackInfo = true;
                                                        showDialog(2);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoLoader infoTask = new RemoteInfoLoader(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.url);
                        }
                    }
                } else {
                    // With no pending item, as after a recreation that restored none, the progress
                    // dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For a manager-backed playlist, the stored status decides what happens: EXPANDED expands
        // again, SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Radio53204_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining an instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save custom values into the bundle
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start, so preference changes apply after returning
        // to the screen.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Create the local broadcast receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.Radio53204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.country.radio.ws.Radio53204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.country.radio.ws.Radio53204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.country.radio.ws.Radio53204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.country.radio.ws.Radio53204.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date right away if the service was already connected.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending time ticks and the blinker are stopped so that no callbacks run while the screen
        // is hidden.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
        }
        // A manager-backed playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio53204_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Cancel the cache update task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the audio service when we stop.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Remove the local broadcast receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Forgetting these views makes the next syncPlaybackUi look them up and rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch color of -1 means no swatch, so the control bar keeps its background, while the
        // title color is still applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper for "material".
        if (!activityHelper.isReachable(this, "material"))
            return false;
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Only one sync runs at a time: a previous run is cancelled before the new one starts.
     */
    private void syncCache() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles every playlist item's cache entry with the files on disk and with the service's
     * playback. It runs off the main thread and reports through a Boolean whether anything
     * changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio53204 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // networkCachingAllowed comes from the Wi-Fi check and networkDataAllowed from the
            // online check.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean networkCachingAllowed = NetworkState.isWifi();
                boolean networkDataAllowed = NetworkState.isOnline();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For a different list, the current track is AudioItem.empty(); isCurrentTrack
                    // is acted on only when currentPlaylist is true.
                    AudioItem currentTrack = (currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    final int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.url;
                        boolean isCurrentTrack = item.matches(currentTrack);
                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            // A saved entry stays saved only on Wi-Fi with a non-empty file name
                            // whose file exists; otherwise it is marked unsaved.
                            if (cacheItem.saved) {
                                // Mark it unplayable unless the cached file can be used.
                                boolean hasCachedFile = networkCachingAllowed &&
                                                        activity.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(activity.audioCacheService.
                                                                getFilePath(cacheItem.fileName)).exists();
                                if (!hasCachedFile) {
                                    activity.audioCacheService.setSaved(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry becomes saved under the same file test;
                                // otherwise its state is reset to NONE. Either way the row counts
                                // as changed.
                                boolean turnOnPlayer = networkCachingAllowed &&
                                                       activity.audioCacheService != null &&
                                                       cacheItem.fileName != null &&
                                                       cacheItem.fileName.length() > 0 &&
                                                       new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (turnOnPlayer) {
                                    activity.audioCacheService.setSaved(fromUri, true);
                                }
                                else {
                                    // No file, so reset the cache state.
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are queued again while online, but only for
                            // downloadable, non-live items.
                            if (networkDataAllowed && state == CacheItem.CacheState.QUEUED) {
                                // Queue the download again.
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.queueDownload(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on a row that is not the
                                // service's current track is turned into STOPPED.
                                if (!currentPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing, and
                        // PAUSED while paused.
                        if (currentPlaylist && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                CacheItem.CacheState state = audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setStatus(fromUri, state);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded file checks are applied.
                    final int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.url;
                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.saved) {
                                // Mark it unplayable unless the cached file can be used.
                                boolean hasCachedFile = networkCachingAllowed &&
                                                        activity.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(activity.audioCacheService.
                                                                getFilePath(cacheItem.fileName)).exists();
                                if (!hasCachedFile) {
                                    activity.audioCacheService.setSaved(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean turnOnPlayer = networkCachingAllowed &&
                                                       activity.audioCacheService != null &&
                                                       cacheItem.fileName != null &&
                                                       cacheItem.fileName.length() > 0 &&
                                                       new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (turnOnPlayer) {
                                    activity.audioCacheService.setSaved(fromUri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object o) {
            // The list is redrawn only for a run that was not cancelled and changed something.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.country.radio.ws.Radio53204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity's list is replaced, so it compares against the
                // previous list. It is true when the service has no list or already holds that
                // previous list.
                boolean newPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Taken before the replacement, so the loaded list inherits the shuffle mode of
                // the previous list, while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist playlist = Radio53204_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio53204.this.playlist = playlist;
                    Radio53204.this.playlist.repeatMode = repeatMode;
                    Radio53204.this.playlist.shuffleMode = shuffleMode;
                    // Set the restored playlist in the service.
                    applyPlaylistToService(Radio53204.this.playlist);
                    refreshPlaylistAdapter();
                    // The loaded list, now carrying the current modes, is saved back to the JSON
                    // file.
                    savePlaylist();
                    // If the current service playlist matches, then
                    // override everything else with what the service
                    // thinks is currently playing.
                    if (newPlaylist) {
                        audioService.setPlaylist(Radio53204.this.playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("quavonix.country.radio.ws.Radio53204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("quavonix.country.radio.ws.Radio53204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, except that no save is requested here and the
                // refresh progress is stopped afterwards.
                boolean newPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist playlist = Radio53204_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio53204.this.playlist = playlist;
                    Radio53204.this.playlist.repeatMode = repeatMode;
                    Radio53204.this.playlist.shuffleMode = shuffleMode;
                    // Set the restored playlist in the service.
                    applyPlaylistToService(Radio53204.this.playlist);
                    refreshPlaylistAdapter();
                    // If the current service playlist matches, then
                    // override everything else with what the service
                    // thinks is currently playing.
                    if (newPlaylist) {
                        audioService.setPlaylist(Radio53204.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("quavonix.country.radio.ws.Radio53204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("quavonix.country.radio.ws.Radio53204.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
                if (status != null) {
                   // Only an expansion error stops the refresh progress; save and load errors
                   // change nothing on screen.
                   switch (PlaylistStatus.valueOf(status)) {
                       case ERROR_SAVING:
                       case ERROR_LOADING: {
                           break;
                       }
                       case ERROR_EXPANDING: {
                           stopRefreshProgress();
                           break;
                       }
                       default:
                           break;
                   }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays a different list, so another screen's
            // playback does not change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's text as the title, switches to the pause
                    // button, stops blinking, and resets the position to "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            final String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Stopped resets position and buttons and stops blinking. It also clears the
                    // title unless the title is the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // After any state change the cache marks are synced and the rows redrawn so each
                // shows its state.
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                String timeString;
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
                else {
                    position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                    timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, new text
                // clears the title unless the title currently shows no_track.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                    trackText = "";
                }
                setTrackTitle(trackText);
            } else if ("quavonix.country.radio.ws.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; an error without a message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
