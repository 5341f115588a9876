/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with cache and download state from a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it, so any use of
 * audioService or audioCacheService must tolerate null. The playlist is either built from resource
 * arrays or, when expandable, loaded and expanded by Radio53192_PlaylistManager, whose broadcasts
 * install it here and hand it to the service. Playback broadcasts drive the buttons, title,
 * elapsed time and a pause blinker. CacheSyncTask reconciles cache states off the main thread, and
 * context-menu actions share, show track info, download and set ringtones.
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

public class Radio53192 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  private static boolean flagEnabled = true;
  /**
   * One helper instance is shared by every instance of this activity; isParentReachable asks it
   * whether the "material" parent can be reached.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  /**
   * Resource id of the app label, resolved once in onCreate while it is still -1. The share
   * actions fall back to a listening_to text built from this label when they have nothing else to
   * say.
   */
  int appLabelId = -1;
  /**
   * Replaced by applyToolbarColors in onCreate and again whenever the toolbar swatch arrives;
   * accentColor is derived from it there.
   */
  private int textColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;
  private int toolbarColor;
  /**
   * Pending ringtone request kept across permission dialogs and the write-settings screen.
   * permRequestCode holds the REQUEST_* kind and permRequestType holds the playlist index. Both
   * are -1 when nothing is pending, and every path that finishes or abandons a request resets
   * both.
   */
  private int permRequestCode = -1;
  private int permRequestType = -1;
  /**
   * Read from PodcastPreferences in onStart; the intents sent to the service in this class pass a
   * fixed player type instead of this value.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * These flags gate both the context-menu entries and their handlers. Nothing in this class
   * assigns the first three after this line, so the ringtone, notification and alarm entries stay
   * out of the menu while sharing is offered.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * When false, onCreateOptionsMenu removes the share action instead of pinning it to the toolbar.
   */
  private boolean shareMenuEnabled = true;

  private MenuItem refreshMenuItem;
  /**
   * refreshInProgress records that the refresh spinner is wanted while refreshMenuItem does not
   * exist yet. updateRefreshItem clears it once it has expanded the item, and onCreateOptionsMenu
   * replays it. It is saved and restored across recreation.
   */
  private boolean refreshInProgress;
  /**
   * Decides whether the refresh item stays in the options menu; it is set only when the playlist
   * is expandable from resources.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * serviceBinding is set as soon as bindService is called and serviceBound once the connection
   * arrives. onStart binds only when both are false, and onStop unbinds when either is set,
   * because a bindService call alone already needs a matching unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingConfig;
  private LocalBroadcastManager broadcastManager;

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Contents of the track info dialog. They are written by showTrackInfo or the InfoCallback,
   * saved in onSaveInstanceState and restored in onCreate so the dialog can be refilled after
   * recreation; trackInfoScrollY keeps the scroll position of its description.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog is up; non-null means a fetch is
   * outstanding. It is parcelled into the saved state, and its presence in onCreate makes the
   * playlist load ask for a maximum age of zero.
   */
  AudioItem pendingTrackItem;
  /**
   * Created lazily by showToast, which afterwards only replaces its text before showing it again.
   */
  private Toast toast;
  private AudioService audioService;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * autoPlayTrack comes from the start intent's AutoPlayTrack extra, -1 meaning none, while
   * autoPlayPending asks for track 0. Whichever of onServiceConnected and refreshPlaylistView
   * first has both a playlist and the service consumes them and resets them.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * At most one reconciliation task is kept: syncCache cancels the previous one before starting
   * another, and onStop cancels and clears it.
   */
  private CacheSyncTask cacheSyncTask;

  private TextView trackTitleView;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheListener cacheTask;
  private SeekBar seekBar;
  private TextView timeCurrentView;

  private SetRingtoneReceiver ringtoneReceiver;

  private AudioCacheService audioCacheService;
  /**
   * Taken from bindService's return value in onStart and set again on connection, so a bind that
   * failed leaves it false and onStop does not unbind.
   */
  private boolean cacheBound;


  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Runs when the cache service connects and after every STATE_CHANGED broadcast. Cancelling the
   * earlier task first means only the newest run can refresh the list, because onPostExecute skips
   * cancelled runs.
   */
  private void syncCache() {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // The task reads the playlist and both services through this reference, so it must be set
    // before execute.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * Walks the playlist in the background and brings each tracked item's CacheItem in line with the
   * file on disk, the network and the service's playback state. doInBackground returns a Boolean
   * telling onPostExecute whether any state changed and the rows need redrawing. The loops stop
   * early once the task is cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Radio53192 activity;

    @Override
    protected final Object doInBackground(Object... o) {
      Playlist playlist = activity.playlist;
      boolean r = false;
      if ((playlist != null) && (activity.audioCacheService != null)) {
        // The file checks below need main to be true, so while not on Wi-Fi each saved item is
        // marked unsaved and each DOWNLOADED item is reset to NONE. second gates the re-queuing of
        // QUEUED downloads.
        boolean main = NetworkState.isWifi();
        boolean second = NetworkState.isOnline();
        AudioService audioService = activity.audioService;
        if (audioService != null) {
          boolean onThisOne = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, onThisOne is false. That alone rules out
          // every item below, whatever matches returns for the empty item.
          AudioItem current = onThisOne ? audioService.getCurrentItem() : AudioItem.empty();
          int size = playlist.size();
          for(int i = 0; (i < size) && !isCancelled(); i++) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.url;
              // Items are compared with matches rather than by index, so a reordered copy of the
              // service's playlist still finds its current item.
              boolean currentItem = audioItem.matches(current);
              CacheItem cacheItem;
              CacheItem.CacheState state;
              if (activity.audioCacheService.isTracked(uri)) {
                cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A saved item whose file fails the check loses its saved flag; one that passes is
                // left untouched and does not count as a change.
                if (cacheItem.saved) {
                  if (!(main && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
                    activity.audioCacheService.setSaved(uri, false);
                    r = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (main && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                    activity.audioCacheService.setSaved(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  r = true;
                }
                // QUEUED items are queued again while online, if they are downloadable and not
                // live. An item still PLAYING or STREAMING that is not the service's current item,
                // for example after the service moved to another track, is set to STOPPED.
                state = cacheItem.state;
                if (second && (state == CacheItem.CacheState.QUEUED)) {
                  if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    activity.audioCacheService.queueDownload(audioItem.url);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!onThisOne || !currentItem)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  r = true;
                }
              }
              // This runs whether or not the uri was tracked. The service's current item takes
              // STREAMING or PLAYING while playing and PAUSED while paused; a stopped service
              // leaves its state as it is.
              if (onThisOne && currentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                    activity.audioCacheService.setStatus(uri, state);
                    r = true;
                  } else {
                    state = CacheItem.CacheState.PLAYING;
                    activity.audioCacheService.setStatus(uri, state);
                    r = true;
                  }
                } else if (audioService.isPaused()) {
                  state = CacheItem.CacheState.PAUSED;
                  activity.audioCacheService.setStatus(uri, state);
                  r = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the disk checks run; play states are left alone
          // because there is no playback to compare them with.
          int n = playlist.size();
          for(int i = 0; (i < n) && !isCancelled(); i++) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String s = audioItem.url;
              if (activity.audioCacheService.isTracked(s)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(s);
                if (cacheItem.saved) {
                  if (!(main && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
                    activity.audioCacheService.setSaved(s, false);
                    r = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (main && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                    activity.audioCacheService.setSaved(s, true);
                  } else {
                    activity.audioCacheService.setStatus(s, CacheItem.CacheState.NONE);
                  }
                  r = true;
                }
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // r is true when at least one setSaved or setStatus call was made during the walk.
      return new Boolean(r);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object o) {
      boolean r = ((Boolean) o).booleanValue();
      if (!isCancelled() && r && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Connection for AudioService; its callbacks run on the main thread and finish any autoplay that
   * was waiting for the service.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service; the null checks that follow cover a
      // reference that yields null.
      Radio53192.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      Radio53192.this.serviceBound = true;
      Radio53192.this.updatePlaybackUi();
      // Reconnecting to a service paused on this playlist restarts the blinking time text, since a
      // Paused broadcast sent while the receivers were unregistered was never seen.
      if ((Radio53192.this.audioService != null) && Radio53192.this.isPlayingPlaylist() && (Radio53192.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Radio53192.this.blinker.start();
      }
      if ((Radio53192.this.playlist != null) && (Radio53192.this.audioService != null)) {
        Playlist current = Radio53192.this.audioService.getPlaylist();
        // If the service holds a non-empty copy of the same playlist, that instance replaces ours
        // so both share one current index and state. A non-empty different playlist is left
        // playing untouched, while an absent or empty service playlist is replaced with ours.
        if ((current != null) && (current.size() != 0)) {
          if (Radio53192.this.playlist.isSamePlaylist(current)) {
            Radio53192.this.playlist = current;
            Radio53192.this.audioService.playerType = 3;
            Radio53192.this.audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter) Radio53192.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(current);
            }
          }
        } else {
          Radio53192.this.audioService.setPlaylist(Radio53192.this.playlist);
          Radio53192.this.audioService.playerType = 3;
          Radio53192.this.audioService.setAutoPlay(false);
        }
        // A track requested by the start intent wins over the plain autoplay request, which starts
        // track 0.
        if (Radio53192.this.autoPlayTrack >= 0) {
          Radio53192.this.playTrack(Radio53192.this.autoPlayTrack);
          Radio53192.this.autoPlayTrack = -1;
          Radio53192.this.autoPlayPending = false;
        } else if (Radio53192.this.autoPlayPending) {
          Radio53192.this.playTrack(0);
          Radio53192.this.autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag changes; audioService keeps its last value.
      Radio53192.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The cache service is pointed at its data files before the first sync, which reads its
      // tracked items.
      Radio53192.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      Radio53192.this.cacheBound = true;
      Radio53192.this.audioCacheService.setCurrent("audio_cache.dat");
      Radio53192.this.audioCacheService.preload("Radio53192_cache.dat");
      Radio53192.this.syncCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio53192.this.cacheBound = false;
      Radio53192.this.cacheTask = null;
    }
  };

  /**
   * Each tick of the blinker flips the elapsed-time view between visible and invisible; blinkState
   * holds the visibility for the next tick.
   */
  private boolean blinkState = false;
  private final Handler handler = new Handler();
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Radio53192.this.timeCurrentView != null) {
        Radio53192.this.timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Refreshes the seek bar and elapsed time from the service position, then posts itself again one
   * second later only while the service is playing, so the chain ends by itself on pause or stop.
   * A position of -1 means none and shows "0:00". It posts to the seek bar when there is one,
   * otherwise to the time view.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      int position;
      if (audioService != null) {
        if (seekBar != null) {
          position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private String statusText;
  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int rotation = -1;


  /**
   * Handles broadcasts from AudioService. All of them are ignored while the service is on a
   * different playlist, so playback of another playlist does not touch these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent i) {
      String a = i.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(a)) {
        String a1 = i.getStringExtra("quavonix.country.radio.ws.extra.STATE");
        i.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
        // valueOf throws when the STATE extra is missing or names no PlaybackState.
        switch (AudioService.PlaybackState.valueOf(a1)) {
          // A track is starting: show its now-playing text, switch to the pause button, stop
          // blinking and reset progress to zero.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if ((blinker != null) && (timeCurrentView != null)) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          // The seek bar is looked up again because onStop clears the cached one. The title is
          // blanked unless it already shows the no_track text.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if ((blinker != null) && (timeCurrentView != null)) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if ((blinker != null) && (timeCurrentView != null)) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          }
          // Paused leaves the position as it is and starts the blinker so the time flashes.
          case Paused: {
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          }
          default:
            break;
        }
        // Each state change also reconciles cache states and redraws rows so their play indicators
        // follow the service.
        syncCache();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(a)) {
        if (seekBar != null) {
          int seekPosition = i.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition2 = i.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition2));
        }
      } else if ("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(a)) {
        String t = i.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
        if ((t == null) || (t.length() == 0)) {
          t = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
          t = "";
        }
        setTrackTitle(t);
      } else {
        // TRACK_CHANGED has no effect here; ERROR puts its message, when present, in the title
        // line.
        if (!"quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(a) && "quavonix.country.radio.ws.broadcast.ERROR".equals(a)) {
          String error = i.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
          if (error != null) {
            setTrackTitle(error);
          }
        }
      }
    }
  }

  /**
   * Brings title, time, the progress chain and the buttons in line with the service, and does
   * nothing while the service is unbound or on another playlist. The title is read only while
   * trackTitleView is null, which is how playTrack and onStop force a fresh now-playing text.
   * Removing pending callbacks before posting keeps a single progressUpdater chain running.
   */
  private void updatePlaybackUi() {
    int position;
    if (audioService != null) {
      if (isPlayingPlaylist()) {
        if (audioService.hasTrack()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying() && (timeCurrentView != null)) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        } else {
          setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * True only when the service is bound and holds the same playlist as this screen, compared with
   * isSamePlaylist rather than by reference.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Shows the pause button only when playing is true and this playlist is the service's, otherwise
   * the play button. Both buttons are looked up again whenever their fields are still null.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean a = false;
    if (playing && isPlayingPlaylist()) {
      a = true;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (a) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (a) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Brings a freshly loaded playlist in line with the one the audio service is playing.
  private void syncWithServicePlaylist(Playlist loaded) {
    // Nothing happens without a service or a loaded playlist. A service with no playlist simply
    // receives the loaded one.
    if ((audioService != null) && (loaded != null)) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.prepare();
        // When the service's playlist differs from the current field, the loaded copy must still
        // be the same playlist, or the method returns and the service keeps what it has. Otherwise
        // the service's current position is carried over into the loaded copy.
        if (!audioServicePlaylist.isEqualTo((Object) playlist)) {
          if (!audioServicePlaylist.isSamePlaylist(loaded)) {
            return;
          }
          // The service copy's index is kept while it still points at the service's current item.
          // Otherwise the item is searched in the loaded copy, first as an object and then by uri:
          // if it sits at index 2 there, the loaded copy's index becomes 2. A result of -1 leaves
          // the loaded index unchanged.
          int index = audioServicePlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = loaded.indexOf(currentItem);
              if (index == -1) {
                index = loaded.indexOfUri(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // The loaded copy takes over the service's playback state, which savePlaylistState later
        // writes out.
        loaded.playbackState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.playerType = 3;
    }
  }

  /**
   * Receives results from Radio53192_PlaylistManager, which passes the playlist itself through its
   * static current-playlist slot rather than inside the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean playFlag = false;
        // Computed against the playlist shown before the new one replaces it: the new playlist
        // goes to the service when the service has none or was on the old one.
        if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
          playFlag = true;
        }
        // Repeat resets to OFF on every load, while shuffle is carried over from the old playlist
        // or the service by getPlaylistMode before the field changes.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist playlistCopy = Radio53192_PlaylistManager.getCurrentPlaylist();
        if (playlistCopy != null) {
          Radio53192.this.playlist = playlistCopy;
          Radio53192.this.playlist.repeatMode = repeatMode;
          Radio53192.this.playlist.shuffleMode = shuffleMode;
          Radio53192.this.syncWithServicePlaylist(Radio53192.this.playlist);
          Radio53192.this.refreshPlaylistView();
          // A loaded playlist is written back at once; an expanded one is not, since
          // expandPlaylist already asked the manager to save after expanding.
          Radio53192.this.savePlaylist();
          if (playFlag) {
            Radio53192.this.audioService.setPlaylist(Radio53192.this.playlist);
            Radio53192.this.audioService.playerType = 3;
          }
          Radio53192.this.updatePlaybackUi();
          // As on service connection, a service paused on this playlist restarts the blinker.
          if ((Radio53192.this.audioService != null) && Radio53192.this.isPlayingPlaylist() && (Radio53192.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Radio53192.this.blinker.start();
          }
        }
      } else {
        if ("quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
          Radio53192.this.expandPlaylist();
        } else {
          if ("quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playFlag = false;
            if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
              playFlag = true;
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist playlistCopy = Radio53192_PlaylistManager.getCurrentPlaylist();
            if (playlistCopy != null) {
              Radio53192.this.playlist = playlistCopy;
              Radio53192.this.playlist.repeatMode = repeatMode;
              Radio53192.this.playlist.shuffleMode = shuffleMode;
              Radio53192.this.syncWithServicePlaylist(Radio53192.this.playlist);
              // refreshPlaylistView also starts any autoplay that is still pending.
              Radio53192.this.refreshPlaylistView();
              if (playFlag) {
                Radio53192.this.audioService.setPlaylist(Radio53192.this.playlist);
                Radio53192.this.audioService.playerType = 3;
              }
            }
            // The spinner stops after an expansion even when no playlist came back.
            Radio53192.this.stopRefreshSpinner();
          } else {
            // PLAYLIST_SAVED needs no action. For ERROR, only a failed expansion stops the
            // spinner, and valueOf throws when the STATUS extra names no PlaylistStatus.
            if (!"quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.ERROR".equals(action)) {
              String state2 = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
              if (state2 != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(state2);
                switch (status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                    break;
                  case ERROR_EXPANDING: {
                    Radio53192.this.stopRefreshSpinner();
                    break;
                  }
                  default:
                    break;
                }
              }
            }
          }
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

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio53192_activity_title);
  }

  /**
   * Builds "radio_event" from "Radio"; the callers in this class discard the result.
   */
  private static String getEventName() {
    String s = "Radio";
    return s.toLowerCase() + "_event";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Applies the request at once when external-storage write access is granted. Otherwise it asks
   * for the permission using the REQUEST_* kind as request code, so onRequestPermissionsResult can
   * tell which sound to set, and shows the rationale dialog first when the platform suggests one.
   * The request stays in the two fields until a result or a refusal clears them.
   */
  private void setRingtoneWithPermission(int type, int index) {
    this.permRequestCode = type;
    this.permRequestType = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // OK requests the permission with the stored kind; the negative button and cancelling both
        // drop the pending request.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio53192.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio53192.this.permRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                Radio53192.this.permRequestCode = -1;
                Radio53192.this.permRequestType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio53192.this.permRequestCode = -1;
            Radio53192.this.permRequestType = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      return;
    }
    // Reached with the permission already granted; any other kind falls through and only clears
    // the request.
    switch (type) {
      case REQUEST_RINGTONE:
        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_NOTIFICATION:
        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_ALARM:
        setRingtone(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.permRequestCode = -1;
    this.permRequestType = -1;
  }

  /**
   * The case labels 1, 2 and 3 equal REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM, and
   * the playlist index comes from permRequestType. An empty grantResults, as when the request is
   * interrupted, sets nothing. The pending request is cleared for every code, including the ones
   * passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(this.permRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(this.permRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(this.permRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    this.permRequestCode = -1;
    this.permRequestType = -1;
  }

  /**
   * Stores the request, and on OK opens the system write-settings screen for this package.
   * onActivityResult then resumes the stored request through setRingtoneWithPermission, which adds
   * the storage permission step.
   */
  private void requestWriteSettingsPermission(int requestCode, int requestType) {
    this.permRequestCode = requestCode;
    this.permRequestType = requestType;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI must name this app's own package for the settings screen to open on
            // it.
            intent.setData(Uri.parse("package:quavonix.country.radio.ws"));
            Radio53192.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            Radio53192.this.permRequestCode = -1;
            Radio53192.this.permRequestType = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio53192.this.permRequestCode = -1;
        Radio53192.this.permRequestType = -1;
      }
    });
  }

  /**
   * Before Android M there is no runtime write-settings grant, so it counts as granted.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Returning from the settings screen resumes the stored request only if the grant was given and
   * a request is still pending; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    switch (requestCode) {
      case WRITE_SETTINGS_REQUEST_CODE: {
        if (canWriteSettings()) {
          if ((this.permRequestCode != -1) && (this.permRequestType != -1)) {
            setRingtoneWithPermission(this.permRequestCode, this.permRequestType);
          }
        } else {
          this.permRequestCode = -1;
          this.permRequestType = -1;
        }
        break;
      }
      default: {
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, resultData);
  }

  /**
   * Checks run in order, and each failure shows a long toast and stops: storage mounted, playlist
   * present, index valid with an item, item not live, and telephony present when the type is a
   * ringtone. The work itself is done by SetRingtoneService.
   */
  private void setRingtone(int index, int type) {
    String state = Environment.getExternalStorageState();
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    if (!"mounted".equals(state)) {
      Toast.makeText((Context) this, (CharSequence) getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText((Context) this, (CharSequence) getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem = null;
    if (playlist.isValidIndex(index)) {
      audioItem = playlist.getItem(index);
    }
    if (audioItem == null) {
      Toast.makeText((Context) this, (CharSequence) getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
      return;
    }
    if (audioItem.source.isLive()) {
      Toast.makeText((Context) this, (CharSequence) getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
      return;
    }
    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
      Toast.makeText((Context) this, (CharSequence) getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent((Context) this, SetRingtoneService.class);
    intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * Maps the three RingtoneManager types to their display names; any other type throws
   * IllegalArgumentException, so callers pass only those three.
   */
  private String getRingtoneTypeName(int type) {
    int stringResId = R.string.ringtone;
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        stringResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringResId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        stringResId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(stringResId);
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports its
   * absence.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry stores its action in the group id and the playlist position in the item id, which
   * onContextItemSelected reads back. Entries appear only for a valid position, and a null item
   * gets the generic header and no track info entry.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Marks the index current on the local playlist, then reads the item back from the adapter and
   * starts playback only if it exists and the service is bound. The playlist is handed to the
   * service before the PLAY intent so TRACK_INDEX refers to it. Clearing trackTitleView makes
   * updatePlaybackUi fetch the new now-playing text.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null) {
      item = (AudioItem) ((AudioListAdapter) adapter).getItem(index);
    } else {
      item = null;
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, (Context) this, audioService.getClass());
        playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
        startService(playIntent);
        trackTitleView = null;
        // If the connection is not up yet, the same intent is used to bind, and onServiceConnected
        // then refreshes the UI.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons. Play, pause and stop go through intents to the service and do
   * nothing while it is unbound; prev and next move the service when it plays this playlist and
   * otherwise only move the local selection.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    switch (view.getId()) {
      case R.id.play: {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, (Context) this, audioService.getClass());
          // Resumes at the playlist's current index, or at 0 without a playlist.
          int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", playIndex);
          playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      }
      case R.id.pause: {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, (Context) this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, (Context) this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }
      case R.id.prev: {
        if (isPlayingPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPrevAction(), null, (Context) this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText((Context) this, (CharSequence) getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.next: {
        if (isPlayingPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, (Context) this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText((Context) this, (CharSequence) getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.indicator_shuffle: {
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        } else {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
        }
        break;
      }
      case R.id.indicator_repeat: {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode counts
        // as OFF.
        Playlist.RepeatMode repeatMode = (playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Returns the playlist's mode, else the service's mode, else SEQUENTIAL.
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
   * Writes the mode to the local playlist and to the service's playlist, which may be the same
   * object, then stores its name under PLAYLIST_MODE in PREF_FILE. commit writes synchronously on
   * the calling thread.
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
    SharedPreferences preferences = getPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The service receives the mode through setRepeatMode, the local playlist through its field, and
   * the name is stored under REPEAT_MODE in PREF_FILE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Null or empty messages show nothing.
   */
  private void showToast(String message) {
    if ((message == null) || (message.length() <= 0)) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText((Context) this, (CharSequence) "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * The item id is the playlist position set by onCreateContextMenu and the group id selects the
   * action. Items without a position and unknown groups go to super. Every handled group returns
   * true, even when its flag or a missing service made it do nothing.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int i;
    Intent intent;
    RecyclerView.Adapter adapter;
    i = item.getItemId();
    if (i == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case CONTEXT_MENU_RINGTONE:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(REQUEST_RINGTONE, i);
          } else {
            requestWriteSettingsPermission(REQUEST_RINGTONE, i);
          }
        }
        break;
      case CONTEXT_MENU_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(REQUEST_NOTIFICATION, i);
          } else {
            requestWriteSettingsPermission(REQUEST_NOTIFICATION, i);
          }
        }
        break;
      case CONTEXT_MENU_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(REQUEST_ALARM, i);
          } else {
            requestWriteSettingsPermission(REQUEST_ALARM, i);
          }
        }
        break;

      case CONTEXT_MENU_SHARE:
        if (shareAllowed) {
          intent = null;
          AudioItem item2 = null;
          if (playlist != null) {
            item2 = playlist.getItem(i);
            if (item2 != null) {
              // describeItem gives an empty string for an item with neither title nor uri, in
              // which case the app label text is shared instead.
              String text = describeItem(item2);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, new Object[]{AppLabelHelper.getLabel((Context) this, appLabelId)});
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText((Context) this, (CharSequence) getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText((Context) this, (CharSequence) getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // pendingTrackItem must be set before showDialog, because onPrepareDialog for the progress
      // dialog reads it to start the fetch.
      case CONTEXT_MENU_SHOW_TRACK_INFO:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(i);
          if (item2 != null) {
            item2.source.isLive();
            pendingTrackItem = item2;
            showDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        }
        break;
      case CONTEXT_MENU_DELETE_CACHE:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(i);
          if (item2 != null) {
            // Uses the bound cache service directly, or else starts it with a DELETE intent
            // carrying the uri.
            if (audioCacheService != null) {
              audioCacheService.deleteCache(item2.url);
            } else {
              Intent intent3 = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent3.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item2.url);
              startService(intent3);
            }
          }
        }
        break;
      case CONTEXT_MENU_DOWNLOAD_NOW:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(i);
          if ((item2 != null) && item2.isDownloadable() && !item2.source.isLive()) {
            // The play intent is wrapped in a PendingIntent handed to the cache download, with
            // AUTOPLAY set so it can be fired once the file is cached. It carries the playlist id,
            // the manager prefix and a load intent for reloading the playlist. Each PendingIntent
            // gets a fresh request code from NotificationIds.next(), so it does not match an
            // earlier one.
            int notificationId = NotificationIds.next();
            Playlist selectedPlaylist = playlist;
            String title = item2.title;
            Intent playIntent = new Intent("quavonix.country.radio.ws.audio.action.PLAY", null, (Context) this, AudioService.class);
            playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", i);
            playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
            if (selectedPlaylist != null) {
              playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", selectedPlaylist.id);
            }
            playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio53192_PlaylistManager.getPrefix());
            if ((title != null) && !title.isEmpty()) {
              playIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", title);
            }
            Intent loadIntent = Radio53192_PlaylistManager.createLoadIntent((Context) this, PLAYLIST_FILE);
            PendingIntent loadPendingIntent = PendingIntent.getService((Context) this, NotificationIds.next(), loadIntent, 0);
            playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            PendingIntent playPendingIntent = PendingIntent.getService((Context) this, notificationId, playIntent, 0);
            if (playPendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(item2.url, false, true, playPendingIntent);
              } else {
                Intent cacheDownloadIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheDownloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item2.url);
                cacheDownloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
                cacheDownloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(cacheDownloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText((Context) this, (CharSequence) getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case CONTEXT_MENU_DOWNLOAD_ENQUEUE:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(i);
          if ((item2 != null) && item2.isDownloadable() && !item2.source.isLive()) {
            // Only queues the uri; AUTOPLAY false on the fallback intent means no playback
            // afterwards.
            if (audioCacheService != null) {
              audioCacheService.queueDownload(item2.url);
            } else {
              Intent cacheDownloadIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheDownloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item2.url);
              cacheDownloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
              startService(cacheDownloadIntent);
            }
          }
        }
        break;
      case CONTEXT_MENU_DOWNLOAD_CANCEL:
        // Cancelling needs the bound cache service; there is no intent fallback.
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem item2 = playlist.getItem(i);
          if (item2 != null) {
            audioCacheService.cancelDownload(item2.url);
          }
        }
        break;
      case CONTEXT_MENU_PLAY:
      case CONTEXT_MENU_TITLE:
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only on the item that is current in the service's copy of this
      // playlist.
      case CONTEXT_MENU_PAUSE:
        if (audioService != null) {
          if (playlist != null) {
            boolean playFlag;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(i)) {
              playFlag = true;
            } else {
              playFlag = false;
            }
            if (playFlag) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              intent = new Intent(audioService.getPauseAction(), null, (Context) this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;
      case CONTEXT_MENU_STOP:
        if (audioService != null) {
          if (playlist != null) {
            boolean playFlag;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(i)) {
              playFlag = true;
            } else {
              playFlag = false;
            }
            if (playFlag) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              intent = new Intent(audioService.getStopAction(), null, (Context) this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;
      // For the current item the service seeks to zero and the stored progress is zeroed; for any
      // other item only the stored progress is zeroed, which needs the cache service. Rows are
      // redrawn only when something was reset.
      case CONTEXT_MENU_RESET:
        if (audioService != null) {
          if (playlist != null) {
            boolean playFlag = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(i)) {
              playFlag = true;
            }
            boolean reset = false;
            if (playFlag) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUrl(i), 0);
              }
              reset = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(i), 0);
              reset = true;
            }
            if (reset) {
              adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
      default: {
        return super.onContextItemSelected(item);
      }
    }
    return true;
  }

  /**
   * Order matters: the controls stub is inflated before the play, pause and stop buttons are
   * looked up, and the RecyclerView must exist before any playlist is shown. Saved state is
   * restored before the playlist load so a track info dialog in progress changes the maximum age
   * asked for.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance((Context) this);
    setToolbarTitle(R.string.Radio53192_activity_title);
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(-1);
      View audioControls = controlsStub.inflate();
      if (audioControls == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells the RecyclerView that its own size does not change with the adapter contents.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appLabelId == -1) {
      appLabelId = AppLabelHelper.getLabelId((Context) this);
    }
    boolean showTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      showTrackInfo = showingTrackInfo;
      // Restoring the last failed value keeps a stream that failed before from being fetched again
      // after recreation.
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
      // A restored pending item means the progress dialog was up, so it counts as showing track
      // info.
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      if (pendingTrackItem != null) {
        showTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshInProgress = savedInstanceState.getBoolean(STATE_REFRESH_IN_PROGRESS);
      needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
    }
    Intent startIntent = getIntent();
    if (startIntent != null) {
      // -1 when the start intent does not ask for a track.
      autoPlayTrack = startIntent.getIntExtra(AUTOPLAY_TRACK_INTENT_EXTRA, -1);
      startIntent.getBooleanExtra(FROM_NOTIFICATION_INTENT_EXTRA, false);
    }
    autoPlayPending = false;
    // When the manager is idle, an expandable playlist is requested from it with a maximum age of
    // zero while track info is shown and one day otherwise, and arrives later through
    // PlaylistManagerReceiver. A fixed playlist is built here from the resource arrays and shown
    // at once.
    if (!Radio53192_PlaylistManager.isLoadingOrExpanding(this)) {
      long maxAge;
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio53192_track_types, R.array.Radio53192_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        if ((showingTrackInfo || showTrackInfo)) {
          maxAge = 0L;
        } else {
          maxAge = ONE_DAY_MILLISECS;
        }
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Radio53192/radio_playlist_328279_271569_53192";
        Playlist.PlaylistExpander withResources = pe.withResources((Context) this, R.array.Radio53192_track_files, R.array.Radio53192_track_titles, R.array.Radio53192_track_descriptions, R.array.Radio53192_track_types);
        withResources.source = Playlist.PlaylistSource.AUTOMATIC;
        withResources.shuffleMode = getPlaylistMode();
        withResources.repeatMode = Playlist.RepeatMode.OFF;
        withResources.ownerClassName = getClass().getName();
        playlist = withResources.build();
        refreshPlaylistView();
      }
    } else {
      // The manager is already busy, so its broadcast will deliver the playlist. On a fresh start
      // the refresh flags are derived here because there is no saved state, and the spinner is
      // shown while the manager is expanding.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio53192_track_types, R.array.Radio53192_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio53192_PlaylistManager.isExpanding(this)) {
        updateRefreshItem();
      }
    }
    setVolumeControlStream(3);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = (((WindowManager) getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 asks applyToolbarColors to take the color from the toolbar theme.
    int textColor = -1;
    applyToolbarColors(textColor);
  }

  /**
   * Named preference file holding the shuffle and repeat settings. It differs from
   * getPreferences(MODE_PRIVATE), the activity's own file, which holds listIndex, playerState and
   * currentTrack.
   */
  private SharedPreferences getPreferences() {
    return getSharedPreferences(PREF_FILE, MODE_PRIVATE);
  }

  private static final String PREF_FILE = "quavonix.country.radio.ws.AudioActivity";
  /**
   * Keys for the saved instance state bundle, written in onSaveInstanceState and read back in
   * onCreate.
   */
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_STATUS_TEXT = "StatusText";
  private static final String STATE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String FROM_NOTIFICATION_INTENT_EXTRA = "fromNotification";
  private static final String AUTOPLAY_TRACK_INTENT_EXTRA = "AutoPlayTrack";
  /**
   * These double as permission request codes and match the literal case labels in
   * onRequestPermissionsResult.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;
  /**
   * Group ids for context-menu entries; the item id carries the playlist position instead.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_DOWNLOAD_NOW = 11;
  private static final int CONTEXT_MENU_DOWNLOAD_ENQUEUE = 12;
  private static final int CONTEXT_MENU_DOWNLOAD_CANCEL = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_TITLE = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_RESET = 18;
  private static final int CONTEXT_MENU_DELETE_CACHE = 19;

  /**
   * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
  private static final String PLAYLIST_FILE = "Radio53192_playlist.json";
  /**
   * 24 × 60 × 60 × 1000 milliseconds.
   */
  private static final long ONE_DAY_MILLISECS = 86400000L;
  /**
   * Request code for the write-settings screen, checked in onActivityResult.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * A textColor of -1 takes the primary color of the toolbar theme, keeping the previous color
   * when the theme attribute resolves to 0; any other value is used as it is. The accent is the
   * theme's secondary color, with textColor as fallback. The result tints the play, pause and stop
   * images and colors the title and time text.
   */
  private void applyToolbarColors(int textColor) {
    int i;
    i = textColor;

    if (i == -1) {
      int themeResId = ThemeUtils.resolveThemeAttr((Context) this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        Context themedContext = ThemeUtils.getTheme((Context) this, themeResId);
        this.textColor = ThemeUtils.getPrimaryColor(themedContext);
        i = this.textColor;
      }
    } else {
      this.textColor = i;
    }
    this.accentColor = this.textColor;
    int themeResId = ThemeUtils.resolveThemeAttr((Context) this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      Context themedContext = ThemeUtils.getTheme((Context) this, themeResId);
      this.accentColor = ThemeUtils.getSecondaryColor(themedContext, this.textColor);
    }
    ImageView playImg = (ImageView) findViewById(R.id.play);
    if (playImg != null) {
      playImg.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImg = (ImageView) findViewById(R.id.pause);
    if (pauseImg != null) {
      pauseImg.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.textColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(this.textColor);
    }
    ImageView stopImg = (ImageView) findViewById(R.id.stop);
    if (stopImg != null) {
      stopImg.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Saves the scroll position, playback state and current index each time the activity leaves the
   * foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingConfig = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
   * the row saved by savePlaylistState and, once a service is bound, starts any pending autoplay.
   */
  private void refreshPlaylistView() {

    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53192));
    } else {
      AudioListAdapter la = ((AudioListAdapter) recyclerView.getAdapter());
      if (la != null) {
        la.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null) {
      if (audioService != null) {
        boolean matchesService;
        if (autoPlayTrack >= 0) {
          matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
          // Auto-play starts only if the service is stopped, or paused on another playlist.
          // Otherwise the running playback is left alone.
          if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else if (!autoPlayPending) {
          return;
        } else {
          matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
            playTrack(0);
          }
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Stores the first fully visible row, 0 when none is, plus the playlist's playback state and
   * current index. The playlist's playbackState must be non-null whenever a playlist exists, since
   * its name is written.
   */
  private void savePlaylistState() {

    if (layoutManager != null) {
      int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstPosition == -1) {
        firstPosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor e = prefs.edit();
        if (e != null) {
          e.putInt("listIndex", firstPosition);
          if (playlist != null) {
            e.putString("playerState", playlist.playbackState.name());
            e.putInt("currentTrack", playlist.getCurrentIndex());
          }
          e.commit();
        }
      }
    }
  }

  /**
   * Expands the refresh item into its spinner when the item exists; otherwise refreshInProgress
   * stays set so onCreateOptionsMenu can do it once the menu is built.
   */
  private void updateRefreshItem() {

    refreshInProgress = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshInProgress = false;
    }
  }

  /**
   * Collapses the spinner and clears the pending flag.
   */
  private void stopRefreshSpinner() {

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }

  /**
   * Publishes a new playlist with this id, source and modes through the manager's static slot,
   * then asks the manager to expand the resource arrays into it and save it to PLAYLIST_FILE. The
   * result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("quavonix.country.radio.ws.Radio53192.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53192_PlaylistManager.class);
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.id = "Radio53192/radio_playlist_328279_271569_53192";
    pe.source = Playlist.PlaylistSource.AUTOMATIC;
    pe.shuffleMode = getPlaylistMode();
    pe.repeatMode = Playlist.RepeatMode.OFF;
    pe.ownerClassName = getClass().getName();
    Radio53192_PlaylistManager.setCurrentPlaylist(pe.build());
    intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53192_track_files);
    intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53192_track_titles);
    intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53192_track_descriptions);
    intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53192_track_types);
    intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshItem();
  }

  /**
   * The playlist reaches the manager through its static slot, so it is set before the SAVE intent
   * starts the service.
   */
  private void savePlaylist() {
    Intent intent = new Intent("quavonix.country.radio.ws.Radio53192.PlaylistManager.action.SAVE", null, (Context) this, Radio53192_PlaylistManager.class);
    intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    Radio53192_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgePlaylistMillisecs) {
    Intent intent = new Intent("quavonix.country.radio.ws.Radio53192.PlaylistManager.action.LOAD", null, (Context) this, Radio53192_PlaylistManager.class);
    intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePlaylistMillisecs);
    startService(intent);
  }

  /**
   * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
   * is replayed now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean result = false;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled) {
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        updateRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, result);
  }

  /**
   * Actions that set handled return true and the rest go to super. The shuffle cases change the
   * mode but leave handled false, so super sees them too.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Playlist.ShuffleMode mode;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId()) {

      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track: {
        Toast.makeText((Context) this, (CharSequence) getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(mode, null);
        break;
      case R.id.shuffle_mode_on: {
        mode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(mode, null);
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      // With a service track, shares listening_to of the now-playing text unless it is no_track,
      // plus a space and the current item's url when that item shows urls. For example text "Song"
      // and url "u" give listening_to("Song") followed by " u". Without a service track the
      // playlist's selected item is described, and an empty result falls back to the app label.
      case R.id.share:
        AudioItem carried = null;
        String separator = "";
        if ((audioService != null) && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
            if (!nowPlaying.equals(getString(R.string.no_track))) {
              separator = getString(R.string.listening_to, new Object[]{nowPlaying});
            }
          }
          carried = audioService.getCurrentItem();
          if ((carried != null) && carried.showsUrl()) {
            if (separator.length() > 0) {
              separator += " ";
            }
            separator += carried.url;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          separator = describeItem(playlist.getCurrentItem());
        }
        if (separator.length() == 0) {
          separator = getString(R.string.listening_to, new Object[]{AppLabelHelper.getLabel((Context) this, appLabelId)});
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", separator);
        startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, (Context) this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      default:
        break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    } else {
      return true;
    }
    return false;
  }

  /**
   * For example, title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", with " "
   * and the uri appended if shareable. A missing title yields the uri alone. A non-empty result is
   * wrapped in listening_to, and a null or empty item gives an empty string.
   */
  private String describeItem(AudioItem item) {
    String itemDescr = "";
    if (item != null) {
      StringBuilder sb = new StringBuilder();
      String name = item.title;
      if ((name != null) && (name.length() > 0)) {
        sb.append(name);
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          sb.append(" (");
          if (hasArtist) {
            sb.append(artist);
            if (hasAlbum) {
              sb.append(", ");
              sb.append(album);
            }
            if (hasYear) {
              sb.append(", ");
              sb.append(year);
            }
          } else if (hasAlbum) {
            sb.append(album);
            if (hasYear) {
              sb.append(", ");
              sb.append(year);
            }
          } else if (hasYear) {
            sb.append(year);
          }
          sb.append(")");
        }
        if (item.showsUrl()) {
          if (sb.length() > 0) {
            sb.append(" ");
          }
          sb.append(item.url);
        }
      } else {
        name = item.url;
        if ((name != null) && (name.length() > 0)) {
          sb.append(item.url);
        }
      }
      itemDescr = sb.toString();
    }
    if (itemDescr.length() == 0) {
      return "";
    }
    return getString(R.string.listening_to, new Object[]{itemDescr});
  }

  /**
   * On return from the background, an expandable playlist is refreshed according to the manager's
   * stored status: EXPANDED expands again and SAVED reloads with a one-day limit, while any other
   * status leaves the playlist as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status;
      status = Radio53192_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(ONE_DAY_MILLISECS);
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

  /**
   * Marks that a configuration change is under way; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Captures the dialog's scroll offset only while it is showing, so otherwise the stored
   * trackInfoScrollY keeps its last value.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(STATE_REFRESH_IN_PROGRESS, refreshInProgress);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  /**
   * Binds to both services, registers the three receivers with the local broadcast manager and
   * refreshes the playback UI. Each step is guarded, so a second onStart without an onStop does
   * not bind or register twice.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType((Context) this);
    // serviceBinding is set before bindService so onStop unbinds even if the connection has not
    // arrived yet.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent startIntent = new Intent("quavonix.country.radio.ws.audio.action.START", null, (Context) this, AudioService.class);
      startIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioConnection, 1);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, (Context) this, AudioCacheService.class), cacheConnection, 1);
    }
    // Receivers are created once per start; onStop unregisters and nulls them so the next onStart
    // registers fresh ones. Being registered with LocalBroadcastManager, they receive only
    // broadcasts sent within this app's process.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
      intentFilter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
      intentFilter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
      intentFilter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new Radio53192.SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("quavonix.country.radio.ws.Radio53192.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    updatePlaybackUi();

  }

  /**
   * statusText keeps the last title even when the view is missing, for saving and for the Stopped
   * checks.
   */
  private void setTrackTitle(String title) {

    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String time) {

    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /**
   * Both buttons share one listener and are told apart by which; dismissing without a button goes
   * to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder((Context) this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Builds the managed dialogs. Cancelling the progress dialog stops a running info fetch and
   * discards its item. The info dialog's view is kept in trackInfoView for onPrepareDialog and for
   * saving its scroll position, and closing the dialog clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    ProgressDialog progress;
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO_PROGRESS: {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
        });
        dialog = progress;
        break;
      }
      case DIALOG_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder((Context) this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      }
      default:
        break;
    }
    return dialog != null ? dialog : super.onCreateDialog(id);
  }

  /**
   * For the info dialog, fills each section from the trackInfo fields and hides the heading,
   * divider and text of any empty one. For the progress dialog, starts fetching info for
   * pendingTrackItem, or removes the dialog when there is no item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View labelView;
        View lineView;
        boolean visible;
        labelView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        visible = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
        if (visible) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        labelView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        visible = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
        if (visible) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        labelView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        visible = (trackInfoYear != null) && (trackInfoYear.length() > 0);
        if (visible) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        visible = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
        if (visible) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        labelView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        visible = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
        if (visible) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is restored in a posted runnable so it runs after the description has
            // been laid out.
            final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
            if (scrollview != null) {
              scrollview.post(new Runnable() {
                @Override
                public final void run() {
                  scrollview.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // Live streams get listener statistics from Downloader unless the same URL failed before,
        // in which case the dialog shows at once with empty statistics.
        if (item.source.isLive()) {
          if (!isNewTrackInfo(item.url)) {
            showTrackInfo(item, ListenerStats.empty());
          } else {
            pendingTrackItem = item;
            Downloader.ResultListener listener = new Downloader.ResultListener() {
              @Override
              public final void onResult(ListenerStats stats) {
                // Results that arrive after the activity began finishing are dropped.
                if (!isFinishing()) {
                  showTrackInfo(item, stats);
                }
              }

              @Override
              public final void onStatus(String html, int code) {
                // A failed download ends in onResult with empty stats; its URL is kept so it is
                // not requested again.
                if (code == -1 || code == -3) {
                  lastBadHtml = html;
                }
              }
            };
            Downloader downloader = new Downloader(listener);
            trackInfoTask = downloader;
            downloader.execute(new String[]{item.url});
          }
        } else {
          pendingTrackItem = item;
          InfoCallback listener = new InfoCallback() {
            @Override
            public final void onTrackInfo(TrackInfo info) {
              if (!isFinishing()) {
                // Non-live items have no listener section. Artist, album and year come from the
                // track's metadata, or are blank without it.
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                trackInfoTask = null;
                pendingTrackItem = null;
                trackInfoTitle = item.title;
                trackInfoArtist = info != null ? info.artist : "";
                trackInfoAlbum = info != null ? info.album : "";
                trackInfoYear = info != null ? info.year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
              }
            }
          };
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              String assetName = item.url;
              // Assets sit under the playlist folder: folder "music" and url "a.mp3" open
              // "music/a.mp3".
              String folder = playlist != null ? playlist.folder : null;
              if ((folder != null) && !"".equals(folder)) {
                assetName = folder + "/" + assetName;
              }
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    showTrackInfo(item, ListenerStats.empty());
                  }
                });
              }
            }
          } else {
            RemoteInfoLoader remoteTask = new RemoteInfoLoader(listener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{item.url});
          }
        }
      } else {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          });
        }
      }
    }
  }

  /**
   * Clears the fetch state at once, then on the main thread swaps the progress dialog for the info
   * dialog. ListenerStats.empty() is compared by identity, so only that shared instance counts as
   * no statistics. With a song title, the title becomes the item title, a blank line and the song:
   * "Station" and "Hit" give "Station", two line separators, then "Hit".
   */
  private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          String statsDescription;
          if ((stats != null) && (stats != ListenerStats.empty())) {
            String nl = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + nl + nl + stats.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            String online = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // Builds the statistics section line by line from the online status, current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            statsDescription =
              online + nl +
                getString(R.string.metadata_current_listeners, new Object[]{stats.currentListeners, stats.uniqueListeners}) + nl +
                getString(R.string.metadata_peak_listeners, new Object[]{stats.peakListeners}) + nl +
                getString(R.string.metadata_max_listeners, new Object[]{stats.maxListeners}) + nl +
                getString(R.string.metadata_bitrate, new Object[]{stats.bitrate});
          } else {
            trackInfoTitle = item.title;
            statsDescription = "";
          }
          trackInfoShoutcast = statsDescription;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewTrackInfo(item.url);
        }
      });
    }
  }

  /**
   * Written from Downloader's onStatus, and isNewTrackInfo treats a URL equal to it as already
   * failed. volatile makes a write from another thread visible to the main thread.
   */
  volatile String lastBadHtml;
  /**
   * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;

  /**
   * False for null and for a uri equal to lastBadHtml.
   */
  private boolean isNewTrackInfo(String uri) {
    return (uri != null) && !uri.equals(lastBadHtml);
  }

  /**
   * Cancels any info fetch still running and drops the pending item and the service reference
   * before the activity is torn down.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Undoes onStart: stops the progress chain and blinker, saves an expandable playlist unless the
   * manager is already saving or expanding, cancels the cache sync, unbinds both services and
   * unregisters the receivers. The cached title view and seek bar are cleared so they are looked
   * up again after the next start.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (seekBar != null) {
        seekBar.removeCallbacks(progressUpdater);
    }
    if (timeCurrentView != null) {
        timeCurrentView.removeCallbacks(progressUpdater);
    }
    if (blinker != null) {
        blinker.stop();
    }
    if (playlistExpandable) {
      if (!Radio53192_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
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
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  /**
   * A background of -1 leaves the controls' color unchanged; the foreground color always goes to
   * applyToolbarColors, where -1 selects the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Supplies the layout; the ViewStub and the views looked up in onCreate come from it.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

}
