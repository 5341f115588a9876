/*
 * Drives a radio screen that lists one playlist's tracks, plays them through a bound AudioService
 * and mirrors playback in a control bar. onStart binds the player and cache services and registers
 * three local receivers. onStop saves, cancels, unbinds and unregisters them. The playlist is
 * either built from resource arrays in onCreate or loaded and expanded by
 * Radio53194_PlaylistManager, whose broadcasts replace the playlist field, hand it to the service
 * and refill the list. The playlist, audioService and cacheService fields are shared by click
 * handlers, receivers and a background CacheSyncTask that reconciles each item's cache state.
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
 * Serves as the click listener for the play, pause and stop buttons, and as the item-click and
 * context-menu listener handed to AudioListAdapter in populateList. A context-menu item's group id
 * names the action and its item id carries the track index.
 */
public class Radio53194 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
   private static boolean initialFlag = true;
   /**
    * One helper is shared by every instance; isParentReachable asks it whether the parent screen
    * can be reached.
    */
   private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
   private int toolbarColor;
   private String statusText;
   /**
    * Filled in playerConnection.onServiceConnected and set to null in onDestroy. Nearly every
    * playback action checks it for null first, because the service may not be bound yet.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * Set from bindService's answer in onStart and again on connection; onStop unbinds
    * cacheConnection only while it is true.
    */
   private boolean cacheBound;
   /**
    * Set on connection; several context actions fall back to sending intents to AudioCacheService
    * while it is null.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * All three receivers are registered with this local manager in onStart and unregistered in
    * onStop.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * At most one sync task is tracked: syncCache cancels the previous task before starting a new
    * one, and onStop cancels it.
    */
   private CacheSyncTask cacheTask;
   /**
    * Inflated once by onCreateDialog for dialog 2 and filled by onPrepareDialog each time that
    * dialog is shown.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after the
    * dialog is laid out.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings are set by showTrackInfo, saved and restored with the instance state,
    * and read by onPrepareDialog; a null or empty value hides its row.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched. It is set before showDialog(3) starts a loader, kept across
    * recreation under GettingTrackInfo, and cleared when showTrackInfo runs or the fetch is
    * cancelled.
    */
   AudioItem pendingItem;
   /**
    * Loader started for dialog 3; cancelled with interruption when the progress dialog is
    * cancelled or the activity is destroyed.
    */
   TrackInfoTask infoTask;
   /**
    * URL compared by isDifferentHtml to decide whether a live stream's info is fetched again;
    * saved and restored under LastBad7Html.
    */
   volatile String lastHtml;
   /**
    * True when the track arrays need expanding through the playlist manager. The playlist is then
    * loaded from and saved to Radio53194_playlist.json instead of being built directly in
    * onCreate.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track is played once both the service and the playlist are present.
    * onCreate sets it false, and each path that acts on it clears it.
    */
   private boolean pendingAutoPlay;
   private boolean retainingInstance;
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action item, or null when the options menu has not been built or needRefresh is
    * false.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers that refresh progress was requested before the menu existed, so onCreateOptionsMenu
    * can show it then; saved across recreation.
    */
   private boolean refreshProgressPending;
   /**
    * Keeps the refresh item in the options menu; it is only set true when the playlist is
    * expandable.
    */
   private boolean needRefresh;
   /**
    * True while the info dialog is meant to be visible; cleared by its OK button or by cancelling,
    * and saved across recreation.
    */
   boolean showingTrackInfo;
   /**
    * The activity's playlist. It may be replaced by the service's own instance when both describe
    * the same playlist, so both then share one current index and playback state.
    */
   private Playlist playlist;
   private InfoLoader statusTask;
   /**
    * Looked up lazily only in the Stopped branch of AudioServiceReceiver and dropped in onStop;
    * while it is null, progress updates go to the time text alone.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * -1 means unset; onCreate fills it from AppLabelHelper.getLabelId, and it is passed to
    * AppLabelHelper.getLabel for the share fallback text.
    */
   int appLabelId = -1;
   /**
    * These two carry a sound request across the permission dialog or the settings screen. -1 means
    * none is pending, and every outcome path resets both.
    */
   private int permissionRequestCode = -1;
   private int permissionTrackIndex = -1;
   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerMode;
   /**
    * A single Toast is reused, so a new message replaces the text on screen instead of queuing a
    * second toast.
    */
   private Toast toast;
   /**
    * Both colors are recomputed by applyThemeColor; currentColorValue tints the control icons and
    * the title and time texts.
    */
   private int currentColorValue;
   private int toolbarTint;
   /**
    * serviceBound turns true on connection, and serviceBinding from the bindService call until
    * onStop. Together they keep onStart and playTrack from binding twice.
    */
   private boolean serviceBound;
   private boolean serviceBinding;
   /**
    * The three sound flags start false, so their context-menu entries are neither offered nor
    * acted on unless they are set true. Sharing starts enabled.
    */
   private boolean ringtoneEnabled;
   private boolean notificationSoundEnabled;
   private boolean alarmSoundEnabled;
   private boolean shareEnabled;
   private boolean shareVisible;
   /**
    * Phase of the paused-time blink; flips on each blink tick.
    */
   private boolean blinkState;
   /**
    * Created while the activity is constructed, so runnables posted to it run on the main thread.
    */
   private final Handler handler;
   /**
    * Display rotation read in onCreate; -1 until then.
    */
   private int rotation;
   /**
    * Track index from the AutoPlayTrack intent extra on a fresh start. -1 means none, and it is
    * reset to -1 once acted on.
    */
   private int autoPlayTrack;
   private ServiceConnection playerConnection;
   private ServiceConnection cacheConnection;
   /**
    * Toggles the time text while playback is paused. It is started on Paused and stopped on
    * Preparing, Playing, Stopped and in onStop.
    */
   private BlinkTimer blinkHandler;
   /**
    * Self-rescheduling tick that updates the shown position every second while the service plays.
    */
   private Runnable progressRunnable;
   
   {
      // This initializer runs during construction, before onCreate and onStart, so the connections
      // and runnables exist by the time onStart first binds.
      this.playerMode = PlayerType.STREAM;
      this.toast = null;
      this.currentColorValue = -536870913;
      this.toolbarTint = -536870913;
      this.serviceBound = false;
      this.serviceBinding = false;
      this.ringtoneEnabled = false;
      this.notificationSoundEnabled = false;
      this.alarmSoundEnabled = false;
      this.shareEnabled = true;
      this.shareVisible = true;
      this.blinkState = false;
      this.handler = new Handler();
      this.rotation = -1;
      this.autoPlayTrack = -1;
      this.playerConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The checks that follow allow audioService to be null here, in which case the rest of
            // this callback does nothing with the player.
            Radio53194.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Radio53194.this.serviceBound = true;
            // Refreshing first shows the title, time and button of a session that was already
            // running before the activity bound.
            Radio53194.this.refreshPlaybackUi();
            // A session paused on this same playlist resumes the blinking time display.
            if(Radio53194.this.audioService != null && Radio53194.this.isPlayingCurrentPlaylist() && Radio53194.this.audioService.getState() == AudioService.PlaybackState.Paused) {
               if(Radio53194.this.blinkHandler != null) {
                  Radio53194.this.blinkHandler.start();
               }
            }

            // A non-empty service playlist is adopted if it is the same playlist, and the adapter
            // is rebound to it. An empty or absent one is replaced by the activity's playlist. A
            // different non-empty playlist is left untouched.
            if(Radio53194.this.playlist != null && Radio53194.this.audioService != null) {
               Playlist servicePlaylist = Radio53194.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(Radio53194.this.playlist.isSamePlaylist(servicePlaylist)) {
                     Radio53194.this.playlist = servicePlaylist;
                     Radio53194.this.audioService.playerType = 3;
                     Radio53194.this.audioService.setAutoPlay(false);
                     AudioListAdapter adapter = (AudioListAdapter)Radio53194.this.trackList.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               }
               else {
                  Radio53194.this.audioService.setPlaylist(Radio53194.this.playlist);
                  Radio53194.this.audioService.playerType = 3;
                  Radio53194.this.audioService.setAutoPlay(false);
               }

               // An explicit AutoPlayTrack index takes precedence. Returning early skips the
               // play-first-track case, whose flag has just been cleared.
               if(Radio53194.this.autoPlayTrack >= 0) {
                  Radio53194.this.playTrack(Radio53194.this.autoPlayTrack);
                  Radio53194.this.autoPlayTrack = -1;
                  Radio53194.this.pendingAutoPlay = false;
                  return;
               }

               if(Radio53194.this.pendingAutoPlay) {
                  Radio53194.this.playTrack(0);
                  Radio53194.this.pendingAutoPlay = false;
               }
            }

         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio53194.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection the cache service is pointed at its data files, and then syncCache
            // reconciles every playlist item's cache state.
            Radio53194.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Radio53194.this.cacheBound = true;
            Radio53194.this.cacheService.setCurrent("audio_cache.dat");
            Radio53194.this.cacheService.preload("Radio53194_cache.dat");
            Radio53194.this.syncCache();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Radio53194.this.cacheBound = false;
            Radio53194.this.statusTask = null;
         }
      };
      this.blinkHandler = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            // Both branches pick the same view; only the visibility differs. 0 is VISIBLE and 4
            // INVISIBLE, so the time flashes without shifting the layout.
            if(Radio53194.this.timeCurrentView != null) {
               TextView view;
               int visibility = 0;
               if(Radio53194.this.blinkState) {
                  view = Radio53194.this.timeCurrentView;
               }
               else {
                  view = Radio53194.this.timeCurrentView;
                  visibility = 4;
               }

               view.setVisibility(visibility);
               // Flipping after each tick alternates the two phases: a false state hides the text
               // and leaves the state true, so the next tick shows it again.
               Radio53194.this.blinkState = !Radio53194.this.blinkState;
            }
         }
      });
      this.progressRunnable = new Runnable() {
         @Override
         public final void run() {
            // A position of -1 from the service is shown as 0:00. The runnable re-posts itself
            // after 1000 ms only while the service is playing, so the chain ends on pause or stop.
            // refreshPlaybackUi removes pending copies before starting a new chain.
            if(Radio53194.this.audioService != null) {
               if(Radio53194.this.seekBar != null) {
                  int position = Radio53194.this.audioService.getPosition();
                  if(position != -1) {
                     Radio53194.this.seekBar.setProgress(position);
                     Radio53194.this.setCurrentTimeText(TimeFormatter.format(position));
                  }
                  else {
                     Radio53194.this.seekBar.setProgress(position);
                     Radio53194.this.setCurrentTimeText("0:00");
                  }

                  if(Radio53194.this.audioService.isPlaying()) {
                     Radio53194.this.seekBar.postDelayed(Radio53194.this.progressRunnable, 1000L);
                  }

                  return;
               }

               // Without a seek bar only the time text is updated, and the next tick is posted on
               // that text view.
               int position = Radio53194.this.audioService.getPosition();
               if(position != -1) {
                  Radio53194.this.setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  Radio53194.this.setCurrentTimeText("0:00");
               }

               if(Radio53194.this.audioService.isPlaying()) {
                  Radio53194.this.timeCurrentView.postDelayed(Radio53194.this.progressRunnable, 1000L);
               }
            }

         }
      };
   }
   
   /**
    * Builds the share text for an item. Title "T" with artist "A", album "B" and year "Y" gives "T
    * (A, B, Y)". Album and year without artist give "T (B, Y)", and year alone gives "T (Y)". If
    * the item has a URL, a space and the URL follow. With no title the text is just the URL, and
    * with neither it is "". A non-empty result is wrapped in R.string.listening_to.
    */
   private String formatNowPlaying(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }
               else if(!hasAlbum) {
                  // Reached with no artist and no album, so the year is the flag that made the
                  // parentheses necessary.
                  if(hasYear) {
                     details = details + year;
                  }
               }
               else {
                  // Album without artist: the album opens the parentheses, and a year follows
                  // after a comma.
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            // The title is non-empty at this point, so a URL that is shown always follows exactly
            // one space.
            text = item.showsUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
         }
         else {
            String url = item.url;
            if(url != null && url.length() > 0) {
               text = item.url;
            }
         }
      }

      return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
   }

   private void setSoundWithStoragePermission(int requestCode, int trackIndex) {
      // The request is recorded first because the permission answer arrives later in
      // onRequestPermissionsResult, which reads the track index from these fields.
      this.permissionRequestCode = requestCode;
      this.permissionTrackIndex = trackIndex;
      // A result other than 0 (PERMISSION_GRANTED) means storage access is missing. A rationale
      // dialog is shown when the platform asks for one; otherwise the permission is requested at
      // once.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     // -1 is the positive button. The Cancel button shares this listener and drops
                     // the pending request.
                     case -1: {
                        ActivityCompat.requestPermissions(Radio53194.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio53194.this.permissionRequestCode);
                        break;
                     }
                     default: {
                        Radio53194.this.permissionRequestCode = -1;
                        Radio53194.this.permissionTrackIndex = -1;
                        break;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Radio53194.this.permissionRequestCode = -1;
                  Radio53194.this.permissionTrackIndex = -1;
               }
            });
            return;
         }

         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         return;
      }

      // With permission already held, the sound is set now. Request codes 1, 2 and 3 map to types
      // 1, 2 and 4, which ringtoneTypeName names as ringtone, notification sound and alarm sound.
      switch(requestCode) {
         case 1: {
            this.setItemAsSound(trackIndex, 1);
            break;
         }
         case 2: {
            this.setItemAsSound(trackIndex, 2);
            break;
         }
         case 3: {
            this.setItemAsSound(trackIndex, 4);
            break;
         }
         default: {
            break;
         }
      }

      // Cleared here because no asynchronous answer follows on this path.
      this.permissionRequestCode = -1;
      this.permissionTrackIndex = -1;
   }

   private void loadPlaylist(long maxAgeMillis) {
      // Asks the playlist manager service to load the saved playlist file. Callers pass one day
      // (86400000 ms) or 0 as the maximum age. The outcome returns as a PLAYLIST_LOADED or
      // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
      Intent intent = new Intent("quavonix.country.radio.ws.Radio53194.PlaylistManager.action.LOAD", null, this, Radio53194_PlaylistManager.class);
      intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53194_playlist.json");
      intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      // One click listener serves both buttons, so it must tell them apart by the which argument.
      // Dismissing the dialog otherwise goes to the separate cancel listener.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   void showTrackInfo(final AudioItem item, final ListenerStats stats) {
      // Clears the fetch bookkeeping, then posts the dialog work to the handler so it runs on the
      // main thread.
      this.infoTask = null;
      this.pendingItem = null;

      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed before the info dialog is shown, so the two are
               // not stacked.
               Radio53194.this.removeDialog(3);
               String info;
               // Stats count only when they are not the shared empty instance. The title gets the
               // stream's song title after a blank line, so "Station" and "Song" become "Station",
               // two line breaks, then "Song". The info text is five lines: online status, current
               // and unique listeners, peak, maximum and bitrate.
               if(stats != null && stats != ListenerStats.empty()) {
                  String separator = System.getProperty("line.separator");
                  Radio53194.this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
                  info = Radio53194.this.getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                        + Radio53194.this.getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + separator
                        + Radio53194.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + separator
                        + Radio53194.this.getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + separator
                        + Radio53194.this.getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
               }
               else {
                  Radio53194.this.trackInfoTitle = item.title;
                  info = "";
               }

               Radio53194.this.trackInfoShoutcast = info;
               // Artist, album and year are cleared so onPrepareDialog hides those rows; only
               // title, stream info and description are shown for results that reach here.
               Radio53194.this.trackInfoArtist = "";
               Radio53194.this.trackInfoAlbum = "";
               Radio53194.this.trackInfoYear = "";
               Radio53194.this.trackInfoDescription = item.description;
               // A new result opens scrolled to the top; the saved offset only matters when
               // restoring after recreation.
               Radio53194.this.trackInfoScrollY = 0;
               Radio53194.this.showingTrackInfo = true;
               Radio53194.this.showDialog(2);
               Radio53194.this.isDifferentHtml(item.url);
            }
         });
      }
   }

   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      // The mode is written to both the activity's playlist and the service's playlist, since they
      // can be distinct objects. It is then stored by name under PLAYLIST_MODE, and commit writes
      // synchronously. Menu callers pass a null message, which shows no toast.
      Playlist servicePlaylist;
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
      }

      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }
      else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }

      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      // Follows the setShuffleMode pattern, except that the service is told through setRepeatMode
      // and the key is REPEAT_MODE.
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   private boolean isDifferentHtml(String url) {
      // A null URL counts as not different, so no fetch is started for it.
      return url != null && !url.equals(this.lastHtml);
   }

   private boolean isCachedFile(String path) {
      // False while the cache service is unbound or the path is empty. Otherwise the file at the
      // cache service's path for it must exist.
      return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
   }

   private void updatePlayPauseButtons(boolean playing) {
      // The pause button is shown only when playing and the service is on this playlist. When both
      // views exist, exactly one of play and pause is visible (8 is GONE, 0 VISIBLE). Both views
      // are looked up on first use.
      boolean showPause = playing && this.isPlayingCurrentPlaylist();
      if(this.playButton == null) {
         this.playButton = ((ImageButton)this.findViewById(R.id.play));
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(8);
         }
         else {
            this.playButton.setVisibility(0);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(0);
         }
         else {
            this.pauseButton.setVisibility(8);
         }
      }
   }

   private void promptWriteSettings(int requestCode, int trackIndex) {
      // Stores the request, then asks the user to grant system-settings write access for this
      // package. The result returns to onActivityResult under request code 50, which resumes with
      // the storage permission step.
      this.permissionRequestCode = requestCode;
      this.permissionTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case -1: {
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:quavonix.country.radio.ws"));
                  Radio53194.this.startActivityForResult(intent, 50);
                  break;
               }
               default: {
                  Radio53194.this.permissionRequestCode = -1;
                  Radio53194.this.permissionTrackIndex = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Radio53194.this.permissionRequestCode = -1;
            Radio53194.this.permissionTrackIndex = -1;
         }
      });
   }

   private void showToast(String message) {
      // Null or empty messages are ignored; 0 is LENGTH_SHORT.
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

   private void applyThemeColor(int color) {
      // -1 asks for the theme's primary color from the toolbar_theme attribute; if that attribute
      // does not resolve, the previous color is kept. The tint starts as the same color and is
      // replaced by the theme's secondary color for it when the theme resolves. Icons are tinted
      // with SRC_IN, so only their shape takes the color.
      if(color == -1) {
         int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if(themeRes != 0) {
            this.currentColorValue = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeRes));
         }
      }
      else {
         this.currentColorValue = color;
      }

      this.toolbarTint = this.currentColorValue;
      int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if(themeRes != 0) {
         this.toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeRes), this.currentColorValue);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.currentColorValue, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.currentColorValue, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.currentColorValue);
      }

      TextView timeView = (TextView)this.findViewById(R.id.time_current);
      if(timeView != null) {
         timeView.setTextColor(this.currentColorValue);
      }

      ImageView stopView = (ImageView)this.findViewById(R.id.stop);
      if(stopView != null) {
         stopView.setColorFilter(this.currentColorValue, PorterDuff.Mode.SRC_IN);
      }
   }

   private void setItemAsSound(int trackIndex, int ringtoneType) {
      // Checks run in order: external storage must be mounted, a playlist must exist, the index
      // must be valid, the item must not be live, and a ringtone (type 1) needs telephony. Each
      // failure shows a long toast (1 is LENGTH_LONG) and stops there.
      if(!"mounted".equals(Environment.getExternalStorageState())) {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), 1).show();
      }
      else if(this.playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
      else {
         AudioItem item = null;
         if(this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
         }

         if(item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
         }
         else if(item.source.isLive()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), 1).show();
         }
         else if(!this.hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
         }
         else {
            // The item, its playlist folder and the type go to SetRingtoneService, whose outcome
            // arrives as RINGTONE_SET or ERROR broadcasts.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(intent);
         }
      }
   }

   private void setCurrentTimeText(String text) {
      // The view is looked up on first use, so calls made before the controls exist change
      // nothing.
      if(this.timeCurrentView == null) {
         this.timeCurrentView = ((TextView)this.findViewById(R.id.time_current));
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }
   }

   private void playTrack(int index) {
      // The selection moves even when nothing is played. Playback starts only if the adapter has
      // an item at the index and the service is bound.
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      AudioListAdapter adapter = (AudioListAdapter)this.trackList.getAdapter();
      if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         this.audioService.setAutoPlay(false);
         // startService with the play action carries the index and keeps the service running
         // independently of the binding.
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Dropping the cached title view makes refreshPlaybackUi fetch and show the new
         // now-playing text, since it only sets the title while this view is null.
         this.trackTitleView = null;
         // When not yet bound, the same intent is used to bind with flag 1 (BIND_AUTO_CREATE), and
         // the UI refresh then happens in onServiceConnected.
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playerConnection, 1);
            return;
         }

         this.refreshPlaybackUi();
      }
   }

   private void setTrackTitle(String text) {
      // The text is kept in statusText so it survives recreation and can be compared against
      // no_track by the receivers.
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = ((TextView)this.findViewById(R.id.track_title));
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   private String ringtoneTypeName(int ringtoneType) {
      int resId;
      // Only 1, 2 and 4 are accepted; any other type throws IllegalArgumentException.
      switch(ringtoneType) {
         case 1: {
            resId = R.string.ringtone;
            break;
         }
         case 2: {
            resId = R.string.notification_sound;
            break;
         }
         case 4: {
            resId = R.string.alarm_sound;
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }

      return this.getString(resId);
   }

   private static String getEventName() {
      // Returns "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   private void expandPlaylist() {
      // Publishes an empty descriptor with the fixed playlist id, automatic source, current
      // shuffle mode and repeat off through the manager's static slot. It then asks the manager to
      // expand it from the four track resource arrays and save the result to the JSON file. A
      // PLAYLIST_EXPANDED broadcast follows.
      Intent intent = new Intent("quavonix.country.radio.ws.Radio53194.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio53194_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.id = "Radio53194/radio_playlist_328279_271569_53194";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.currentShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = this.getClass().getName();
      Radio53194_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53194_track_files);
      intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53194_track_titles);
      intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53194_track_descriptions);
      intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53194_track_types);
      intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53194_playlist.json");
      intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // Refresh progress stays visible until hideRefreshMenu runs on the expanded or error
      // broadcast.
      this.updateRefreshMenu();
   }

   private void populateList() {
      // Does nothing before onCreate has found the list.
      if(this.trackList == null) {
         return;
      }

      // The adapter is created once and afterwards only given the new playlist, so the
      // RecyclerView keeps its adapter and rows.
      if(this.trackList.getAdapter() == null) {
         this.trackList.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio53194));
      }
      else {
         AudioListAdapter adapter = (AudioListAdapter)this.trackList.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      // Scrolls to the first fully visible row stored by savePlaybackState, or to 0 when none was
      // stored.
      SharedPreferences prefs = this.getPreferences(0);
      if(prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      // Autoplay needs both a playlist and a bound service. Because && binds tighter than ||, the
      // track starts when the service is stopped, or when it is paused on a different playlist. A
      // session paused on this playlist is not restarted. autoPlayTrack is consumed either way.
      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         }
         else {
            // Without a pending first-track request there is nothing to start, and the flag is
            // left unchanged.
            if(!this.pendingAutoPlay) {
               return;
            }

            boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
               this.playTrack(0);
            }
         }

         this.pendingAutoPlay = false;
      }
   }


   private SharedPreferences getPrefs() {
      // A named preferences file for the playback modes, distinct from getPreferences, which
      // stores the list position and player state.
      return this.getSharedPreferences("quavonix.country.radio.ws.AudioActivity", 0);
   }

   private Playlist.ShuffleMode currentShuffleMode() {
      // Sources are tried in order: the activity's playlist, then the service, then SEQUENTIAL
      // when neither exists.
      Playlist.ShuffleMode mode = null;
      if(mode == null) {
         if(this.playlist != null) {
            return this.playlist.shuffleMode;
         }

         if(this.audioService != null) {
            return this.audioService.getShuffleMode();
         }

         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   private void savePlaybackState() {
      // Stores the first fully visible row, or 0 when none is fully visible (-1). It also stores
      // the playlist's state name and current index when a playlist exists. Nothing is written
      // before the layout manager is set.
      if(this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(position == -1) {
            position = 0;
         }

         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private boolean isPlayingCurrentPlaylist() {
      // False while unbound or before a playlist exists.
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      // From API 23, writing system settings needs a separate grant; earlier versions allow it.
      if(Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   private boolean hasTelephony() {
      // A null telephony manager is treated as telephony present; only phone type 0
      // (PHONE_TYPE_NONE) means none.
      TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
      return telephony == null || telephony.getPhoneType() != 0;
   }

   private void updateRefreshMenu() {
      // Expanding the refresh action view shows progress. Without the menu item, the request is
      // remembered for onCreateOptionsMenu.
      boolean pending;
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         pending = false;
      }
      else {
         pending = true;
      }

      this.refreshProgressPending = pending;
   }

   private void hideRefreshMenu() {
      // Collapses the progress view and drops any remembered request.
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.refreshProgressPending = false;
   }

   private void refreshPlaybackUi() {
      // Does nothing unless the service is on this playlist. removeCallbacks before postDelayed
      // keeps a single tick chain even when this runs again during playback.
      if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
         if(this.audioService.hasTrack()) {
            if(this.trackTitleView == null) {
               this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            int position = this.audioService.getPosition();
            this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if(this.audioService.isPlaying() && this.timeCurrentView != null) {
               this.timeCurrentView.removeCallbacks(this.progressRunnable);
               this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
            }
         }
         else {
            this.setCurrentTimeText("0:00");
         }

         this.updatePlayPauseButtons(this.audioService.isPlaying());
      }
   }

   private void savePlaylist() {
      // Publishes the playlist through the manager's static slot before sending SAVE, because the
      // intent carries only the file name.
      Intent intent = new Intent("quavonix.country.radio.ws.Radio53194.PlaylistManager.action.SAVE", null, this, Radio53194_PlaylistManager.class);
      intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53194_playlist.json");
      Radio53194_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   // Hands a newly loaded playlist to the service, keeping the track that is playing selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Playlist.prepare() runs before the comparisons. If the service holds a playlist equal to
      // the activity's, no index is recomputed; a different playlist ends here without a
      // hand-over. Otherwise the playing item's index is recovered: the service's index if its
      // item is still the one playing, else the item's position in the new list, then a URL match.
      // A service index of 5 whose item moved to position 2 gives 2.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            if(!servicePlaylist.isEqualTo(this.playlist)) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem playing = this.audioService.getCurrentItem();
                  if(playing != null) {
                     index = newPlaylist.indexOf(playing);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(playing.url);
                     }
                  }
                  else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist takes the service's current playback state before it replaces the
            // service's playlist.
            newPlaylist.playbackState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 3;
      }
   }

   @Override
   public final void onItemClick(int index) {
      // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
      if(index < 0) {
         return;
      }

      this.playTrack(index);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateContextMenu(ContextMenu menu, int index) {
      // Group ids select the action and the item id carries the track index: 6 info, 1 ringtone, 2
      // notification sound, 3 alarm sound, 4 share. A null item still gets the sound and share
      // entries under a generic title. An invalid index gets no entries.
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs telephony, matching the check in setItemAsSound.
         if(this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationSoundEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Radio53194_activity_title);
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
      // The check uses the shared static helper with the material style name.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 50 comes from promptWriteSettings. If the grant now holds and a request is still
      // pending, the flow continues to the storage permission; otherwise the pending request is
      // dropped. Every code also reaches the superclass.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
               this.setSoundWithStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
            }
         }
         else {
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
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
      // Play hands the activity's playlist to the service and plays its current index, or 0
      // without a playlist. Pause and stop only send actions. None of the three does anything
      // while the service is unbound.
      if(view != null) {
         int viewId = view.getId();
         if(viewId == R.id.play) {
            if(this.audioService != null) {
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
         }

         if(viewId == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }

            return;
         }

         if(viewId == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            return;
         }

         // Previous and next go to the service only while it plays this playlist. Otherwise they
         // just move the local selection and redraw the list, without starting playback.
         if(viewId == R.id.prev) {
           if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
           }
           else {
               if(this.playlist != null) {
                   this.playlist.previous();
                   RecyclerView.Adapter adapter = this.trackList.getAdapter();
                   if(adapter != null) {
                       adapter.notifyDataSetChanged();
                   }
               }
               else {
                   Toast.makeText(this, R.string.error_no_playlist, 1).show();
               }
           }
           return;
         }

         if(viewId == R.id.next) {
           if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
           }
           else {
                if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
           }
           return;
         }

         // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
         // currentShuffleMode.
         if(viewId == R.id.indicator_shuffle) {
            if(this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            return;
         }

         if(viewId == R.id.indicator_repeat) {
            // A missing repeat mode counts as OFF. Each tap steps OFF to ONE_TRACK, then
            // ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(mode) {
               case OFF: {
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK: {
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS: {
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               }
               default: {
                  break;
               }
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // An item id of -1 carries no track index and goes to the superclass.
      int itemId = menuItem.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }

      switch(menuItem.getGroupId()) {
         // Sound requests first need the settings write grant and then storage permission. Request
         // codes 1, 2 and 3 become sound types 1, 2 and 4 once both are held.
         case 1: {
            if(this.ringtoneEnabled) {
               if(this.canWriteSettings()) {
                  this.setSoundWithStoragePermission(1, itemId);
               }
               else {
                  this.promptWriteSettings(1, itemId);
               }
            }
            break;
         }
         case 2: {
            if(this.notificationSoundEnabled) {
               if(this.canWriteSettings()) {
                  this.setSoundWithStoragePermission(2, itemId);
               }
               else {
                  this.promptWriteSettings(2, itemId);
               }
            }
            break;
         }
         case 3: {
            if(this.alarmSoundEnabled) {
               if(this.canWriteSettings()) {
                  this.setSoundWithStoragePermission(3, itemId);
               }
               else {
                  this.promptWriteSettings(3, itemId);
               }
            }
            break;
         }
         case 4: {
            // The share text comes from formatNowPlaying and falls back to listening_to with the
            // app label when the item yields nothing.
            if(this.shareEnabled) {
               Intent shareIntent = null;
               if(this.playlist != null) {
                  AudioItem item = this.playlist.getItem(itemId);
                  if(item != null) {
                     String text = this.formatNowPlaying(item);
                     if(text.length() == 0) {
                        text = this.getString(R.string.listening_to, AppLabelHelper.getLabel(this, this.appLabelId));
                     }

                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", text);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, 1).show();
               }

               if(shareIntent != null) {
                  this.startActivity(shareIntent);
               }
            }
            break;
         }
         case 6: {
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  item.source.isLive();
                  // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                  // pendingItem.
                  this.pendingItem = item;
                  this.showDialog(3);
               }
            }
            break;
         }
         case 11: {
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               // Downloads apply only to downloadable, non-live items. The play intent names this
               // track, the playlist and the manager prefix, and carries a second pending intent
               // that reloads the playlist file. The two pending intents get separate request
               // codes from NotificationIds.next(), so one does not replace the other.
               if(item != null && item.isDownloadable() && !item.source.isLive()) {
                  int requestCode = NotificationIds.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = item.title;
                  Intent playIntent = new Intent("quavonix.country.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                  if(currentPlaylist != null) {
                     playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio53194_PlaylistManager.getActionPrefix());
                  if(title != null && !title.isEmpty()) {
                     playIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", title);
                  }

                  Intent loadIntent = Radio53194_PlaylistManager.createLoadIntent(this, "Radio53194_playlist.json");
                  playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                  PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if(pendingPlay != null) {
                     // A bound cache service downloads the file and then fires the play intent.
                     // When unbound, the same request is sent as a DOWNLOAD intent with autoplay.
                     if(this.cacheService != null) {
                        this.cacheService.download(item.url, false, true, pendingPlay);
                     }
                     else {
                        Intent downloadIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", pendingPlay);
                        this.startService(downloadIntent);
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                     return true;
                  }

                  getEventName();
                  this.getActivityTitleForAnalytics();
                  return true;
               }
            }
            break;
         }
         case 12: {
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               // Queues the file without autoplay, directly or through a DOWNLOAD intent when the
               // cache service is unbound.
               if(item != null && item.isDownloadable() && !item.source.isLive()) {
                  if(this.cacheService != null) {
                     this.cacheService.queueDownload(item.url);
                  }
                  else {
                     Intent downloadIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item.url);
                     downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  }
                  return true;
               }
            }
            break;
         }
         case 13: {
            // Cancelling needs the bound cache service; there is no intent fallback.
            if(this.playlist != null && this.cacheService != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  this.cacheService.cancelDownload(item.url);
                  return true;
               }
            }
            break;
         }
         case 14:
         case 15: {
            this.playTrack(itemId);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         }
         case 16: {
            // Pause and stop act only when the item is the current track of the playlist the
            // service is playing.
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
         }
         case 17: {
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         }
         case 18: {
            // Rewinds to the start. The current track is also sought to 0 in the player, the
            // stored cache progress for its URL is reset, and the list is redrawn only if
            // something changed.
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                  }
                  changed = true;
               }
               else if(this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                  changed = true;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.trackList.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         case 19: {
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  if(this.cacheService != null) {
                     this.cacheService.deleteCache(item.url);
                  }
                  else {
                     Intent deleteIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item.url);
                     this.startService(deleteIntent);
                  }
               }
            }
            break;
         }
         default: {
            return super.onContextItemSelected(menuItem);
         }
      }

      // Every handled group reports true, even when its preconditions failed and nothing was done.
      return true;
   }

   @Override
   public void onCreate(Bundle savedState) {
      // Inflates the radio controls into the music_controls stub. -1 (View.NO_ID) as the inflated
      // id lets the inflated layout keep its own id, and a failed inflation hides the stub (8 is
      // GONE).
      super.onCreate(savedState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio53194_activity_title);
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.radio_controls);
         controlsStub.setInflatedId(-1);
         if(controlsStub.inflate() == null) {
            controlsStub.setVisibility(8);
         }
      }

      if(this.playButton == null) {
         this.playButton = ((ImageButton)this.findViewById(R.id.play));
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if(this.stopButton == null) {
         this.stopButton = ((ImageButton)this.findViewById(R.id.stop));
      }

      if(this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      // The recycler is used without a null check, so the layout set by setContentView has to
      // provide it.
      this.trackList = ((RecyclerView)this.findViewById(R.id.recycler));
      this.trackList.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.trackList.setLayoutManager(this.layoutManager);
      if(this.appLabelId == -1) {
         this.appLabelId = AppLabelHelper.getLabelId(this);
      }

      boolean restoringTrackInfo;
      // Restores what onSaveInstanceState stored. A pending info fetch counts as showing info,
      // which later makes the playlist load pass a maximum age of 0.
      if(savedState != null) {
         restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastHtml = savedState.getString("LastBad7Html");
         this.pendingItem = ((AudioItem)savedState.getParcelable("GettingTrackInfo"));
         if(this.pendingItem != null) {
            restoringTrackInfo = true;
         }
         this.trackInfoTitle = savedState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedState.getString("TrackInfoArtist");
         this.trackInfoYear = savedState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshProgressPending = savedState.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = savedState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
      }
      else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      // The AutoPlayTrack extra is read only on a fresh start, so recreation does not replay it.
      if(intent != null && savedState == null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.pendingAutoPlay = false;
      // When the manager is idle, an expandable playlist is loaded from file with one day of
      // allowed age, or 0 while track info is shown or being fetched. A plain playlist is built at
      // once from the resource arrays and shown. When the manager is busy, its broadcast supplies
      // the playlist later, and a running expansion shows refresh progress.
      if(!Radio53194_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53194_track_types, R.array.Radio53194_track_files);
         if(this.playlistExpandable) {
            this.needRefresh = true;
            this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         }
         else {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Radio53194/radio_playlist_328279_271569_53194";
            Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio53194_track_files, R.array.Radio53194_track_titles, R.array.Radio53194_track_descriptions, R.array.Radio53194_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = this.currentShuffleMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.ownerClassName = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.populateList();
         }
      }
      else {
         if(savedState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53194_track_types, R.array.Radio53194_track_files);
            this.needRefresh = this.playlistExpandable;
         }

         if(Radio53194_PlaylistManager.isExpanding(this)) {
            this.updateRefreshMenu();
         }
      }

      // 3 is the music stream, so the volume keys control playback volume on this screen.
      this.setVolumeControlStream(3);
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.rotation = display.getRotation();
      }

      // -1 applies the theme's toolbar colors to the controls.
      this.applyThemeColor(-1);
   }

   @Override
   protected Dialog onCreateDialog(int dialogId) {
      // Managed dialogs: onCreateDialog builds each once, and onPrepareDialog runs on every
      // showDialog. Dialog 2 is the info dialog, and dialog 3 is the progress dialog whose
      // preparation starts the fetch.
      switch(dialogId) {
         case 2: {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  Radio53194.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Radio53194.this.showingTrackInfo = false;
               }
            }).create();
         }
         case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog interrupts the loader, forgets the item and
                  // discards the dialog so it is rebuilt next time.
                  if(Radio53194.this.infoTask != null) {
                     Radio53194.this.infoTask.cancel(true);
                     Radio53194.this.infoTask = null;
                     Radio53194.this.pendingItem = null;
                     Radio53194.this.removeDialog(3);
                  }
               }
            });
            return progressDialog;
         }
         default: {
            return super.onCreateDialog(dialogId);
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
      if(this.shareVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item stays only when the playlist needs expanding, and any progress requested
      // before the menu existed is shown now.
      if(this.needRefresh) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.refreshProgressPending) {
            this.updateRefreshMenu();
         }
      }
      else {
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
      // Cancels a running info fetch and drops the service reference; unbinding is done in onStop.
      if(this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
         // This entry only reports that there is no current track.
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, 1).show();
            handled = true;
            break;
         }
         case R.id.refresh: {
            // The list position is saved before the playlist is expanded again from resources.
            this.savePlaybackState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         // Repeat menu items need a playlist; without one the superclass handles them.
         case R.id.repeat_mode_all: {
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         }
         case R.id.repeat_mode_off: {
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         }
         case R.id.repeat_mode_single: {
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         }
         case R.id.share: {
            // Prefers the service's now-playing text, skipped when it equals no_track, followed by
            // the current item's URL when that item shows one. Without a service track, the
            // playlist's current item is formatted instead. Empty text falls back to listening_to
            // with the app label.
            String text = "";
            if(this.audioService != null && this.audioService.hasTrack()) {
               String title = this.audioService.getNowPlayingText();
               if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                  text = this.getString(R.string.listening_to, title);
               }

               AudioItem current = this.audioService.getCurrentItem();
               if(current != null && current.showsUrl()) {
                  if(text.length() > 0) {
                     text = text + " ";
                  }

                  text = text + current.url;
               }
            }
            else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               text = this.formatNowPlaying(this.playlist.getCurrentItem());
            }

            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppLabelHelper.getLabel(this, this.appLabelId)) : text;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off: {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }
         case R.id.stop: {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
         }
         default: {
            handled = false;
            break;
         }
      }

      if(!handled) {
         return super.onOptionsItemSelected(menuItem);
      }

      return true;
   }

   @Override
   protected void onPause() {
      // The list position and player state are saved each time the activity leaves the foreground.
      super.onPause();
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog) {
      super.onPrepareDialog(dialogId, dialog);
      // Each section is shown only when its text is non-empty; otherwise its heading, divider and
      // text are set to GONE (8). A null or empty title shows track_has_no_title instead.
      if(dialogId == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(0);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(0);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(0);
               }
            }
            else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(8);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(8);
               }

               if(artistText != null) {
                  artistText.setVisibility(8);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(0);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(0);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(0);
               }
            }
            else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(8);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(8);
               }

               if(albumText != null) {
                  albumText.setVisibility(8);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(0);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(0);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(0);
               }
            }
            else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(8);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(8);
               }

               if(yearText != null) {
                  yearText.setVisibility(8);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(0);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(0);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(0);
               }
            }
            else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(8);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(8);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(8);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            // With no description the method returns here, leaving the scroll position untouched.
            if(this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(8);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(8);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(8);
               }

               return;
            }

            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(0);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(0);
            }

            if(descriptionText != null) {
               descriptionText.setText(this.trackInfoDescription);
               descriptionText.setVisibility(0);
               // Scrolling is posted so it runs after the dialog's layout, when the content height
               // is known.
               final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
               if(scrollView != null) {
                  scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                        scrollView.scrollTo(0, Radio53194.this.trackInfoScrollY);
                     }
                  });
               }
            }
         }
      }
      else if(dialogId == 3) {
         // For live items, stream info is downloaded only when the URL differs from lastHtml;
         // otherwise the dialog opens with empty stats. Other items are read through a file
         // callback, either from assets or remotely.
         AudioItem item = this.pendingItem;
         if(item != null) {
            if(item.source.isLive()) {
               if(this.isDifferentHtml(item.url)) {
                  this.pendingItem = item;
                  TrackInfoStreamCallback streamCallback = new TrackInfoStreamCallback(this, item);
                  Downloader streamTask = new Downloader(streamCallback);
                  this.infoTask = streamTask;
                  streamTask.execute(new String[] {item.url});
                  return;
               }

               this.showTrackInfo(item, ListenerStats.empty());
               return;
            }

            this.pendingItem = item;
            TrackInfoFileCallback fileCallback = new TrackInfoFileCallback(this, item);
            if(item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
               this.infoTask = assetTask;
               try {
                  // Asset paths get the playlist folder as a prefix when it is non-empty, so
                  // folder tracks and url a.mp3 open tracks/a.mp3.
                  String url = item.url;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                  assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                  return;
               }
               catch(IOException e) {
                  // An asset that cannot be opened clears the fetch state and posts an error
                  // message instead of starting the task.
                  e.printStackTrace();
                  this.infoTask = null;
                  this.pendingItem = null;
                  if(this.handler != null) {
                     this.handler.post(new TrackInfoErrorRunnable(this, item));
                  }
                  return;
               }
            }

            RemoteInfoLoader remoteTask = new RemoteInfoLoader(fileCallback);
            this.infoTask = remoteTask;
            remoteTask.execute(new String[] {item.url});
            return;
         }

         // Dialog 3 shown without an item posts a missing-item message.
         if(this.handler != null) {
            this.handler.post(new TrackInfoMissingRunnable(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Granted means the first result is 0 (PERMISSION_GRANTED). An empty result array, as from
      // an interrupted request, counts as denied.
      boolean granted = grantResults.length > 0 && grantResults[0] == 0;
      switch(requestCode) {
         case 1: {
            if(granted) {
               this.setItemAsSound(this.permissionTrackIndex, 1);
            }
            break;
         }
         case 2: {
            if(granted) {
               this.setItemAsSound(this.permissionTrackIndex, 2);
            }
            break;
         }
         case 3: {
            if(granted) {
               this.setItemAsSound(this.permissionTrackIndex, 4);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // The pending request is dropped for every code, granted or not.
      this.permissionRequestCode = -1;
      this.permissionTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are refreshed. After an expansion the playlist is expanded
      // again; after a save it is reloaded with one day of allowed age.
      if(this.playlistExpandable) {
         AdHelper.resume();
         PlaylistStatus status = Radio53194_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedState) {
      super.onRestoreInstanceState(savedState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is retaining the instance; onPause resets it.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Keys mirror those read in onCreate. The dialog's scroll offset is stored only while the
      // dialog is shown, so otherwise it restores as 0.
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastHtml);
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
      outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
      outState.putBoolean("NeedRefreshAction", this.needRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Binding uses the START action with player type 3 and BIND_AUTO_CREATE, and the
      // serviceBinding flag blocks a second bind while the first is pending.
      this.playerMode = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent startIntent = new Intent("quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
         this.bindService(startIntent, this.playerConnection, 1);
      }
      // cacheBound holds bindService's answer, so a refused bind is retried on the next start.
      if(!this.cacheBound) {
         this.cacheBound = this.bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
      }

      // Each receiver is registered only while its field is null. onStop unregisters it and nulls
      // the field, so repeated start and stop never register a receiver twice.
      if(this.audioReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
         audioFilter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
         audioFilter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
         audioFilter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
         audioFilter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("quavonix.country.radio.ws.Radio53194.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("quavonix.country.radio.ws.Radio53194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("quavonix.country.radio.ws.Radio53194.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("quavonix.country.radio.ws.Radio53194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("quavonix.country.radio.ws.Radio53194.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
         }
      }

      // Shows the state of a session whose service is already bound.
      this.refreshPlaybackUi();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Stops both tick chains and the blink so that no runnable updates views while the activity
      // is stopped.
      if(this.seekBar != null) {
         this.seekBar.removeCallbacks(this.progressRunnable);
      }
      if(this.timeCurrentView != null) {
         this.timeCurrentView.removeCallbacks(this.progressRunnable);
      }
      if(this.blinkHandler != null) {
         this.blinkHandler.stop();
      }
      // An expandable playlist is saved unless the manager is already saving or expanding it.
      if(this.playlistExpandable && !Radio53194_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      // serviceBinding is reset whenever a bind was requested.
      if(this.serviceBound || this.serviceBinding) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }
      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if(this.audioReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Cached views are dropped so the next start looks them up again, and refresh progress is
      // hidden.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshMenu();
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      // -1 means no background swatch. The foreground color goes to applyThemeColor, where -1
      // means the theme color.
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColor(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   private void syncCache() {
      // An AsyncTask runs only once, so each sync creates a new task after cancelling the previous
      // one. The activity is set before execute because doInBackground reads it.
      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
      }
      this.cacheTask = new CacheSyncTask();
      this.cacheTask.activity = this;
      this.cacheTask.execute();
   }

   // Brings the cache states of the playlist's items in line with the files and the player.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set by syncCache before execute; the task reaches the playlist and both services through
       * it.
       */
      Radio53194 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         // Runs off the main thread and returns whether any cache entry changed. With the service
         // bound, a saved entry stays saved only on Wi-Fi with its file present. A downloaded
         // unsaved entry becomes saved under that same condition; otherwise its state goes to
         // NONE.
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;
         if(currentPlaylist != null && this.activity.cacheService != null) {
            boolean onWifi = NetworkState.isWifi();
            boolean online = NetworkState.isOnline();
            AudioService audioService = this.activity.audioService;
            if(audioService != null) {
               boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
               // When the service plays another playlist, items are compared with an empty item,
               // so none counts as current.
               AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               int size = currentPlaylist.size();
               for(int index = 0; index < size && !this.isCancelled(); index++) {
                  AudioItem item = currentPlaylist.getItem(index);
                  if(item != null) {
                     String url = item.url;
                     boolean isCurrentItem = item.matches(currentItem);
                     if(this.activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                        if(cacheItem.saved) {
                           if(!(onWifi && this.activity.isCachedFile(cacheItem.fileName))) {
                              this.activity.cacheService.setSaved(url, false);
                              changed = true;
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(onWifi && this.activity.isCachedFile(cacheItem.fileName)) {
                              this.activity.cacheService.setSaved(url, true);
                           }
                           else {
                              this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // When online, queued items that are downloadable and not live are queued
                        // again. Playing or streaming states left on items that are not current
                        // become STOPPED.
                        if(online && state == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.source.isLive()) {
                              this.activity.cacheService.queueDownload(item.url);
                           }
                        }
                        else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                           this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item takes the player's state: STREAMING or PLAYING while
                     // playing, PAUSED while paused. In any other player state it is left
                     // unchanged.
                     if(isCurrentPlaylist && isCurrentItem) {
                        CacheItem.CacheState playState;
                        if(audioService.isPlaying()) {
                           if(audioService.isStreaming()) {
                              playState = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              playState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else {
                           if(!audioService.isPaused()) {
                              continue;
                           }
                           playState = CacheItem.CacheState.PAUSED;
                        }

                        this.activity.cacheService.setStatus(url, playState);
                        changed = true;
                     }
                  }
               }
            }
            else {
               // Without the player only the saved and downloaded states are reconciled. Entries
               // kept saved, and entries in other states, do not count as changes.
               int size = currentPlaylist.size();
               for(int index = 0; index < size && !this.isCancelled(); index++) {
                  AudioItem item = currentPlaylist.getItem(index);
                  if(item != null) {
                     String url = item.url;
                     if(this.activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                        if(cacheItem.saved) {
                           if(onWifi && this.activity.isCachedFile(cacheItem.fileName)) {
                              continue;
                           }
                           this.activity.cacheService.setSaved(url, false);
                        }
                        else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if(onWifi && this.activity.isCachedFile(cacheItem.fileName)) {
                              this.activity.cacheService.setSaved(url, true);
                           }
                           else {
                              this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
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
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // The list is redrawn only for an uncancelled run that changed something.
         if(!this.isCancelled() && changed && this.activity.trackList != null) {
            RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Reacts to the playlist manager's broadcasts. Loaded and expanded playlists get repeat OFF and
    * the current shuffle mode before they replace the activity's playlist.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("quavonix.country.radio.ws.Radio53194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Whether the service should follow is decided before this.playlist is replaced,
            // because isSamePlaylist is checked against the old playlist. A service with no playlist also
            // follows.
            boolean serviceUsesPlaylist = false;
            if(Radio53194.this.audioService != null && (Radio53194.this.audioService.getPlaylist() == null || Radio53194.this.audioService.getPlaylist().isSamePlaylist(Radio53194.this.playlist))) {
               serviceUsesPlaylist = true;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Radio53194.this.currentShuffleMode();
            Playlist loaded = Radio53194_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               Radio53194.this.playlist = loaded;
               Radio53194.this.playlist.repeatMode = repeatMode;
               Radio53194.this.playlist.shuffleMode = shuffleMode;
               Radio53194.this.syncServicePlaylist(Radio53194.this.playlist);
               Radio53194.this.populateList();
               // A freshly loaded playlist is written back to the JSON file.
               Radio53194.this.savePlaylist();
               if(serviceUsesPlaylist) {
                  Radio53194.this.audioService.setPlaylist(Radio53194.this.playlist);
                  Radio53194.this.audioService.playerType = 3;
               }

               Radio53194.this.refreshPlaybackUi();
               // Blinking resumes when the service is paused on the new playlist.
               if(Radio53194.this.audioService != null && Radio53194.this.isPlayingCurrentPlaylist() && Radio53194.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  if(Radio53194.this.blinkHandler != null) {
                     Radio53194.this.blinkHandler.start();
                  }
               }
            }

            return;
         }

         if("quavonix.country.radio.ws.Radio53194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved file could be used, so the playlist is expanded from resources instead.
            Radio53194.this.expandPlaylist();
            return;
         }

         if("quavonix.country.radio.ws.Radio53194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Expansion follows the load path but neither saves nor refreshes the controls
            // afterwards. Refresh progress is hidden even when no playlist was produced.
            boolean serviceUsesPlaylist = false;
            if(Radio53194.this.audioService != null && (Radio53194.this.audioService.getPlaylist() == null || Radio53194.this.audioService.getPlaylist().isSamePlaylist(Radio53194.this.playlist))) {
               serviceUsesPlaylist = true;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Radio53194.this.currentShuffleMode();
            Playlist expanded = Radio53194_PlaylistManager.getCurrentPlaylist();
            if(expanded != null) {
               Radio53194.this.playlist = expanded;
               Radio53194.this.playlist.repeatMode = repeatMode;
               Radio53194.this.playlist.shuffleMode = shuffleMode;
               Radio53194.this.syncServicePlaylist(Radio53194.this.playlist);
               Radio53194.this.populateList();
               if(serviceUsesPlaylist) {
                  Radio53194.this.audioService.setPlaylist(Radio53194.this.playlist);
                  Radio53194.this.audioService.playerType = 3;
               }
            }

            Radio53194.this.hideRefreshMenu();
            return;
         }

         // Only ERROR is examined for a status. An expansion error hides refresh progress; load or
         // save errors change nothing.
         if(!"quavonix.country.radio.ws.Radio53194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "quavonix.country.radio.ws.Radio53194.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
            if(status != null) {
               switch(PlaylistStatus.valueOf(status)) {
                  case ERROR_SAVING:
                  case ERROR_LOADING: {
                     break;
                  }
                  case ERROR_EXPANDING: {
                     Radio53194.this.hideRefreshMenu();
                     return;
                  }
                  default: {
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Mirrors the player's broadcasts in the controls and the list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts are ignored unless the service is on this playlist.
         if(!Radio53194.this.isPlayingCurrentPlaylist()) {
            return;
         }

         if("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
            intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
            // Preparing switches to the pause button early and resets the time. Stopped resets the
            // seek bar and time and blanks the title unless it already shows no_track. Playing
            // restarts the tick, and Paused starts the blink.
            switch(AudioService.PlaybackState.valueOf(state)) {
               case Preparing: {
                  if(Radio53194.this.audioService != null) {
                     Radio53194.this.setTrackTitle(Radio53194.this.audioService.getNowPlayingText());
                  }

                  Radio53194.this.updatePlayPauseButtons(true);
                  if(Radio53194.this.blinkHandler != null && Radio53194.this.timeCurrentView != null) {
                     Radio53194.this.blinkHandler.stop();
                     Radio53194.this.timeCurrentView.setVisibility(0);
                  }

                  if(Radio53194.this.seekBar != null) {
                     Radio53194.this.seekBar.setProgress(0);
                  }

                  Radio53194.this.setCurrentTimeText("0:00");
                  break;
               }
               case Stopped: {
                  if(Radio53194.this.seekBar == null) {
                     Radio53194.this.seekBar = ((SeekBar)Radio53194.this.findViewById(R.id.seekbar));
                  }

                  if(Radio53194.this.seekBar != null) {
                     Radio53194.this.seekBar.setProgress(0);
                  }

                  Radio53194.this.setCurrentTimeText("0:00");
                  Radio53194.this.updatePlayPauseButtons(false);
                  if(Radio53194.this.blinkHandler != null && Radio53194.this.timeCurrentView != null) {
                     Radio53194.this.blinkHandler.stop();
                     Radio53194.this.timeCurrentView.setVisibility(0);
                  }

                  if(Radio53194.this.statusText != null && !Radio53194.this.statusText.equals(Radio53194.this.getString(R.string.no_track))) {
                     Radio53194.this.setTrackTitle("");
                  }
                  break;
               }
               case Playing: {
                  Radio53194.this.refreshPlaybackUi();
                  Radio53194.this.updatePlayPauseButtons(true);
                  if(Radio53194.this.blinkHandler != null && Radio53194.this.timeCurrentView != null) {
                     Radio53194.this.blinkHandler.stop();
                     Radio53194.this.timeCurrentView.setVisibility(0);
                  }
                  break;
               }
               case Paused: {
                  Radio53194.this.updatePlayPauseButtons(false);
                  if(Radio53194.this.blinkHandler != null) {
                     Radio53194.this.blinkHandler.start();
                  }
                  break;
               }
               default: {
                  break;
               }
            }

            // After any state change the cache states are resynced and the list redrawn, so rows
            // show the new state.
            Radio53194.this.syncCache();
            RecyclerView.Adapter adapter = Radio53194.this.trackList.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         // The seek position goes to the seek bar when present, and always to the formatted time
         // text.
         if("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
            if(Radio53194.this.seekBar != null) {
               int position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
               Radio53194.this.seekBar.setProgress(position);
               Radio53194.this.setCurrentTimeText(TimeFormatter.format(position));
               return;
            }

            int position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
            Radio53194.this.setCurrentTimeText(TimeFormatter.format(position));
            return;
         }

         // Empty text shows no_track. Non-empty text is blanked while the service is stopped and
         // the title is not no_track, so the title stays blank after a stop.
         if("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
            if(text != null && text.length() != 0) {
               if(Radio53194.this.audioService != null && Radio53194.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio53194.this.statusText != null && !Radio53194.this.statusText.equals(Radio53194.this.getString(R.string.no_track))) {
                  text = "";
               }
            }
            else {
               text = Radio53194.this.getString(R.string.no_track);
            }

            Radio53194.this.setTrackTitle(text);
            return;
         }

         // An error replaces the title with its message when one is given; TRACK_CHANGED leads to
         // no change here.
         if(!"quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(action) && "quavonix.country.radio.ws.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
            if(message != null) {
               Radio53194.this.setTrackTitle(message);
            }
         }
      }
   }

}
