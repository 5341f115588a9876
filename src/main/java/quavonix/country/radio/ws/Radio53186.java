/*
 * Runs a radio screen that lists the playlist's tracks and stations, plays them through
 * AudioService, and shows download and cache state through AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes that work, so each
 * start is paired with a stop. The playlist is either built at once from resource arrays or loaded
 * and expanded by the PlaylistManager service, whose broadcasts replace the activity's playlist
 * and pass it on to the audio service. Playback broadcasts drive the play and pause buttons, the
 * elapsed time text, blinking while paused, and a background CacheSyncTask that matches cache
 * states against files on disk. The context and options menus send track actions such as
 * ringtones, sharing, downloads and track info through permission checks, dialogs and service
 * intents.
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

import quavonix.country.radio.ws.AudioService.PlaybackState;
import quavonix.country.radio.ws.CacheItem.CacheState;
import quavonix.country.radio.ws.Playlist.AdvanceReason;
import quavonix.country.radio.ws.Playlist.RepeatMode;
import quavonix.country.radio.ws.Playlist.ShuffleMode;

/**
 * Implements the button click listener and the list adapter's item click and context menu
 * callbacks, so the adapter reports taps and long presses to this activity by row position.
 */
public class Radio53186 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sharedDefaults = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set by audioServiceConnection when the bind completes and cleared in onDestroy. It stays
     * null until the service connects, so the methods that use it check for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives. onStop
     * unbinds the cache service only while this is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private Radio53186.SetRingtoneReceiver setRingtoneReceiver;
    private Radio53186.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: syncCache cancels any previous task before it starts a new
     * one, and onStop cancels the current task.
     */
    private Radio53186.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * State behind the track info dialog (id 2). onSaveInstanceState saves these strings and the
     * scroll offset, and onCreate reads them back, so onPrepareDialog can refill the dialog after
     * a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is loading. A non-null value means a load is
     * pending; it is saved under GettingTrackInfo, and onCreate then reloads the playlist with a
     * zero age limit.
     */
    AudioItem trackInfoItem;
    /**
     * Background task that loads track info. It is cancelled when the progress dialog is cancelled
     * and when the activity is destroyed.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Compared by hasNewHtml; a live stream whose URL equals this value skips the download and
     * goes straight to showTrackInfo with empty stats.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that PlaylistManager has to expand.
     * The list then arrives by broadcast, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress that came before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. Without it the item is removed and
     * refreshMenuItem stays null, so showRefreshAction only records its request.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible. Both dialog buttons clear it, and
     * onSaveInstanceState stores it so the dialog state survives rotation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It can be a different object from the service's playlist, so
     * comparisons go through isSamePlaylist rather than reference equality.
     */
    private Playlist playlist;
    private CacheListener trackInfoLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the label has not been looked up; onCreate fills it from AppLabelHelper, and the
     * share fallbacks use it.
     */
    int appLabelId = -1;
    /**
     * These two fields carry a ringtone request across the permission dialog and the system
     * settings screen. -1 means no request, and every path that finishes or drops a request resets
     * both. pendingRingtoneType actually holds the playlist position of the chosen row.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused, so a quick series of messages replaces the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * applyThemeColors replaces this when a toolbar color is passed in or the toolbar theme
     * resolves. Otherwise the initial value tints the controls.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceStartRequested records that bindService was called even if the connection has not
     * arrived yet. onStop unbinds when either flag is set, so a bind still in progress is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Holds the visibility the blink runnable applies on its next tick: true means VISIBLE, false
     * means INVISIBLE.
     */
    private boolean timeTextVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever runs
     * first with both a playlist and a connected service uses it once: onServiceConnected or
     * refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Receives the AudioService once bindService completes. It links the service's playlist with
     * this screen's playlist and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceReference.get() can give null, and the checks below allow that case.
            Radio53186.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Radio53186.this.serviceBound = true;
            Radio53186.this.refreshPlaybackUi();
            // If the service is paused on this same playlist, the elapsed time starts blinking
            // again.
            if(Radio53186.this.audioService != null && Radio53186.this.isPlayingCurrentPlaylist() && Radio53186.this.audioService.getState() == PlaybackState.Paused) {
                if(Radio53186.this.blinkRunnable != null) {
                    Radio53186.this.blinkRunnable.start();
                }
            }

            // Links the two playlists. A service with no playlist or an empty one gets this list
            // without auto-play. If the service already holds the same playlist, the activity
            // adopts the service's instance so both share the current index and state, and the
            // adapter is pointed at it. A different non-empty playlist in the service is left
            // untouched.
            if(Radio53186.this.playlist != null && Radio53186.this.audioService != null) {
                Playlist serviceList = Radio53186.this.audioService.getPlaylist();
                if(serviceList == null || serviceList.size() == 0) {
                    Radio53186.this.audioService.setPlaylist(Radio53186.this.playlist);
                    // playerType is set to 3 wherever this screen hands the service a playlist,
                    // the same value sent as the PLAYER_TYPE extra in play intents.
                    Radio53186.this.audioService.playerType = 3;
                    Radio53186.this.audioService.setAutoPlay(false);
                } else if(Radio53186.this.playlist.isSamePlaylist(serviceList)) {
                    Radio53186.this.playlist = serviceList;
                    Radio53186.this.audioService.playerType = 3;
                    Radio53186.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)Radio53186.this.playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An explicit track index takes priority over autoPlayPending, and both are
                // cleared afterwards, so auto-play fires at most once per launch.
                if(Radio53186.this.autoPlayTrackIndex >= 0) {
                    Radio53186.this.playTrack(Radio53186.this.autoPlayTrackIndex);
                    Radio53186.this.autoPlayTrackIndex = -1;
                    Radio53186.this.autoPlayPending = false;
                } else if(Radio53186.this.autoPlayPending) {
                    Radio53186.this.playTrack(0);
                    Radio53186.this.autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio53186.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service. It selects the named cache data files and then starts a sync, so
     * the list shows cache state as soon as the service can be reached.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio53186.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Radio53186.this.cacheServiceBound = true;
            Radio53186.this.audioCacheService.setCurrent("audio_cache.dat");
            Radio53186.this.audioCacheService.preload("Radio53186_cache.dat");
            // Runs after setCurrent and preload, so the first sync reads cache items from the
            // files just chosen.
            Radio53186.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio53186.this.cacheServiceBound = false;
            // The loader depends on the cache service, so it is dropped together with the
            // connection.
            Radio53186.this.trackInfoLoader = null;
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each BlinkTimer tick flips the time text between VISIBLE (0) and INVISIBLE (4), so
            // two ticks make one blink. The flag is toggled after use, so it always holds the next
            // value to apply.
            if(Radio53186.this.timeCurrentView != null) {
                Radio53186.this.timeCurrentView.setVisibility(Radio53186.this.timeTextVisible?0:4);
                Radio53186.this.timeTextVisible = !Radio53186.this.timeTextVisible;
            }

        }
    });
    /**
     * Polls the service once a second while it plays. It writes the position to the seek bar, if
     * one is cached, and to the time text, then posts itself again only while isPlaying() is true,
     * so the loop ends on its own when playback pauses or stops. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(Radio53186.this.audioService != null) {
                if(Radio53186.this.seekBar != null) {
                    int pos = Radio53186.this.audioService.getPosition();
                    if(pos != -1) {
                        Radio53186.this.seekBar.setProgress(pos);
                        Radio53186.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio53186.this.seekBar.setProgress(pos);
                        Radio53186.this.setTimeText("0:00");
                    }

                    // The next tick is posted on the same view that onStop clears callbacks from,
                    // so leaving the screen stops the loop.
                    boolean refreshTime = Radio53186.this.audioService.isPlaying();
                    if(refreshTime) {
                        Radio53186.this.seekBar.postDelayed(Radio53186.this.progressRunnable, 1000L);
                    }
                } else {
                    int pos = Radio53186.this.audioService.getPosition();
                    if(pos != -1) {
                        Radio53186.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio53186.this.setTimeText("0:00");
                    }

                    boolean refreshTime = Radio53186.this.audioService.isPlaying();
                    if(refreshTime) {
                        Radio53186.this.timeCurrentView.postDelayed(Radio53186.this.progressRunnable, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Builds the share text for one item. With title "Song", album "A", artist "B", year "1999"
     * and a link, the result is "Song (A, B, 1999) " followed by the URI, inside the listening_to
     * string. With only artist and year it is "Song (B, 1999)". An item without a title uses its
     * URI, and a null item gives "".
     */
    private String getListeningText(AudioItem currentAudioItem) {
        String listeningText = "";
        if(currentAudioItem != null) {
            String title = currentAudioItem.title;
            if(title != null && title.length() > 0) {
                listeningText = title;
                String album = currentAudioItem.album;
                String artist = currentAudioItem.artist;
                String year = currentAudioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail is present, and commas go only
                // between the details that are present. For example, album "A" and year "1999"
                // without an artist give "Song (A, 1999)".
                if(haveAlbum || haveArtist || haveYear) {
                    listeningText = listeningText + " (";
                    if(haveAlbum) {
                        listeningText = listeningText + album;
                        if(haveArtist) {
                            listeningText = listeningText + ", " + artist;
                        }

                        if(haveYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    } else if(haveArtist) {
                        listeningText = listeningText + artist;
                        if(haveYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    } else if(haveYear) {
                        // Year alone gives "Song (1999)".
                        listeningText = listeningText + year;
                    }

                    listeningText = listeningText + ")";
                }

                // The URI is appended only when showsUrl() is true, separated by one space.
                if(currentAudioItem.showsUrl()) {
                    if(listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }

                    listeningText = listeningText + currentAudioItem.url;
                }
            } else {
                // An untitled item with no URL leaves the text empty, which the final check turns
                // into "".
                String url = currentAudioItem.url;
                if(url != null && url.length() > 0) {
                    listeningText = currentAudioItem.url;
                }
            }
        }

        // Returning "" rather than the bare listening_to string lets callers detect the empty case
        // and use the app label instead.
        return listeningText.length() > 0 ? this.getString(R.string.listening_to, new Object[]{listeningText}) : "";
    }

    /**
     * Setting a sound needs storage write permission before startSetRingtoneService can run. If it
     * is already granted the service starts at once. Otherwise it asks directly, or, when Android
     * says a rationale should be shown, first shows the confirm dialog whose OK button asks. The
     * answer comes back in onRequestPermissionsResult under the same request code. ringtoneType is
     * passed through as the item index, and the request code picks the sound type.
     */
    private void requestSetRingtone(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative one.
                        // Negative, any other value and a back-press cancel all drop the pending
                        // request, so a later grant cannot start a stale one.
                        switch(which) {
                            case -2:
                                Radio53186.this.pendingRequestCode = -1;
                                Radio53186.this.pendingRingtoneType = -1;
                                break;
                            case -1:
                                // The code sent here comes back to onRequestPermissionsResult,
                                // which uses it to pick sound type 1, 2 or 4.
                                ActivityCompat.requestPermissions(Radio53186.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio53186.this.pendingRequestCode);
                                break;
                            default:
                                Radio53186.this.pendingRequestCode = -1;
                                Radio53186.this.pendingRingtoneType = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio53186.this.pendingRequestCode = -1;
                        Radio53186.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundTypeName
            // accepts. Any other code starts nothing, but the pending state is still cleared
            // below.
            switch(requestCode) {
                case 1:
                    this.startSetRingtoneService(ringtoneType, 1);
                    break;
                case 2:
                    this.startSetRingtoneService(ringtoneType, 2);
                    break;
                case 3:
                    this.startSetRingtoneService(ringtoneType, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * Asks the PlaylistManager service to read the saved playlist file, passing maxSavedAge as the
     * age limit in milliseconds. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * PlaylistManagerReceiver starts an expansion on the second one.
     */
    private void loadPlaylist(long maxSavedAge) {
        Intent loadIntent = new Intent("quavonix.country.radio.ws.Radio53186.PlaylistManager.action.LOAD", (Uri)null, this, Radio53186_PlaylistManager.class);
        loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53186_playlist.json");
        loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedAge);
        this.startService(loadIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog with back goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Clears the pending load, then on the handler's thread removes the progress dialog (id 3),
     * fills the fields that onPrepareDialog reads, and shows the info dialog (id 2). When stats is
     * non-null and is not the ListenerStats.empty() instance (compared by reference), the title
     * gets the stream's song title after a blank line, and the Shoutcast text lists status,
     * current and unique listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.infoLoadTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio53186.this.removeDialog(3);
                    String shoutcast;
                    if(stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        if(stats.getSongTitle().length() > 0) {
                            Radio53186.this.trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        } else {
                            Radio53186.this.trackInfoTitle = item.title;
                        }

                        shoutcast = Radio53186.this.getString(stats.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newline + Radio53186.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)}) + newline + Radio53186.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stats.peakListeners)}) + newline + Radio53186.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stats.maxListeners)}) + newline + Radio53186.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stats.bitrate)});
                    } else {
                        Radio53186.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Radio53186.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for this path.
                    Radio53186.this.trackInfoArtist = "";
                    Radio53186.this.trackInfoAlbum = "";
                    Radio53186.this.trackInfoYear = "";
                    Radio53186.this.trackInfoDescription = item.description;
                    // A new info dialog always opens scrolled to the top; only a dialog restored
                    // after rotation keeps its scroll offset.
                    Radio53186.this.trackInfoScrollY = 0;
                    Radio53186.this.showingTrackInfo = true;
                    Radio53186.this.showDialog(2);
                    Radio53186.this.hasNewHtml(item.url);
                }
            });
        }

    }

    /**
     * Applies the mode to this playlist and also to the service's playlist, because the two can be
     * different objects. It then saves the mode under PLAYLIST_MODE in the audio preferences;
     * commit writes synchronously. A null or empty message shows no toast, which is how the
     * options menu calls it.
     */
    private void setShuffleMode(ShuffleMode mode, String showMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if(this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(showMessage != null && showMessage.length() > 0) {
            this.showToast(showMessage);
        }

    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode instead of by changing its
     * playlist. The mode is saved under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(RepeatMode mode, String showMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(showMessage != null && showMessage.length() > 0) {
            this.showToast(showMessage);
        }

    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when playing is true and
     * the service holds this screen's playlist, so a service busy with another playlist leaves
     * play visible here. The buttons are found lazily and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(showPause?View.GONE:View.VISIBLE);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause?View.VISIBLE:View.GONE);
        }

    }

    /**
     * True for any non-null URL other than the one stored in lastBadHtml; null means there is
     * nothing to load.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Explains why the system write-settings permission is needed, and on OK opens the system
     * screen for this package with request code 50. onActivityResult continues the same ringtone
     * request if the permission was granted. The pending fields carry the request across the
     * screen change, and cancel or negative drops it.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio53186.this.pendingRequestCode = -1;
                        Radio53186.this.pendingRingtoneType = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:quavonix.country.radio.ws"));
                        Radio53186.this.startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        Radio53186.this.pendingRequestCode = -1;
                        Radio53186.this.pendingRingtoneType = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio53186.this.pendingRequestCode = -1;
                Radio53186.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored. The toast is created once with duration 0 (short), and
     * later calls only change its text.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Playlist comparisons below need prepare first.
                Playlist.prepare();
                // If the service's list equals this.playlist, the index step is skipped and only
                // the state is copied. Otherwise the new list must be the same playlist as the
                // service's, or the service keeps its own list and nothing is handed over.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Finds where the service's current track is in the new list. The service's
                    // index is kept if it still names the service's current item. Otherwise the
                    // item is looked up in the new list by item, then by URI. For example, with
                    // service index -1 and the current URL at position 2 of the new list, position
                    // 2 becomes current. No match gives -1, which fails isValidIndex, so the new
                    // list keeps its own index.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if(servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(currentItem);
                            if(servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // The new list takes the service's playback state, so savePlaylistState records
                // the state the service is actually in.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Reached when the service had no playlist or when the checks above passed; the
            // service then plays from the new list object.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }

    }

    /**
     * -1 means no toolbar color was supplied, so the primary color comes from the toolbar theme
     * attribute when it resolves. Otherwise the given color is used. The secondary color starts
     * equal to the primary and is then taken from the theme. Only the primary color is applied
     * here: it tints the play, pause and stop buttons and colors the title and time text.
     */
    private void applyThemeColors(int defaultToolbarColor) {
        int toolbarThemeResId;
        if(defaultToolbarColor == -1) {
            toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(toolbarThemeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeResId));
            }
        } else {
            this.primaryColor = defaultToolbarColor;
        }

        this.secondaryColor = this.primaryColor;
        toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarThemeResId), this.primaryColor);
        }

        ImageView playImageButton = (ImageView)this.findViewById(R.id.play);
        if(playImageButton != null) {
            playImageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseImageButton != null) {
            pauseImageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView)this.findViewById(R.id.track_title);
        if(trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.primaryColor);
        }

        TextView currentTimeTextView = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.primaryColor);
        }

        ImageView stopImageButton = (ImageView)this.findViewById(R.id.stop);
        if(stopImageButton != null) {
            stopImageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks several things before starting SetRingtoneService: external storage must be mounted,
     * a playlist must exist, the index must be valid, the item must not be a live stream, and a
     * ringtone (type 1) needs telephony. Each failure shows a long toast naming the reason. On
     * success the item, the playlist folder and the type go to the service as extras.
     */
    private void startSetRingtoneService(int requestAudioIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if("mounted".equals(storageState)) {
            if(this.playlist != null) {
                AudioItem foundAudioItem = null;
                if(this.playlist.isValidIndex(requestAudioIndex)) {
                    foundAudioItem = this.playlist.getItem(requestAudioIndex);
                }

                if(foundAudioItem != null) {
                    if(foundAudioItem.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), 1).show();
                    } else if(!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", foundAudioItem);
                        setRingtoneIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), 1).show();
        }

    }

    /**
     * The view is looked up on first use and cached. setTimeText also sets timeCurrentView, which
     * refreshPlaybackUi needs before it can post the progress loop.
     */
    private void setTimeText(String timeText) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }

    }

    /**
     * Moves this playlist's current index, reads the row item from the adapter, and sends the
     * service a play intent carrying the index; startService keeps the service running apart from
     * the bind. If not bound yet it also binds, and onServiceConnected then refreshes the UI;
     * otherwise the UI refreshes here. With no adapter item or no service nothing is sent, but the
     * index has already moved.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter listAdapter = (AudioListAdapter)this.playlistView.getAdapter();
        AudioItem item = null;
        if(listAdapter != null) {
            item = (AudioItem)listAdapter.getItem(trackIndex);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            startIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", trackIndex);
            this.startService(startIntent);
            // Clearing the cached title view makes refreshPlaybackUi rewrite the title from the
            // service's now-playing text.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(startIntent, this.audioServiceConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * statusText keeps the title so onSaveInstanceState can restore it and the Stopped and
     * now-playing handlers can compare it with no_track.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    /**
     * Only types 1, 2 and 4 are accepted; any other value throws IllegalArgumentException. The
     * shown callers pass only these three, taken from the request-code mapping.
     */
    private String getSoundTypeName(int soundTypeIndex) {
        int typeNameId;
        switch(soundTypeIndex) {
            case 1:
                typeNameId = R.string.ringtone;
                break;
            case 2:
                typeNameId = R.string.notification_sound;
                break;
            case 4:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundTypeIndex);
        }

        return this.getString(typeNameId);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Builds a playlist with this screen's id, automatic source, the current shuffle mode and
     * repeat off, but without track resources, and publishes it through setCurrentPlaylist. It
     * then asks the manager service to fill it from the four resource arrays and save the result
     * to the playlist file. The PLAYLIST_EXPANDED broadcast installs the list and hides the
     * refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("quavonix.country.radio.ws.Radio53186.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio53186_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio53186/radio_playlist_328279_271569_53186";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaybackMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio53186_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53186_track_files);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53186_track_titles);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53186_track_descriptions);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53186_track_types);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53186_playlist.json");
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, restores the
     * scroll position saved by savePlaylistState, and then runs any pending auto-play. Auto-play
     * starts only when the service is stopped, or paused on a different playlist, so opening the
     * screen does not break into playback of this list. The pending values are cleared either way.
     */
    private void refreshPlaylistView() {
        if(this.playlistView == null) {
            return;
        }

        if(this.playlistView.getAdapter() == null) {
            AudioListAdapter playlistAdapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio53186);
            this.playlistView.setAdapter(playlistAdapter);
        } else {
            AudioListAdapter playlistAdapter = (AudioListAdapter)this.playlistView.getAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        // Reads the row stored under listIndex, defaulting to 0, from this activity's private
        // preferences.
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.playlistLayoutManager != null) {
                this.playlistLayoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrackIndex >= 0) {
                boolean equalPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !equalPlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else {
                if(!this.autoPlayPending) {
                    return;
                }

                boolean equalPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !equalPlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }

    }

    /**
     * Named preferences file that holds the shuffle and repeat modes, separate from this
     * activity's own getPreferences file, which holds the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("quavonix.country.radio.ws.AudioActivity", 0);
    }

    /**
     * Returns the activity playlist's shuffle mode, otherwise the service's, and SEQUENTIAL when
     * neither exists.
     */
    private ShuffleMode getPlaybackMode() {
        ShuffleMode mode = null;
        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible, for example in an empty
     * list) so refreshPlaylistView can scroll back, plus the playlist's playback state name and
     * current index. Runs in onPause and before a refresh expands the playlist.
     */
    private void savePlaylistState() {
        if(this.playlistLayoutManager != null) {
            int firstPos = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service is connected and holds the same playlist as this screen, whether
     * or not audio is playing. AudioServiceReceiver ignores every broadcast while this is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the answer is always true; from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE (0) reports
     * none, which hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)this.getSystemService("phone");
        return telManager == null || telManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view if the menu already exists; otherwise it sets the
     * flag so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * The flag is always cleared, so a collapse that arrives before the menu exists cancels a
     * queued expand.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Changes the UI only when the service is playing this playlist. With a track loaded it fills
     * the title if no title view is cached, shows the position (0:00 when unknown), and restarts
     * the one-second progress loop while playing; removeCallbacks first stops a second loop from
     * running next to an earlier one. Without a track it shows 0:00. It ends by setting the play
     * and pause buttons.
     */
    private void refreshPlaybackUi() {
        if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            boolean active = this.audioService.hasTrack();
            if(active) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int seekPos = this.audioService.getPosition();
                if(seekPos != -1) {
                    this.setTimeText(TimeFormatter.format(seekPos));
                } else {
                    this.setTimeText("0:00");
                }

                boolean refreshTime = this.audioService.isPlaying();
                if(refreshTime && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            boolean alreadyPlaying = this.audioService.isPlaying();
            this.updatePlayPauseButtons(alreadyPlaying);
        }

    }

    /**
     * Publishes this playlist through setCurrentPlaylist and asks the manager to write it to the
     * playlist file. The PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylistToService() {
        Intent saveIntent = new Intent("quavonix.country.radio.ws.Radio53186.PlaylistManager.action.SAVE", (Uri)null, this, Radio53186_PlaylistManager.class);
        saveIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53186_playlist.json");
        Radio53186_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio53186_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checked by the shared helper with the key "material".
        return sharedDefaults.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by requestWriteSettings. The
        // grant is read from canWriteSettings, not from resultCode. On success the stored request
        // resumes through requestSetRingtone, which may still ask for the storage permission;
        // otherwise it is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.requestSetRingtone(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    startIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    startIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                    this.startService(startIntent);
                    Radio53186.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else {
                RecyclerView.Adapter listAdapter;
                if(id == R.id.prev) {
                    if(this.isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(prevIntent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        listAdapter = this.playlistView.getAdapter();
                        if(listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                } else if(id == R.id.next) {
                    if(this.isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(nextIntent);
                    } else if(this.playlist != null) {
                        this.playlist.advance(AdvanceReason.MANUAL);
                        listAdapter = this.playlistView.getAdapter();
                        if(listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                } else if(id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                    // getPlaybackMode reports, and shows a toast for the new state.
                    ShuffleMode newMode = this.getPlaybackMode();
                    if(newMode == ShuffleMode.SEQUENTIAL) {
                        newMode = ShuffleMode.SHUFFLE;
                        this.setShuffleMode(newMode, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        newMode = ShuffleMode.SEQUENTIAL;
                        this.setShuffleMode(newMode, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                    // activity playlist's mode, or OFF without a playlist.
                    RepeatMode newListRepeatMode = this.playlist != null?this.playlist.repeatMode:RepeatMode.OFF;
                    switch(newListRepeatMode) {
                        case OFF:
                            newListRepeatMode = RepeatMode.ONE_TRACK;
                            this.setRepeatMode(newListRepeatMode, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            newListRepeatMode = RepeatMode.ALL_TRACKS;
                            this.setRepeatMode(newListRepeatMode, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            newListRepeatMode = RepeatMode.OFF;
                            this.setRepeatMode(newListRepeatMode, this.getString(R.string.repeat_is_off));
                    }
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId != -1) {
            int groupId = item.getGroupId();
            if(groupId != 6) {
                AudioItem currentItem;
                Intent startIntent;
                switch(groupId) {
                    case 1:
                        if(this.ringtoneEnabled) {
                            if(this.canWriteSettings()) {
                                // The row position travels as the ringtoneType argument, and
                                // startSetRingtoneService uses it as the item index.
                                this.requestSetRingtone(1, itemId);
                            } else {
                                this.requestWriteSettings(1, itemId);
                            }

                            return true;
                        }
                        break;
                    case 2:
                        if(this.notificationSoundEnabled) {
                            if(this.canWriteSettings()) {
                                this.requestSetRingtone(2, itemId);
                            } else {
                                this.requestWriteSettings(2, itemId);
                            }

                            return true;
                        }
                        break;
                    case 3:
                        if(this.alarmSoundEnabled) {
                            if(this.canWriteSettings()) {
                                this.requestSetRingtone(3, itemId);
                            } else {
                                this.requestWriteSettings(3, itemId);
                            }

                            return true;
                        }
                        break;
                    case 4:
                        if(this.shareEnabled) {
                            startIntent = null;
                            if(this.playlist != null) {
                                currentItem = this.playlist.getItem(itemId);
                                if(currentItem != null) {
                                    String title = this.getListeningText(currentItem);
                                    // An item with neither title nor URL shares the listening_to
                                    // text with the app label.
                                    if(title.length() == 0) {
                                        title = this.getString(R.string.listening_to, new Object[]{AppLabelHelper.getLabel(this, this.appLabelId)});
                                    }

                                    startIntent = new Intent("android.intent.action.SEND");
                                    startIntent.setType("text/plain");
                                    startIntent.putExtra("android.intent.extra.TEXT", title);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }

                            if(startIntent != null) {
                                this.startActivity(startIntent);
                                return true;
                            }
                        }
                        break;
                    case 11:
                        if(this.playlist != null) {
                            currentItem = this.playlist.getItem(itemId);
                            if(currentItem != null && currentItem.isDownloadable() && !currentItem.source.isLive()) {
                                // The play intent is wrapped in a PendingIntent that the cache
                                // service receives with the download. It carries the track index,
                                // the playlist id, the manager's action prefix, the title when
                                // present, and a nested PendingIntent that loads the playlist
                                // file. Each PendingIntent gets its own request code from
                                // NotificationIds.next().
                                int requestCode = NotificationIds.next();
                                Playlist currentPlaylist = this.playlist;
                                String title1 = currentItem.title;
                                Intent playIntent = new Intent("quavonix.country.radio.ws.audio.action.PLAY", (Uri)null, this, AudioService.class);
                                playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                                if(currentPlaylist != null) {
                                    playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio53186_PlaylistManager.getActionPrefix());
                                if(title1 != null && !title1.isEmpty()) {
                                    playIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", title1);
                                }

                                Intent loadIntent = Radio53186_PlaylistManager.createLoadIntent(this, "Radio53186_playlist.json");
                                playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                                PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if(pendingPlayIntent != null) {
                                    // Uses the bound cache service directly when it is available,
                                    // otherwise sends a DOWNLOAD intent with autoplay on and the
                                    // same PendingIntent.
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.download(currentItem.url, false, true, pendingPlayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", currentItem.url);
                                        cacheIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                        this.startService(cacheIntent);
                                    }

                                    Radio53186.getEventName();
                                    this.getActivityTitleForAnalytics();
                                    return true;
                                }

                                // Also returns true, so the item counts as handled even though
                                // playback could not be scheduled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                return true;
                            }
                        }
                        break;
                    case 12:
                        if(this.playlist != null) {
                            currentItem = this.playlist.getItem(itemId);
                            if(currentItem != null && currentItem.isDownloadable() && !currentItem.source.isLive()) {
                                // Queues through the bound service when available, otherwise
                                // through a DOWNLOAD intent with autoplay off.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(currentItem.url);
                                    return true;
                                }

                                startIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", currentItem.url);
                                startIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
                                this.startService(startIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        if(this.playlist != null && this.audioCacheService != null) {
                            currentItem = this.playlist.getItem(itemId);
                            if(currentItem != null) {
                                this.audioCacheService.cancelDownload(currentItem.url);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        this.playTrack(itemId);
                        Radio53186.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        // Pause and stop act only when the row is the current item of the playlist
                        // the service is playing; for any other row nothing is sent.
                        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(startIntent);
                            return true;
                        }
                        break;
                    case 17:
                        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(startIntent);
                            return true;
                        }
                        break;
                    case 18:
                        // Restarts from the beginning. For the current track the service seeks to
                        // 0 and the stored cache progress is reset; for any other row only the
                        // stored progress is reset, and only when the cache service is bound. The
                        // list redraws only if something changed.
                        if(this.audioService != null && this.playlist != null) {
                            boolean dataChanged = false;
                            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                }

                                dataChanged = true;
                            } else if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                dataChanged = true;
                            }

                            if(dataChanged) {
                                RecyclerView.Adapter playlistAdapter = this.playlistView.getAdapter();
                                if(playlistAdapter != null) {
                                    playlistAdapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        if(this.playlist != null) {
                            currentItem = this.playlist.getItem(itemId);
                            if(currentItem != null) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.deleteCache(currentItem.url);
                                    return true;
                                }

                                startIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", currentItem.url);
                                this.startService(startIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if(this.playlist != null) {
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the actual fetch.
                AudioItem infoItem = this.playlist.getItem(itemId);
                if(infoItem != null) {
                    infoItem.source.isLive();
                    this.trackInfoItem = infoItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio53186_activity_title);
        ViewStub immersiveView = (ViewStub)this.findViewById(R.id.music_controls);
        if(immersiveView != null) {
            immersiveView.setLayoutResource(R.layout.radio_controls);
            // NO_ID (-1) makes the inflated view keep the id from its own layout.
            immersiveView.setInflatedId(-1);
            View inflatedView = immersiveView.inflate();
            if(inflatedView == null) {
                immersiveView.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.playlistLayoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.playlistLayoutManager);
        if(this.appLabelId == -1) {
            this.appLabelId = AppLabelHelper.getLabelId(this);
        }

        // Set when a track info load was in progress at save time; the saved playlist is then
        // loaded with an age limit of 0 instead of one day.
        boolean retainedDataLoaded = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                retainedDataLoaded = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = this.getIntent();
        // Auto-play is read from the launching intent only on a fresh start, so a rotation does
        // not start it again.
        if(startingIntent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // There are three paths. An expandable playlist is loaded from its saved file and expanded
        // if loading fails. A fixed playlist is built at once from the resource arrays. If the
        // manager is already loading or expanding, this screen waits for its broadcast and only
        // restores the refresh state.
        if(!Radio53186_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53186_track_types, R.array.Radio53186_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours.
                long maxAge = 86400000L;
                if(this.showingTrackInfo || retainedDataLoaded) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio53186/radio_playlist_328279_271569_53186";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio53186_track_files, R.array.Radio53186_track_titles, R.array.Radio53186_track_descriptions, R.array.Radio53186_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getPlaybackMode();
                tracks.repeatMode = RepeatMode.OFF;
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Radio53186_track_types, R.array.Radio53186_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }

            if(Radio53186_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Stream 3 is the music stream, so the hardware volume keys control playback volume on
        // this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // Starts with theme colors; onToolbarSwatchReady later reapplies them with the toolbar's
        // actual color.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final ProgressDialog progressDialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio53186.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio53186.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Radio53186.this.infoLoadTask != null) {
                            Radio53186.this.infoLoadTask.cancel(true);
                            Radio53186.this.infoLoadTask = null;
                            Radio53186.this.trackInfoItem = null;
                            Radio53186.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
            }

            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                int shareIconId = R.drawable.ic_share_black_24dp;
                shareItem.setIcon(shareIconId);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the worker thread; the item and service references are
        // dropped after it.
        if(this.infoLoadTask != null) {
            this.infoLoadTask.cancel(true);
            this.infoLoadTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        int itemId = item.getItemId();
        RepeatMode newRepeatMode;
        ShuffleMode newMode;
        switch(itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                Radio53186.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    newRepeatMode = RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(newRepeatMode, (String)null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    newRepeatMode = RepeatMode.OFF;
                    this.setRepeatMode(newRepeatMode, (String)null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    newRepeatMode = RepeatMode.ONE_TRACK;
                    this.setRepeatMode(newRepeatMode, (String)null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.share:
                String shareMessage = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String currentTrackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if(currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(this.getString(R.string.no_track))) {
                        shareMessage = this.getString(R.string.listening_to, new Object[]{currentTrackTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.showsUrl()) {
                        if(shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }

                        shareMessage = shareMessage + currentItem.url;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareMessage = this.getListeningText(currentItem);
                }

                if(shareMessage.length() == 0) {
                    shareMessage = this.getString(R.string.listening_to, new Object[]{AppLabelHelper.getLabel(this, this.appLabelId)});
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                this.startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                newMode = ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(newMode, (String)null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                newMode = ShuffleMode.SHUFFLE;
                this.setShuffleMode(newMode, (String)null);
                itemHandled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                itemHandled = false;
        }

        return !itemHandled?super.onOptionsItemSelected(item):itemHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state each time the screen leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // An empty title shows the track_has_no_title placeholder instead of a blank
                    // line.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if(artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if(artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if(albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if(albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if(yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if(yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if(descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out, restoring the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio53186.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if(descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if(audioItem != null) {
                if(audioItem.source.isLive()) {
                    // A URL equal to lastBadHtml skips the download and opens the dialog with
                    // empty stats, so only the item's own fields show.
                    if(this.hasNewHtml(audioItem.url)) {
                        this.trackInfoItem = audioItem;
                        Radio53186$15 listener = new Radio53186$15(this, audioItem);
                        Downloader downloader = new Downloader(listener);
                        this.infoLoadTask = downloader;
                        downloader.execute(new String[]{audioItem.url});
                    } else {
                        this.showTrackInfo(audioItem, ListenerStats.empty());
                    }
                    return;
                }

                this.trackInfoItem = audioItem;
                Radio53186$16 listener = new Radio53186$16(this, audioItem);
                if(audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoLoadTask = assetTask;
                    try {
                        String fileName = audioItem.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // With folder "music" and file "a.mp3" the path is "music/a.mp3"; a null
                        // or empty folder uses "a.mp3" alone.
                        String assetPath = folder != null && !"".equals(folder)?folder + "/" + fileName:fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the load state is cleared and a callback
                        // with the item is posted to the handler instead of leaving the progress
                        // dialog waiting.
                        e.printStackTrace();
                        this.infoLoadTask = null;
                        this.trackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Radio53186$17(this, audioItem));
                        }
                    }
                    return;
                }

                RemoteInfoLoader remoteLoader = new RemoteInfoLoader(listener);
                this.infoLoadTask = remoteLoader;
                remoteLoader.execute(new String[]{audioItem.url});
                return;
            }

            // No item to load, so a callback is posted to the handler.
            if(this.handler != null) {
                this.handler.post(new Radio53186$18(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio53186_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxSavedAge = 86400000L;
                this.loadPlaylist(maxSavedAge);
            }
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent startIntent = new Intent("quavonix.country.radio.ws.audio.action.START", (Uri)null, this, AudioService.class);
            startIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, 1);
        }
        if(!this.cacheServiceBound) {
            // bindService returns true when the bind request was accepted, before the connection
            // callback runs.
            this.cacheServiceBound = this.bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), this.audioCacheServiceConnection, 1);
        }

        IntentFilter filter;
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio53186.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("quavonix.country.radio.ws.Radio53186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.country.radio.ws.Radio53186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.country.radio.ws.Radio53186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.country.radio.ws.Radio53186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.country.radio.ws.Radio53186.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio53186.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        if(this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        if(this.blinkRunnable != null) {
            this.blinkRunnable.stop();
        }
        if(this.playlistExpandable && !Radio53186_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToService();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound || this.serviceStartRequested) {
            this.unbindService(this.audioServiceConnection);
            // unbindService does not call onServiceDisconnected, so the flags are reset here.
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if(this.cacheServiceBound) {
            this.unbindService(this.audioCacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarMatchedSwatch, int toolbarPrimaryColor) {
        if(toolbarMatchedSwatch != -1) {
            this.toolbarColor = toolbarMatchedSwatch;
            LinearLayout lineLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(lineLayout != null) {
                lineLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(toolbarPrimaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED install the manager's current playlist
     * with repeat off and the shuffle mode carried over; NOT_LOADED starts an expansion; SAVED is
     * ignored; an ERROR with ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean equalPlaylist;
            Playlist newPlaylist;
            if("quavonix.country.radio.ws.Radio53186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: it is true when the service has no
                // playlist or holds the same one as the old list, and then the service is switched
                // to the new object.
                equalPlaylist = Radio53186.this.audioService != null && (Radio53186.this.audioService.getPlaylist() == null || Radio53186.this.audioService.getPlaylist().isSamePlaylist(Radio53186.this.playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                // Read before the replacement, since getPlaybackMode reads this.playlist, so the
                // user's shuffle mode carries over to the new list.
                ShuffleMode shuffleMode = Radio53186.this.getPlaybackMode();
                newPlaylist = Radio53186_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Radio53186.this.playlist = newPlaylist;
                    Radio53186.this.playlist.repeatMode = repeatMode;
                    Radio53186.this.playlist.shuffleMode = shuffleMode;
                    Radio53186.this.syncServicePlaylist(Radio53186.this.playlist);
                    Radio53186.this.refreshPlaylistView();
                    // Only the loaded list is saved back here; an expansion was already asked to
                    // save through SAVE_AFTER_EXPANDING.
                    Radio53186.this.savePlaylistToService();
                    if(equalPlaylist) {
                        Radio53186.this.audioService.setPlaylist(Radio53186.this.playlist);
                        Radio53186.this.audioService.playerType = 3;
                    }

                    Radio53186.this.refreshPlaybackUi();
                    // Restarts blinking if the service is paused on the newly installed list.
                    if(Radio53186.this.audioService != null && Radio53186.this.isPlayingCurrentPlaylist() && Radio53186.this.audioService.getState() == PlaybackState.Paused) {
                        if(Radio53186.this.blinkRunnable != null) {
                            Radio53186.this.blinkRunnable.start();
                        }
                    }
                }
            } else if("quavonix.country.radio.ws.Radio53186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio53186.this.expandPlaylist();
            } else if("quavonix.country.radio.ws.Radio53186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                equalPlaylist = Radio53186.this.audioService != null && (Radio53186.this.audioService.getPlaylist() == null || Radio53186.this.audioService.getPlaylist().isSamePlaylist(Radio53186.this.playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Radio53186.this.getPlaybackMode();
                newPlaylist = Radio53186_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Radio53186.this.playlist = newPlaylist;
                    Radio53186.this.playlist.repeatMode = repeatMode;
                    Radio53186.this.playlist.shuffleMode = shuffleMode;
                    Radio53186.this.syncServicePlaylist(Radio53186.this.playlist);
                    Radio53186.this.refreshPlaylistView();
                    if(equalPlaylist) {
                        Radio53186.this.audioService.setPlaylist(Radio53186.this.playlist);
                        Radio53186.this.audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist came back, so the progress indicator never stays on
                // after an expansion.
                Radio53186.this.hideRefreshAction();
            } else if(!"quavonix.country.radio.ws.Radio53186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "quavonix.country.radio.ws.Radio53186.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // The status name must match a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio53186.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
     * sets buttons, blinking and time for the new state, then starts a cache sync and redraws the
     * rows; POSITION_CHANGED updates the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows its message as the title. TRACK_CHANGED is received but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matched = Radio53186.this.isPlayingCurrentPlaylist();
            if(matched) {
                if("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
                    intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
                    PlaybackState currentState = PlaybackState.valueOf(stateName);
                    switch(currentState) {
                        // Preparing shows pause right away, stops blinking with the time visible,
                        // and resets the display to 0:00.
                        case Preparing:
                            if(Radio53186.this.audioService != null) {
                                Radio53186.this.setTrackTitle(Radio53186.this.audioService.getNowPlayingText());
                            }

                            Radio53186.this.updatePlayPauseButtons(true);
                            if(Radio53186.this.blinkRunnable != null && Radio53186.this.timeCurrentView != null) {
                                Radio53186.this.blinkRunnable.stop();
                                Radio53186.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(Radio53186.this.seekBar != null) {
                                Radio53186.this.seekBar.setProgress(0);
                            }

                            Radio53186.this.setTimeText("0:00");
                            break;
                        // Stopped resets to 0:00, shows play, stops blinking, and blanks the title
                        // unless it already reads no_track.
                        case Stopped:
                            if(Radio53186.this.seekBar == null) {
                                Radio53186.this.seekBar = (SeekBar)Radio53186.this.findViewById(R.id.seekbar);
                            }

                            if(Radio53186.this.seekBar != null) {
                                Radio53186.this.seekBar.setProgress(0);
                            }

                            Radio53186.this.setTimeText("0:00");
                            Radio53186.this.updatePlayPauseButtons(false);
                            if(Radio53186.this.blinkRunnable != null && Radio53186.this.timeCurrentView != null) {
                                Radio53186.this.blinkRunnable.stop();
                                Radio53186.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(Radio53186.this.statusText != null && !Radio53186.this.statusText.equals(Radio53186.this.getString(R.string.no_track))) {
                                Radio53186.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio53186.this.refreshPlaybackUi();
                            Radio53186.this.updatePlayPauseButtons(true);
                            if(Radio53186.this.blinkRunnable != null && Radio53186.this.timeCurrentView != null) {
                                Radio53186.this.blinkRunnable.stop();
                                Radio53186.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the time text blinking; Playing and
                        // Preparing stop the blinking.
                        case Paused:
                            Radio53186.this.updatePlayPauseButtons(false);
                            if(Radio53186.this.blinkRunnable != null) {
                                Radio53186.this.blinkRunnable.start();
                            }
                            break;
                        default:
                            break;
                    }

                    Radio53186.this.syncCache();
                    RecyclerView.Adapter adapter = Radio53186.this.playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Radio53186.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                        Radio53186.this.seekBar.setProgress(seekPosition);
                        Radio53186.this.setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                        Radio53186.this.setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackName = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A non-empty text that arrives while
                    // the service is stopped is blanked, unless the current title already reads
                    // no_track, which matches the Stopped case.
                    if(trackName != null && trackName.length() != 0) {
                        if(Radio53186.this.audioService != null && Radio53186.this.audioService.getState() == PlaybackState.Stopped && Radio53186.this.statusText != null && !Radio53186.this.statusText.equals(Radio53186.this.getString(R.string.no_track))) {
                            trackName = "";
                        }
                    } else {
                        trackName = Radio53186.this.getString(R.string.no_track);
                    }

                    Radio53186.this.setTrackTitle(trackName);
                } else if(!"quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(action) && "quavonix.country.radio.ws.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio53186.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * An AsyncTask can run only once, so each sync creates a new task. The previous one is
     * cancelled first, so only the newest result redraws the list. The activity is set before
     * execute because the background work reads it.
     */
    private void syncCache() {
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new Radio53186.CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the activity's playlist and both services from its worker thread.
         */
        Radio53186 activity;

        /**
         * Walks the playlist until it finishes or is cancelled. For each tracked URL, a saved flag
         * is dropped when the local file check fails, and a DOWNLOADED entry becomes saved or goes
         * back to NONE depending on that check. With a service present, run states are also
         * brought in line with the player. The result tells onPostExecute whether any state
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = this.activity.playlist;
            boolean needAdapterRefresh = false;
            if(activityPlaylist != null && this.activity.audioCacheService != null) {
                boolean useWifi = NetworkState.isWifi();
                boolean useCellular = NetworkState.isOnline();
                AudioService audioService = this.activity.audioService;
                if(audioService != null) {
                    boolean activityPlaylistEqual = activityPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used, so no row
                    // here matches as the current one.
                    AudioItem activityAudioItem = activityPlaylistEqual?audioService.getCurrentItem():AudioItem.empty();
                    int playlistCount = activityPlaylist.size();

                    for(int i = 0; i < playlistCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activityPlaylist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(activityAudioItem);
                            if(this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.saved) {
                                    boolean localCopyExists = useWifi && (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if(!localCopyExists) {
                                        this.activity.audioCacheService.setSaved(uri, false);
                                        needAdapterRefresh = true;
                                    }
                                } else if(cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean localCopyExists = useWifi && (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if(localCopyExists) {
                                        this.activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    needAdapterRefresh = true;
                                }

                                CacheState activityCacheState = cacheItem.state;
                                // When online, QUEUED entries for downloadable, non-live items are
                                // queued again. PLAYING or STREAMING entries that are not the
                                // service's current item become STOPPED.
                                if(useCellular && activityCacheState == CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.url);
                                    }
                                } else if((activityCacheState == CacheState.PLAYING || activityCacheState == CacheState.STREAMING) && (!activityPlaylistEqual || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    needAdapterRefresh = true;
                                }
                            }

                            // The current item takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // neither, which skips the refresh flag.
                            if(activityPlaylistEqual && isCurrentItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                } else {
                                    if(!audioService.isPaused()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                }

                                needAdapterRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; rows whose file state already
                    // matches are skipped without setting the refresh flag.
                    int playlistCount = activityPlaylist.size();

                    for(int i = 0; i < playlistCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activityPlaylist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.url;
                            if(this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.saved) {
                                    boolean localCopyExists = useWifi && (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if(localCopyExists) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if(cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean localCopyExists = useWifi && (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if(localCopyExists) {
                                        this.activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }

                                needAdapterRefresh = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // True only when at least one entry changed, so the list is redrawn only then.
            return new Boolean(needAdapterRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // Runs on the main thread. A cancelled task has been replaced by a newer one, so it
            // does not redraw.
            if(!this.isCancelled() && updated && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
