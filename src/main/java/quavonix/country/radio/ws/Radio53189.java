/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService while a bound AudioCacheService tracks each track's
 * download and play state. Commands go out as service intents (play, pause, stop, load, expand,
 * save, download, set ringtone). Results come back as local broadcasts, which the receivers turn
 * into UI updates and playlist swaps. The activity keeps its own Playlist and keeps reconciling it
 * with the service's playlist through isSamePlaylist, so the two share shuffle mode, repeat mode
 * and current index. Services are bound and receivers registered in onStart and released in
 * onStop. Ringtone permission, write-settings and track-info flows keep their pending work in
 * fields that outlive the dialogs, and the track-info fields also outlive recreation through the
 * saved instance state.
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

public class Radio53189 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    static private boolean enabled = true;

    /**
     * Label resource id, -1 until onCreate fills it through AppLabelHelper.getLabelId; both share
     * paths use it to build the fallback "listening to" text when no track text is available.
     */
    int appLabelId = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm, the same numbers as the context menu
     * groups) waiting on a storage permission or a write-settings grant; -1 means nothing is
     * pending. Set by requestRingtone and requestWriteSettings, cleared once a result or a decline
     * is handled.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index paired with pendingRequestCode; onActivityResult and
     * onRequestPermissionsResult use it to resume the ringtone request after the user grants
     * access, and it returns to -1 together with the code.
     */
    private int pendingTrack = -1;
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily by showToast and reused, so each new shuffle or repeat
     * message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls; applyToolbarColors overwrites it in onCreate when the
     * toolbar theme resolves, and again when the toolbar swatch arrives.
     */
    private int textColor = -0x20000001;
    private int toolbarTextColor = -0x20000001;
    /**
     * True only between onServiceConnected and onStop or a disconnect; together with
     * serviceStarting it makes onStart bind the player service at most once per visible period.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued, before the connection reports back; onStop unbinds if this
     * or serviceBound is set, so a bind still in flight is also released.
     */
    private boolean serviceStarting = false;
    /**
     * Both connections are created in onCreate, which always runs before the onStart that binds
     * with them.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * As initialised, only the share entry is offered in the context menu; the ringtone,
     * notification and alarm entries appear only if these flags are set to true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility that the blinker applies on its next tick; it flips after each tick, so the time
     * text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds the boolean returned by bindService and is then set again on connection; a failed bind
     * leaves it false, so the next onStart tries again.
     */
    private boolean cacheBound;
    private CacheListener cacheListener;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted here from
     * info-loader callbacks run their dialog and field updates on the UI thread.
     */
    final private Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle, saved and restored across recreation; the receiver
     * compares it with the no_track string to decide whether a stopped player should blank the
     * title.
     */
    private String statusText;
    /**
     * The title, seek bar and time views are looked up lazily; onStop clears titleView and
     * seekBar, so the next update fetches them again from the current layout.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView timeView;
    // toggles the time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeView stays null until setTimeText first looks it up, so early ticks do nothing.
            if (timeView != null) {
                if (blinkVisible)
                    timeView.setVisibility(View.VISIBLE);
                else timeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int rotation = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Turns AudioService broadcasts into UI changes: playback state drives the buttons, the
     * blinker, the seek bar and the title, and position, now-playing text and error broadcasts
     * update the matching views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service is missing, this screen has no
            // playlist, or the service holds a different playlist, so another screen's playback
            // never moves these controls.
            if (!Radio53189.this.isPlayingThisPlaylist())
                return;
            if ("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                    // Preparing shows the pause button while the track buffers, stops any
                    // blinking, and resets the seek bar and the time to 0:00 so the previous
                    // track's position does not linger.
                    case Preparing:
                        if (Radio53189.this.audioService != null)
                            Radio53189.this.setTrackTitle(Radio53189.this.audioService.getNowPlayingText());
                        Radio53189.this.updatePlayButtons(true);
                        if (Radio53189.this.blinker != null && Radio53189.this.timeView != null) {
                            Radio53189.this.blinker.stop();
                            Radio53189.this.timeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio53189.this.seekBar != null)
                            Radio53189.this.seekBar.setProgress(0);
                        Radio53189.this.setTimeText("0:00");
                        break;
                    case Playing: {
                        Radio53189.this.updatePlaybackUi();
                        Radio53189.this.updatePlayButtons(true);
                        if (Radio53189.this.blinker != null && Radio53189.this.timeView != null) {
                            Radio53189.this.blinker.stop();
                            Radio53189.this.timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused flips the buttons back to play and starts the blinker, which flashes
                    // the time text until playback resumes or stops.
                    case Paused:
                        Radio53189.this.updatePlayButtons(false);
                        if (Radio53189.this.blinker != null)
                            Radio53189.this.blinker.start();
                        break;
                    // The seek bar is fetched again here because onStop clears the cached
                    // reference, and a stop broadcast can arrive after the activity has been
                    // restarted.
                    case Stopped:
                        if (Radio53189.this.seekBar == null)
                            Radio53189.this.seekBar = (SeekBar)Radio53189.this.findViewById(R.id.seekbar);
                        if (Radio53189.this.seekBar != null)
                            Radio53189.this.seekBar.setProgress(0);
                        Radio53189.this.setTimeText("0:00");
                        Radio53189.this.updatePlayButtons(false);
                        if (Radio53189.this.blinker != null && Radio53189.this.timeView != null) {
                            Radio53189.this.blinker.stop();
                            Radio53189.this.timeView.setVisibility(View.VISIBLE);
                        }
                        // Example: with statusText "Song A" the title is blanked on stop; if the
                        // title already shows the no_track string, it is left as it is.
                        if (Radio53189.this.statusText != null && !Radio53189.this.statusText.equals(Radio53189.this.getString(R.string.no_track)))
                            Radio53189.this.setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // After any state change, syncCache runs a new CacheSyncTask so each row's cache
                // state (playing, paused, stopped) follows the player, and the list is redrawn at
                // once.
                Radio53189.this.syncCache();
                RecyclerView.Adapter adapter = Radio53189.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // The same seek position feeds the seek bar and the formatted time; without a
                // cached seek bar only the time text is updated.
                if (Radio53189.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                    Radio53189.this.seekBar.setProgress(seekPosition);
                    Radio53189.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                    Radio53189.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // when the service is already stopped and the title is not no_track. Example: a
                // late "Song B" broadcast after stop shows "", not a stale title.
                if (s != null && s.length() != 0) {
                    if (Radio53189.this.audioService != null && Radio53189.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio53189.this.statusText != null && !Radio53189.this.statusText.equals(Radio53189.this.getString(R.string.no_track)))
                        s = "";
                } else s = Radio53189.this.getString(R.string.no_track);
                Radio53189.this.setTrackTitle(s);
            } else if ("quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update for a track change
            }
            else if ("quavonix.country.radio.ws.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot; a broadcast without a message changes
                // nothing.
                String s = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
                if (s != null)
                    Radio53189.this.setTrackTitle(s);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to report
            } else if ("quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(action)) {
                // nothing to report
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives results from Radio53189_PlaylistManager. The manager delivers the playlist through
     * its static getCurrentPlaylist, not in the intent, so these handlers read it from there when
     * a broadcast arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // the playlist was loaded
            if ("quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the playlist this screen held before the load; it is true when the service
                // has none or holds that same playlist.
                boolean attachPlaylistToService = Radio53189.this.audioService != null && (Radio53189.this.audioService.getPlaylist() == null || Radio53189.this.audioService.getPlaylist().isSamePlaylist(Radio53189.this.playlist));
                // A loaded playlist always starts with repeat OFF and takes the shuffle mode read
                // just before the swap, which getPlaylistMode takes from the outgoing playlist
                // when one exists.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio53189.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio53189_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio53189.this.playlist = loadedPlaylist;
                    Radio53189.this.playlist.repeatMode = repeatMode;
                    Radio53189.this.playlist.shuffleMode = shuffleMode;

                    if (Radio53189.this.audioService != null && Radio53189.this.playlist != null) {
                        Playlist aPlaylist = Radio53189.this.audioService.getPlaylist();
                        // the service keeps a different playlist that doesn't match this one
                        boolean keepServicePlaylist = false;
                        if (aPlaylist != null) {
                            Playlist.prepare();
                            // Reconciles with the service's playlist. If the two are equal,
                            // nothing changes. If they share identity but differ in content, the
                            // current track is carried over. If they are different playlists,
                            // keepServicePlaylist leaves the service playing its own.
                            if (!aPlaylist.isEqualTo((Object)Radio53189.this.playlist)) {
                                if (aPlaylist.isSamePlaylist(Radio53189.this.playlist)) {
                                    int trackIndex = aPlaylist.getCurrentIndex();
                                    // The service's index is kept only while it still points at
                                    // the service's current item. Otherwise that item is searched
                                    // in the loaded list, first by item and then by url. Example:
                                    // the item now at row 2 gives index 2; a miss gives -1, and
                                    // isValidIndex then leaves the loaded index unchanged.
                                    if (trackIndex == -1 || !AudioItem.areSame(aPlaylist.getItem(trackIndex), Radio53189.this.audioService.getCurrentItem())) {
                                        AudioItem item = Radio53189.this.audioService.getCurrentItem();
                                        if (item != null) {
                                            trackIndex = Radio53189.this.playlist.indexOf(item);
                                            if (trackIndex == -1) {
                                                String url = item.url;
                                                trackIndex = Radio53189.this.playlist.indexOfUri(url);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (Radio53189.this.playlist.isValidIndex(trackIndex))
                                        Radio53189.this.playlist.setCurrentIndex(trackIndex);
                                } else keepServicePlaylist = true;
                            }
                            // Copies the service's playback state onto the loaded playlist so the
                            // rows and savePlaylistState report the state the player is really in.
                            if (!keepServicePlaylist)
                                Radio53189.this.playlist.playbackState = Radio53189.this.audioService.getState();
                        }
                        if (!keepServicePlaylist) {
                            Radio53189.this.audioService.setPlaylist(Radio53189.this.playlist);
                            Radio53189.this.audioService.playerType = 3;
                        }
                    }
                    // The list is redrawn first, then the loaded playlist is written back to the
                    // playlist file through savePlaylist with the modes set above.
                    Radio53189.this.refreshPlaylistView();
                    Radio53189.this.savePlaylist();
                    // Uses the flag taken before the swap, so a service that had no playlist, or
                    // held this screen's previous one, now gets the loaded playlist and player
                    // type 3.
                    if (attachPlaylistToService) {
                        Radio53189.this.audioService.setPlaylist(Radio53189.this.playlist);
                        Radio53189.this.audioService.playerType = 3;
                    }

                    // With the new playlist in place, the controls are refreshed, and blinking
                    // resumes if the service is paused on this playlist.
                    Radio53189.this.updatePlaybackUi();
                    if (Radio53189.this.audioService != null && Radio53189.this.isPlayingThisPlaylist() && Radio53189.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio53189.this.blinker != null)
                            Radio53189.this.blinker.start();
                    }
                }

            } else if ("quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, it is rebuilt from the resource arrays;
                // the manager answers with PLAYLIST_EXPANDED or ERROR.
                Radio53189.this.expandPlaylist();

            } else if ("quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as in the loaded case. It does not save, because
                // expandPlaylist already asks the manager to save after expanding, and the refresh
                // progress is hidden even when no playlist came back.
                boolean attachPlaylistToService = Radio53189.this.audioService != null && (Radio53189.this.audioService.getPlaylist() == null || Radio53189.this.audioService.getPlaylist().isSamePlaylist(Radio53189.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio53189.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio53189_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio53189.this.playlist = loadedPlaylist;
                    Radio53189.this.playlist.repeatMode = repeatMode;
                    Radio53189.this.playlist.shuffleMode = shuffleMode;

                    if (Radio53189.this.audioService != null && Radio53189.this.playlist != null) {
                        Playlist aPlaylist = Radio53189.this.audioService.getPlaylist();
                        // the service keeps a different playlist that doesn't match this one
                        boolean keepServicePlaylist = false;
                        if (aPlaylist != null) {
                            Playlist.prepare();
                            if (!aPlaylist.isEqualTo((Object)Radio53189.this.playlist)) {
                                if (aPlaylist.isSamePlaylist(Radio53189.this.playlist)) {
                                    int trackIndex = aPlaylist.getCurrentIndex();
                                    if (trackIndex == -1 || !AudioItem.areSame(aPlaylist.getItem(trackIndex), Radio53189.this.audioService.getCurrentItem())) {
                                        AudioItem item = Radio53189.this.audioService.getCurrentItem();
                                        if (item != null) {
                                            trackIndex = Radio53189.this.playlist.indexOf(item);
                                            if (trackIndex == -1) {
                                                String url = item.url;
                                                trackIndex = Radio53189.this.playlist.indexOfUri(url);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (Radio53189.this.playlist.isValidIndex(trackIndex))
                                        Radio53189.this.playlist.setCurrentIndex(trackIndex);
                                } else keepServicePlaylist = true;
                            }
                            if (!keepServicePlaylist)
                                Radio53189.this.playlist.playbackState = Radio53189.this.audioService.getState();
                        }
                        if (!keepServicePlaylist) {
                            Radio53189.this.audioService.setPlaylist(Radio53189.this.playlist);
                            Radio53189.this.audioService.playerType = 3;
                        }
                    }
                    Radio53189.this.refreshPlaylistView();

                    if (attachPlaylistToService) {
                        Radio53189.this.audioService.setPlaylist(Radio53189.this.playlist);
                        Radio53189.this.audioService.playerType = 3;
                    }
                }

                Radio53189.this.hideRefreshMenu();

            } else if ("quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once saved

            } else if ("quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only a failed expansion
                // changes the UI, by ending the refresh progress that expandPlaylist started.
                String statusValue = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio53189.this.hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row starts
     * playing through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneAllowed && hasPhone())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53189_activity_title);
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
        return Radio53189.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50)
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingTrack != -1)
                        requestRingtone(pendingRequestCode, pendingTrack);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService == null)
                return;
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = 0;
            if (playlist != null)
                trackIndex = playlist.getCurrentIndex();
            intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
            startService(intent);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            if (audioService == null)
                return;
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (audioService == null)
                return;
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist, previous and next go to the service.
            // Otherwise only the local selection moves and the list is redrawn, and without a
            // playlist a toast reports the problem.
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL;
            // setPlaylistMode applies the mode to both playlists, saves it and shows the toast.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index set when the menu was built, and an id of -1 goes
        // to super. Handled groups return true, while groups that fall through with break also
        // return true at the end.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            case 1:
                // Groups 1 to 3 need permission to write system settings on API 23 and later;
                // without it the user is sent to the settings screen and the request is parked in
                // the pending fields.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestRingtone(1, index);
                    else requestWriteSettings(1, index);
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestRingtone(2, index);
                    else requestWriteSettings(2, index);
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestRingtone(3, index);
                    else requestWriteSettings(3, index);
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    // shareMessage stays null when there is no playlist or no item at that index,
                    // and then only a toast appears. An empty text, when the item has neither
                    // title nor url, is replaced by the app label version.
                    String shareMessage = null;
                    if (playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null)
                            shareMessage = buildListeningText(audioItem);
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    Intent shareIntent = null;
                    if (shareMessage != null) {
                        if (shareMessage.length() == 0) shareMessage = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelId));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6: {
                if (playlist == null)
                    return true;
                // Only records the item and opens the progress dialog 3; onPrepareDialog for that
                // id starts the fetch and later replaces it with the info dialog.
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null)
                    return true;
                audioItem.source.isLive();
                pendingItem = audioItem;
                showDialog(3);
                return true;
            }
            case 11: {
                if (playlist == null)
                    return true;
                AudioItem audioItem = playlist.getItem(index);
                // Downloads a non-live, downloadable track and plays it afterwards. The play
                // intent names the track index, playlist id and manager prefix, and carries a
                // PendingIntent that reloads the playlist file. Each PendingIntent gets a fresh
                // NotificationIds request code so an earlier one with an equal intent is not
                // reused.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    int requestCode = NotificationIds.next();
                    PendingIntent pendingIntent = null;
                    Playlist itemPlaylist = playlist;
                    String itemName = audioItem.title;
                    Intent playIntent = new Intent("quavonix.country.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
                    playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                    if (itemPlaylist != null)
                        playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", itemPlaylist.id);
                    playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio53189_PlaylistManager.getActionPrefix());
                    if (itemName != null && !itemName.isEmpty())
                        playIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", itemName);
                    Intent loadIntent = Radio53189_PlaylistManager.createLoadIntent(this, "Radio53189_playlist.json");
                    int reloadRequestCode = NotificationIds.next();
                    pendingIntent = PendingIntent.getService(this, reloadRequestCode, loadIntent, 0);
                    playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                    pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    // The autoplay PendingIntent goes to the bound cache service directly, or
                    // rides in a DOWNLOAD intent with AUTOPLAY true when the service is not bound
                    // yet.
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, pendingIntent);
                        }
                        else {
                            Intent serviceIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case 12: {
                if (playlist == null)
                    return true;
                // Queues a download without autoplay. Live or non-downloadable items are skipped,
                // and without a bound cache service the request goes out as a DOWNLOAD intent with
                // AUTOPLAY false.
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null)
                    return true;
                if (!audioItem.isDownloadable() || audioItem.source.isLive())
                    return true;
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(audioItem.url);
                    return true;
                }
                Intent serviceIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
                serviceIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
                startService(serviceIntent);
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the selection is consumed
                // silently.
                if (playlist == null)
                    return true;
                if (audioCacheService == null)
                    return true;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null)
                    return true;
                audioCacheService.cancelDownload(audioItem.url);
                return true;
            }
            // Both groups simply play the chosen row, the same as tapping it.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (audioService == null)
                    return true;
                if (playlist == null)
                    return true;
                // Pause acts only when the chosen row is the current track of the playlist the
                // service holds; autoplay is switched off first so the service does not move on by
                // itself.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService == null)
                    return true;
                if (playlist == null)
                    return true;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18: {
                if (audioService == null)
                    return true;
                if (playlist == null)
                    return true;
                // Restart rewinds the player when the row is the current track, and resets the
                // cached progress for that url; the list is redrawn only when one of these
                // happened and an adapter exists.
                boolean syncList = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                    syncList = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(index), 0);
                    syncList = true;
                }
                if (syncList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            case 19: {
                if (playlist == null)
                    return true;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null)
                    return true;
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(audioItem.url);
                    return true;
                }
                Intent serviceIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
                startService(serviceIntent);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores track-info and refresh state, and then either loads or
        // builds the playlist. It also creates the service connections that onStart binds with, so
        // the order of these steps matters.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53189_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated into the stub; an inflated id of -1 (View.NO_ID)
            // leaves the inflated root with its own id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // The play, pause and stop buttons are cached and routed to onClick; a layout without one
        // of them is tolerated.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // theme color
        if (appLabelId == -1)
            appLabelId = AppLabelHelper.getLabelId(this);

        // get saved instance state properties
        boolean gettingInfo = false;
        boolean showInfo = false;
        // A saved state restores the track-info dialog contents, the title text and the refresh
        // flags, so a rotation while the dialog is open, or while info is loading, reopens it in
        // the same state.
        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // if the item is non-null we were still getting track info at the time
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingInfo = true;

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
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is honoured only on a fresh launch; after recreation autoPlayTrack keeps
        // its default of -1, so a track is not restarted on every rotation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is idle, expandable playlists are loaded from the playlist file with a
        // maximum age, and the others are built at once from the resource arrays. If it is busy,
        // only the flags are set, and the result arrives through PlaylistManagerReceiver.
        if (!Radio53189_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53189_track_types, R.array.Radio53189_track_files);
            if (playlistExpandable) {
                // after loading, if the playlist is expandable we need to display the refresh icon
                needRefresh = true;
                // load the playlist but only refresh it if it's older than one day
                final long oneDayInMillis = 24 * 60 * 60 * 1000;
                // The maximum age is 24*60*60*1000 = 86,400,000 ms; it becomes 0 when the
                // track-info dialog was showing, or being fetched, before recreation.
                long maxAgeMillis = oneDayInMillis;
                if (showingTrackInfo || gettingInfo)
                    maxAgeMillis = 0;
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id, source and modes as expandPlaylist, so a built playlist and an
                // expanded one describe the same list.
                expander.id = "Radio53189/radio_playlist_328279_271569_53189";
                expander = expander.withResources(this, R.array.Radio53189_track_files, R.array.Radio53189_track_titles, R.array.Radio53189_track_descriptions, R.array.Radio53189_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // if loading or expanding make sure 'playlistExpandable' is set the first time
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio53189_track_types, R.array.Radio53189_track_files);
            if (Radio53189_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        }

        playerConnection = new ServiceConnection(){
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The service comes from the binder's serviceReference; the later null checks
                // guard against that reference giving nothing.
                Radio53189.this.audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                Radio53189.this.updatePlaybackUi();
                if (Radio53189.this.audioService != null && isPlayingThisPlaylist() && Radio53189.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio53189.this.blinker != null)
                        Radio53189.this.blinker.start();
                }
                if (playlist != null && Radio53189.this.audioService != null) {
                    // if the audio service already has a playlist make sure it's our playlist
                    Playlist aPlaylist = Radio53189.this.audioService.getPlaylist();
                    // If the service already holds a non-empty playlist with the same identity,
                    // this screen adopts that instance so both share index and state. A different
                    // non-empty playlist is left playing. An empty or missing one is replaced with
                    // this screen's playlist.
                    if (aPlaylist != null && aPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(aPlaylist)) {
                            playlist = aPlaylist;
                            Radio53189.this.audioService.playerType = 3;
                            Radio53189.this.audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(aPlaylist);
                        }
                    }
                    else {
                        Radio53189.this.audioService.setPlaylist(playlist);
                        Radio53189.this.audioService.playerType = 3;
                        Radio53189.this.audioService.setAutoPlay(false);
                    }
                    // A requested track index takes priority over autoPlayPending, which plays
                    // track 0; both requests are consumed once handled.
                    if (autoPlayTrack >= 0) {
                        playTrack(Radio53189.this.autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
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
        cacheConnection = new ServiceConnection(){
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Selects and preloads the cache files before syncCache, so the first sync reads
                // this screen's cache entries.
                audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrent("audio_cache.dat");
                audioCacheService.preload("Radio53189_cache.dat");
                syncCache();
            }
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                cacheListener = null;
            }
        };

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // check the rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // retrieve the text color
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog to
        // fill, and both OK and cancel clear showingTrackInfo so it is not reopened after
        // recreation. Dialog 3 is the progress shown while info loads.
        switch(id) {
            case 2: {
                trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                Radio53189.this.showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio53189.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the managed dialog, so the next
                        // showDialog(3) builds a fresh one and runs onPrepareDialog again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // add the share item
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else menu.removeItem(R.id.share);
        // check the refresh flag
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress)
                updateRefreshMenu();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the pending item dropped, so no callback tries to show a
        // dialog on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left with handled false, including both shuffle entries after they apply their
        // mode, are also passed to super.onOptionsItemSelected.
        boolean handled = false;
        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // refresh
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                // share the current track, or just the app if there is no current track
                String shareMessage = "";
                // The text comes first from the service's now-playing text (ignored when empty or
                // no_track), plus the url when the item shows it; then from this playlist's
                // current item; then from the app label. Example: now playing "Song" with a url
                // gives listening_to("Song") followed by a space and the url.
                if (audioService != null && audioService.hasTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, itemTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    String message = buildListeningText(audioItem);
                    shareMessage = message;
                }
                if (shareMessage.length() == 0) shareMessage = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelId));
                Intent promoteIntent = new Intent(Intent.ACTION_SEND);
                promoteIntent.setType("text/plain");
                promoteIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(promoteIntent);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so a later refreshPlaylistView scrolls back to
        // it.
        savePlaylistState();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields. Each optional section (heading, divider
        // and text) is shown or hidden as a whole depending on whether its value is non-empty, and
        // a missing title falls back to track_has_no_title.
        if (id == 2) {
            if (!showingTrackInfo)
                return;
            if (trackInfoView == null)
                return;
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
                titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.GONE);
                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.GONE);
                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.VISIBLE);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog has laid out its text, and
                    // trackInfoScrollY is read at that moment.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
            else {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.GONE);
                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = pendingItem;
            // With no pending item, as after a recreation that saved none, the progress dialog is
            // removed in a posted runnable, after this prepare call has returned.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            boolean isOnline = audioItem.source.isLive();
            // For live sources, listener stats are fetched unless the url is the last one that
            // failed; in that case the dialog opens at once with empty stats. Non-live sources go
            // to the asset or remote info loaders.
            if (isOnline) {
                if (isNewTrackInfo(audioItem.url)) {
                    pendingItem = audioItem;
                    Downloader.ResultListener loader = new Downloader.ResultListener() {
                        @Override
                        public void onStatus(String html, int code) {
                            // Status -1 or -3 stores the url in lastBadHtml, so isNewTrackInfo
                            // skips fetching it again on a later request.
                            if (code == -1 || code == -3) {
                                // remember the address so it isn't requested again
                                lastBadHtml = audioItem.url;
                            }
                        }

                        @Override
                        public void onResult(ListenerStats stats) {
                            // On a null result empty stats are used so the dialog still opens.
                            if (stats == null) {
                                stats = ListenerStats.empty();
                            }
                            loadTrackInfo(audioItem, stats);
                        }
                    };
                    Downloader info = new Downloader(loader);
                    infoTask = info;
                    info.execute(audioItem.url);
                } else loadTrackInfo(audioItem, ListenerStats.empty());
            }
            else {
                pendingItem = audioItem;
                InfoCallback loader = new InfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // The task and pending item are cleared first; the UI work is posted
                        // through handler so removing dialog 3 and showing dialog 2 happen on the
                        // main thread.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    // Loaded values win over the item's own album, artist and
                                    // year, and the item's fields are used only when no info
                                    // arrives; the shoutcast section is always empty for non-live
                                    // tracks.
                                    trackInfoAlbum = info != null ? info.album : audioItem.album;
                                    trackInfoArtist = info != null ? info.artist : audioItem.artist;
                                    trackInfoYear = info != null ? info.year : audioItem.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask info = new AssetInfoTask(loader);
                    infoTask = info;
                    try {
                        String url = audioItem.url;
                        // Example: folder "music" and url "a.mp3" open the asset "music/a.mp3"; a
                        // null or empty folder uses the url as it is.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !("".equals(folder)))
                            url = folder + "/" + url;
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                        info.execute(assetFileDescriptor);
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadTrackInfo(audioItem, ListenerStats.empty());
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoLoader info = new RemoteInfoLoader(loader);
                    infoTask = info;
                    info.execute(audioItem.url);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtone and map to RingtoneManager types 1
        // (ringtone), 2 (notification) and 4 (alarm). The pending pair is cleared after any
        // result, including codes handled by super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrack, 1);
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrack, 2);
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrack, 4);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, an expandable playlist is refreshed according to the manager's stored
        // status: expanded playlists are expanded again, saved ones are reloaded with a one-day
        // maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio53189_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L); // refresh the playlist if it's older than one day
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last known value is kept. All the track-info fields are saved so onCreate can rebuild
        // the dialog.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // load the player type and bind the player service
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bind while the first has not connected yet;
        // BIND_AUTO_CREATE creates the player service if it is not running.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent service = new Intent("quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class);
                service.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // register the audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
            intentFilter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        // register the ringtone service receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        // register the playlist service receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quavonix.country.radio.ws.Radio53189.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // audioService is not cleared in onStop, so after a restart this still uses the earlier
        // reference until onServiceConnected replaces it; updatePlaybackUi returns at once when it
        // is null.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending progress ticks and blinking are stopped so nothing updates views while the
        // activity is not visible.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        if (blinker != null) {
            blinker.stop();
        }

        // An expandable playlist is saved only when the manager is not already saving or
        // expanding, so a running save or expansion is not overlapped.
        if (playlistExpandable && !Radio53189_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in flight; both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears showProgress, so the recreated options menu
        // does not show a stale spinner.
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int popup) {
        // A background of -1 leaves the controls' background unchanged; popup is passed on, and -1
        // there makes applyToolbarColors resolve the tint from the theme.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout linearLayout= (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(popup);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String buildListeningText(AudioItem audioItem) {
        // Example: title "Song" with album "A" and artist "B" gives "Song (A, B)"; with only an
        // artist, "Song (B)". The url follows after a space when showsUrl is true, and with no
        // title only the url is used.
        String result = "";
        if (audioItem != null) {
            String itemName = audioItem.title;
            if (itemName != null && itemName.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    itemName += " (";
                    if (hasAlbum) {
                        itemName += album;
                        if (hasArtist)
                            itemName += ", " + artist;
                        if (hasYear)
                            itemName += ", " + year;
                    }
                    else if (hasArtist) {
                        itemName += artist;
                        if (hasYear)
                            itemName += ", " + year;
                    }
                    else if (hasYear)
                        itemName += year;
                    itemName += ")";
                }
                result = itemName;
                if (audioItem.showsUrl()) {
                    if (result.length() > 0)
                        result += " ";
                    result += audioItem.url;
                }
            }
            else {
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                    result = audioItem.url;
            }
        }
        // A non-empty result is wrapped in listening_to; an empty one stays "".
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    private void requestRingtone(final int type, final int index) {
        // The type and index are recorded first so the permission callbacks can resume them. With
        // storage permission already granted, the three types map to RingtoneManager constants and
        // the pending pair is cleared; otherwise the permission is requested, after a rationale
        // dialog when Android asks for one.
        pendingRequestCode = type;
        pendingTrack = index;
        if (ContextCompat.checkSelfPermission(Radio53189.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the type here, so the request
                                // code is 1, 2 or 3, as onRequestPermissionsResult expects.
                                ActivityCompat.requestPermissions(Radio53189.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    private boolean canWriteSettings() {
        // API 23 and later require the user to grant write-settings access; earlier versions are
        // always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private void requestWriteSettings(final int type, final int index) {
        pendingRequestCode = type;
        pendingTrack = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system page for this package with request code 50, which
                        // onActivityResult recognises to resume the pending ringtone request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:quavonix.country.radio.ws"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value; cancelling the
        // dialog runs cancelListener instead.
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(Radio53189.this);
        aBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void startPlaylistLoad(long mas) {
        // mas is the maximum age in milliseconds passed as MAX_AGE_MILLISECS; the manager answers
        // with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent serviceIntent = new Intent("quavonix.country.radio.ws.Radio53189.PlaylistManager.action.LOAD", null, this, Radio53189_PlaylistManager.class);
        serviceIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53189_playlist.json");
        serviceIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", mas);
        startService(serviceIntent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameId = 0;
        // Any value other than the three RingtoneManager types throws; the callers in this class
        // pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // Requires mounted external storage, a playlist and a valid index, and refuses live
        // streams, and refuses the ringtone type on devices without a phone radio. The item, the
        // playlist folder and the type then go to SetRingtoneService, whose broadcasts reach
        // SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            }
            else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int trackIndex) {

        // select the track in the playlist
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // get the item
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        if (audioItem == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // create an intent to start the music in the background
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Clearing titleView makes updatePlaybackUi fetch the now-playing text again, since it
        // only updates the title while this reference is null.
        titleView = null;

        // bind the audio player service
        if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else updatePlaybackUi();
    }

    private void savePlaylistState() {
        if (layoutManager == null)
            return;

        // Saves the first fully visible row (0 when none is fully visible) in the activity's own
        // preferences; refreshPlaylistView scrolls back to it. commit writes synchronously.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the playlist is handed over through the
        // manager's static setCurrentPlaylist before the SAVE action starts.
        Intent serviceIntent = new Intent("quavonix.country.radio.ws.Radio53189.PlaylistManager.action.SAVE", null, this, Radio53189_PlaylistManager.class);
        serviceIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53189_playlist.json");
        Radio53189_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; otherwise the answer is whatever isSamePlaylist says
        // about this screen's playlist and the service's playlist.
        if (audioService == null || playlist == null)
            return false;
        if (!playlist.isSamePlaylist(audioService.getPlaylist()))
            return false;
        return true;
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager == null)
            return true;
        int phoneType = telephonyManager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    // shows progress on the refresh item, or remembers to do so once the menu exists
    private void updateRefreshMenu() {
        // If the menu already exists, the refresh action view is expanded now; otherwise
        // showProgress asks onCreateOptionsMenu to expand it once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showProgress = false;
        }
        else showProgress = true;
    }

    private void hideRefreshMenu() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        showProgress = false;
    }

    private void expandPlaylist() {
        // ask the playlist manager to expand the playlist
        Intent serviceIntent = new Intent("quavonix.country.radio.ws.Radio53189.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53189_PlaylistManager.class);
        // The manager is seeded with an empty playlist that carries the id, source and modes, and
        // gets the resource array ids to fill it from; SAVE_AFTER_EXPANDING makes it write the
        // playlist file too.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio53189/radio_playlist_328279_271569_53189";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio53189_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53189_track_files);
        serviceIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53189_track_titles);
        serviceIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53189_track_descriptions);
        serviceIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53189_track_types);
        serviceIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53189_playlist.json");
        serviceIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        updateRefreshMenu();
    }

    private SharedPreferences getPrefs() {
        // A shared preferences file for shuffle and repeat modes, separate from the per-activity
        // preferences that hold the list position.
        return this.getSharedPreferences("quavonix.country.radio.ws.AudioActivity", MODE_PRIVATE);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode goes on this screen's playlist and on the service's playlist, which may be the
        // same object, and is stored by enum name. The menu passes a null message, so it shows no
        // toast.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist aPlaylist = null;
        if (audioService != null)
            aPlaylist = audioService.getPlaylist();
        if (aPlaylist != null)
            aPlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat mode goes to the service through its setter and onto this playlist, and is saved
        // by name; as with shuffle, a null or empty message shows no toast.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        AudioListAdapter audioAdapter = null;
        // The adapter is created once and then only given the new playlist, so the scroll position
        // is kept across reloads before the saved row is restored.
        if (recyclerView.getAdapter() == null) {
            audioAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53189);
            recyclerView.setAdapter(audioAdapter);
        }
        else {
            audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audioAdapter != null)
                audioAdapter.setPlaylist(playlist);
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // auto play a track if one was requested
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist; a service already playing something is not interrupted. The request is
            // consumed either way, so it never fires later.
            if (autoPlayTrack >= 0) {
                boolean conditionalAutoPlay = false;
                Playlist aPlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSamePlaylist(aPlaylist);
                boolean isStopped = audioService.isStopped();
                if (!isStopped)
                    if (audioService.isPaused() && !playlistsMatch)
                        conditionalAutoPlay = true;
                if (isStopped || conditionalAutoPlay)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean conditionalAutoPlay = false;
                Playlist aPlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSamePlaylist(aPlaylist);
                boolean isStopped = audioService.isStopped();
                if (!isStopped)
                    if (audioService.isPaused()) {
                        if (!playlistsMatch)
                            conditionalAutoPlay = true;
                    }
                if (isStopped || conditionalAutoPlay)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes from this playlist, then from the service, and is SEQUENTIAL when neither
        // exists.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void updateTrackProgress() {
        final int updateTime = 1000;
        if (audioService == null)
            return;
        if (seekBar != null) {
            int progress = audioService.getPosition();
            // A position of -1 means the service has none; the time then shows 0:00.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setTimeText(TimeFormatter.format(progress));
            }
            else {
                seekBar.setProgress(progress);
                setTimeText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.removeCallbacks(progressRunnable);
                seekBar.postDelayed(progressRunnable, updateTime);
        }
        else {
            int progress = audioService.getPosition();
            if (progress != -1)
                setTimeText(TimeFormatter.format(progress));
            else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying())
                timeView.removeCallbacks(progressRunnable);
                timeView.postDelayed(progressRunnable, updateTime);

        }
    }

    /**
     * Posted on the seek bar or the time view so it runs on the UI thread; onStop removes it from
     * both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateTrackProgress();
        }
    };

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so the text survives into the
        // saved state.
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    private boolean isNewTrackInfo(String badHtml) {
        // True for any non-null url other than the last failed one; a null url gives false.
        if (badHtml != null && !badHtml.equals(lastBadHtml))
            return true;
        return false;
    }

    private void loadTrackInfo(AudioItem audioItem, ListenerStats stream) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem item = audioItem;
            final ListenerStats result = stream;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = null;
                    String shoutcast = null;
                    final String ml = System.getProperty("line.separator");
                    // Real stats, checked by reference against ListenerStats.empty(), add the song
                    // title after a blank line plus a block of lines: online or offline,
                    // listeners, peak, maximum and bitrate. Otherwise only the item title is
                    // shown. Album, artist and year are always cleared on this path.
                    if (result != null && result != ListenerStats.empty()) {
                        title = item.title;
                        String resultDescription = result.getSongTitle();
                        // getSongTitle must not return null.
                        if (resultDescription.length() > 0)
                            title += ml + ml + resultDescription;
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += ml + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += ml + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += ml + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += ml + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    private void showToast(String moreInfo) {
        if (moreInfo != null && moreInfo.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(moreInfo);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int textColor) {
        int toolbarTheme = 0;
        // -1 means resolve the primary color of the toolbar theme; if the theme attribute does not
        // resolve, the previous textColor is kept. The secondary color is derived from the same
        // theme.
        if (textColor == -1) {
            toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarTheme));
                this.textColor = textColor;
            }
        }
        else this.textColor = textColor;
        toolbarTextColor = this.textColor;
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme), this.textColor);
        }
        // The play, pause and stop icons are tinted, and the title and time text colored, with the
        // primary color; missing views are skipped.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.textColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.textColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this playlist. The title is fetched only
        // while titleView is null, and the time falls back to 0:00 when there is no track or no
        // position.
        if (audioService == null || !isPlayingThisPlaylist())
            return;
        // update the stats
        if (audioService.hasTrack()) {
            // update the title
            if (titleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            // set the time
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1)
                setTimeText(TimeFormatter.format(seekPosition));
            else setTimeText("0:00");
            // enable the progress updater
            if (audioService.isPlaying()) {
                if (timeView != null)
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000);
            }
        }
        else setTimeText("0:00");
        // update the buttons
        updatePlayButtons(audioService.isPlaying());
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this playlist, and the play
        // button otherwise; the stop button is never hidden.
        boolean thisPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (!thisPlaying)
                playButton.setVisibility(View.VISIBLE);
            else playButton.setVisibility(View.GONE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (!thisPlaying)
                pauseButton.setVisibility(View.GONE);
            else pauseButton.setVisibility(View.VISIBLE);
        }
    }

    private void syncCache() {
        // Any running sync is cancelled so only one task works on the cache at a time; a new task
        // is created each time because an AsyncTask runs only once.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Brings each track's cache entry in line with the files on disk and with the player, off the
     * UI thread, and returns whether anything changed. Without a service, only the file checks
     * run.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio53189 activity;

        @Override
        protected final Object doInBackground(Object[] _ps) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean online = NetworkState.isOnline();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with an empty
                    // item instead of another playlist's track.
                    AudioItem current = (isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean same = audioItem.matches(current);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                // A saved entry whose file is not found is marked unsaved. The
                                // existence check runs only when NetworkState.isWifi() is true;
                                // otherwise isFile stays false.
                                if (item.saved) {
                                    boolean isFile = false;
                                    if (onWifi && activity.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File aFile = new File(activity.audioCacheService.getFilePath(item.fileName));
                                            isFile = aFile.exists();
                                        }
                                    }
                                    if (!isFile) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFile = false;
                                    if (onWifi && activity.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File aFile = new File(activity.audioCacheService.getFilePath(item.fileName));
                                            isFile = aFile.exists();
                                        }
                                    }
                                    if (isFile)
                                        activity.audioCacheService.setSaved(url, true);
                                    else activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState userStatus = item.state;
                                // Queued entries start downloading when online and the track is
                                // downloadable and not live; a PLAYING or STREAMING row that is
                                // not the player's current track becomes STOPPED.
                                if (online && userStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        // start downloading the file
                                        if (!audioItem.source.isLive())
                                            activity.audioCacheService.queueDownload(audioItem.url);
                                    }
                                }
                                else if (userStatus == CacheItem.CacheState.PLAYING || userStatus == CacheItem.CacheState.STREAMING) {
                                    if (!isThisPlaylist || !same) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's current row is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (isThisPlaylist) {
                                if (same) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming())
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        else activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                    else if (audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                if (item.saved) {
                                    boolean isFile = false;
                                    if (onWifi && activity.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File aFile = new File(activity.audioCacheService.getFilePath(item.fileName));
                                            isFile = aFile.exists();
                                        }
                                    }
                                    if (isFile)
                                        continue;
                                    else activity.audioCacheService.setSaved(url, false);
                                    changed = true;
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFile = false;
                                    if (onWifi && activity.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File aFile = new File(activity.audioCacheService.getFilePath(item.fileName));
                                            isFile = aFile.exists();
                                        }
                                    }
                                    if (isFile)
                                        activity.audioCacheService.setSaved(url, true);
                                    else activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object p1) {
            Boolean result = (Boolean)p1;
            // The list is redrawn only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * At most one sync runs at a time: syncCache cancels the previous task and onStop cancels the
     * current one.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // track info
    private View trackInfoView;
    /**
     * The trackInfo fields feed dialog 2 and are saved and restored across recreation; the scroll
     * offset resets to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved as a Parcelable, so a recreated activity knows
     * a fetch was running, and cleared when the fetch finishes or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Url of the last live info fetch that reported a failure status; volatile, so a write from
     * the Downloader callback is visible to later reads.
     */
    volatile String lastBadHtml;

    private Playlist playlist;

    // file state
    private boolean playlistExpandable;
    /**
     * playlistExpandable decides whether the playlist is loaded and saved through the manager; it
     * is restored from the saved state and also recomputed in onCreate.
     */
    private boolean autoPlayPending;
    private boolean retained;
    /**
     * showProgress asks onCreateOptionsMenu to expand the refresh item once it exists; needRefresh
     * keeps that item in the menu at all.
     */
    private boolean showProgress;
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * Track index requested by the launching intent; -1 means none, and it returns to -1 once
     * playTrack handles it or refreshPlaylistView consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * True while dialog 2 should show; onPrepareDialog fills the dialog only while it is set, and
     * it is saved so the dialog returns after recreation.
     */
    boolean showingTrackInfo;
}
