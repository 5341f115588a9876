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
 * The activity is its own button click listener and its own row-click and context-menu listener
 * for AudioListAdapter, so every control and list row reports straight back into the methods
 * below.
 */
public class Radio53203 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean debug = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate resolves it through AppLabelHelper; the resolved label is the
     * fallback share text when no track can be described.
     */
    int appLabelId = -1;
    /**
     * Taken from the binder in playerConnection and cleared in onDestroy; most callers null-check
     * it because it is unset until the first bind completes.
     */
    private AudioService audioService;

    /**
     * Player connection: once connected it refreshes the controls, starts the pause blinker if
     * needed, reconciles the activity playlist with whatever the service already holds, and fires
     * any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service rather than the service itself, and
            // get() on it supplies the instance used by the rest of the activity.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            serviceBound = true;

            // Runs before the playlist handoff below so the title, time and buttons reflect
            // whatever the service was already doing when the activity returned.
            refreshPlaybackUi();

            // A service that is paused on this activity's playlist makes the elapsed time flash,
            // the same signal the Paused broadcast gives.
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Three cases: a service with no playlist (or an empty one) takes ours; a service
            // holding the same playlist keeps its own instance, which this activity adopts; a
            // service holding some other playlist is left alone.
            if (playlist != null && audioService != null) {

                Playlist oldPlaylist = audioService.getPlaylist();

                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(oldPlaylist)) {

                    // Adopting the service's instance keeps the current index and playback state
                    // the player is really using, and the adapter is switched to it so the
                    // highlighted row matches.
                    playlist = oldPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        ((AudioListAdapter)adapter).setPlaylist(playlist);
                    }
                }

                // An explicit track from the launch intent wins over a generic pending auto-play
                // of track 0; both flags are cleared so the play request fires only once per
                // launch.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);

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
        public void onServiceDisconnected(ComponentName componentName) {

            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Cache connection: sets the current cache file, preloads this screen's cache file, and then
     * reconciles cache states with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

            cacheBound = true;

            // The order matters: the service has to be pointed at its cache data and have this
            // screen's cache file preloaded before syncCache asks about tracked URLs.
            audioCacheService.setCurrent("audio_cache.dat");

            audioCacheService.preload("Radio53203_cache.dat");

            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            cacheBound = false;
            // The listener belongs to the bound cache service, so it is dropped together with the
            // binding.
            cacheListener = null;
        }
    };

    /**
     * Local broadcasts stay inside this app process; all three receivers below are registered
     * through this manager in onStart.
     */
    private LocalBroadcastManager localBroadcaster;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Last text passed to setTrackTitle; it is saved across rotation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible; blinkVisible is toggled
     * after it is applied, so consecutive ticks alternate.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so it posts onto the main looper; showTrackInfo and the asset
     * error path use it to reach the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Self-rescheduling progress tick: it reads the service position and reposts itself every 1000
     * ms only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {

                int position;

                if (seekBar != null) {

                    position = audioService.getPosition();
                    // A position of -1 means the service has no usable position; the bar receives
                    // -1 and the text falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The repost hangs off the seek bar's own message queue, which is why onStop
                    // removes the callback from both the seek bar and the time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {

                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheListener;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the info dialog so it can be rebuilt with the same
     * text after a configuration change; each is saved under its own key in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Track whose info is being fetched; it is saved as a parcelable so a rotation mid-fetch
     * restarts the fetch, and it forces a fresh playlist load in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;

    /**
     * Restored from and saved to instance state; isNewInfoHtml compares stream URLs against it to
     * decide whether listener statistics are downloaded.
     */
    volatile String lastInfoHtml;

    private Playlist playlist;
    /**
     * Whether the playlist comes through the playlist manager; it decides the load path in
     * onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate and cleared after it fires; when true, the first ready moment plays
     * track 0.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu then starts it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item at all.
     */
    private boolean needRefreshAction;

    /**
     * Both hold -1 when no ringtone request is waiting; they carry the sound type (1 ringtone, 2
     * notification, 3 alarm) and the row index across permission dialogs and result callbacks.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Starting colours only; applyToolbarTheme overwrites both from the theme or the toolbar
     * swatch.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    /**
     * Bound is set by the player connection callback. Starting is set when a bind has been
     * requested but has not connected yet, which stops onStart and playTrack from issuing a second
     * bind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Row index from the launch intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    /**
     * These flags decide both which context menu entries are added and whether the matching
     * selections do anything.
     */
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resources. A skeleton
     * playlist with id, modes and owner class is registered first, then the service receives the
     * resource arrays, with a save to the JSON file afterwards.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("quavonix.country.radio.ws.Radio53203.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53203_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Radio53203/radio_playlist_328279_271569_53203";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Must happen before startService, because the manager works on the playlist it holds
        // statically rather than on anything in the intent.
        Radio53203_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53203_track_files);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53203_track_titles);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53203_track_descriptions);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53203_track_types);
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53203_playlist.json");
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh progress, which hideRefreshAction removes when the PLAYLIST_EXPANDED
        // or expansion error broadcast arrives.
        updateRefreshAction();
    }

    /**
     * Requests an asynchronous load of the saved JSON playlist, accepted only if it is no older
     * than maxAgeMillisecs; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent intent = new Intent("quavonix.country.radio.ws.Radio53203.PlaylistManager.action.LOAD", null, this, Radio53203_PlaylistManager.class);

        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53203_playlist.json");
        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * The current playlist is handed to the manager statically before the save intent starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("quavonix.country.radio.ws.Radio53203.PlaylistManager.action.SAVE", null, this, Radio53203_PlaylistManager.class);

        intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53203_playlist.json");

        Radio53203_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Binds the playlist to the list, restores the saved scroll row and then serves any pending
     * auto-play. Does nothing before onCreate has found the RecyclerView.
     */
    private void updatePlaylistView() {

        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            // The adapter is created once and then only given new playlists, so scroll state and
            // view holders survive reloads.
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53203);

            recyclerView.setAdapter(adapter);
        }
        else {
            ((AudioListAdapter)adapter).setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // The row saved by savePlaybackPosition, defaulting to 0 on first run.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                Playlist oldPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(oldPlaylist);

                // Auto-play only takes over a stopped player or one paused on a different
                // playlist; a player paused on this same playlist is left paused. The flags are
                // cleared either way so the request is not retried.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {

                Playlist oldPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(oldPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Restarts cache reconciliation; AsyncTask.cancel(true) interrupts the old task, and the old
     * task also checks isCancelled before each item.
     */
    private void syncCache() {

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.host = this;
        cacheSyncTask.execute();
    }

    /**
     * Walks the playlist on a background thread and brings each tracked URL's cache state in line
     * with the files on disk and with what the player is doing; onPostExecute refreshes the list
     * if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio53203 host;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] parameters) {
// Reads the activity fields from the worker thread; the playlist reference is taken once so the
// loop works on a single list even if the activity swaps playlists meanwhile.
Playlist playlist = host.playlist;

            boolean changed = false;
            AudioItem item;
            String uri;
            CacheItem cacheItem;
            CacheItem.CacheState playlistStatus;
            AudioItem playingItem;
            boolean sameTrack;
            boolean audioPlaying;
            boolean filePresent;
            boolean wifiOnly, queueAllowed;

            if (playlist != null && host.audioCacheService != null) {

                // The file checks below are combined with this value, so a saved or downloaded
                // entry is only treated as present when it is true and the file exists.
                wifiOnly = NetworkState.isWifi();
                queueAllowed = NetworkState.isOnline();

                AudioService audioService = host.audioService;
                // With a player available the loop also writes playing, streaming and paused
                // states; without one only the file-presence checks run.
                if (audioService != null) {

                    // True when the player holds this same playlist, whether or not it is actually
                    // producing sound; otherwise the item from AudioItem.empty() is used, so the
                    // sameTrack comparison is made against that instead of a real track.
                    audioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    playingItem = (audioPlaying ? audioService.getCurrentItem() : AudioItem.empty());

                    final int itemCount = playlist.size();

                    for (int i = 0; i < itemCount; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(i);

                        if (item != null) {

                            uri = item.url;

                            sameTrack = item.matches(playingItem);

                            if (host.audioCacheService.isTracked(uri)) {

                                cacheItem = host.audioCacheService.getCacheItem(uri);

                                // Saved entries whose file no longer counts as present are
                                // unsaved. A DOWNLOADED entry becomes saved if its file is present
                                // and otherwise drops back to NONE, and both branches report a
                                // change.
                                if (cacheItem.saved) {

                                    filePresent = wifiOnly && host.isCachedFilePresent(cacheItem.fileName);

                                    if (!filePresent) {
                                        host.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    filePresent = wifiOnly && host.isCachedFilePresent(cacheItem.fileName);

                                    if (filePresent) {
                                        host.audioCacheService.setSaved(uri, true);
                                    }
                                    else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Read from the cacheItem fetched above, so the queue and stop
                                // decisions use the state as it was when this item was fetched,
                                // not after the setSaved or setStatus calls just made.
                                playlistStatus = cacheItem.state;

                                // Queued entries are re-queued only while online and only for
                                // downloadable, non-live items.
                                if (queueAllowed && playlistStatus == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        host.audioCacheService.queueDownload(item.url);
                                    }
                                }
                                else if (playlistStatus == CacheItem.CacheState.PLAYING || playlistStatus == CacheItem.CacheState.STREAMING) {

                                    if (!audioPlaying || !sameTrack) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current track gets its live state written: STREAMING or
                            // PLAYING while sound is running, PAUSED when paused. A stopped player
                            // skips the write through continue, leaving whatever state was set
                            // above.
                            if (audioPlaying && sameTrack) {

                                if (audioService.isPlaying()) {

                                    if (audioService.isStreaming()) {
                                        playlistStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playlistStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {

                                    if (!audioService.isPaused()) {
                                        continue;
                                    }

                                    playlistStatus = CacheItem.CacheState.PAUSED;
                                }

                                host.audioCacheService.setStatus(uri, playlistStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int itemCount = playlist.size();

                    for (int i = 0; i < itemCount; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(i);

                        if (item != null) {

                            uri = item.url;

                            if (host.audioCacheService.isTracked(uri)) {

                                cacheItem = host.audioCacheService.getCacheItem(uri);

                                if (cacheItem.saved) {

                                    filePresent = wifiOnly && host.isCachedFilePresent(cacheItem.fileName);

                                    if (!filePresent) {
                                        host.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    filePresent = wifiOnly && host.isCachedFilePresent(cacheItem.fileName);

                                    if (filePresent) {
                                        host.audioCacheService.setSaved(uri, true);
                                    }
                                    else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread. A cancelled task or an unchanged cache leaves the list alone,
         * so a superseded sync cannot redraw with stale results.
         */
        @Override
        protected void onPostExecute(Object resultValue) {

            Boolean changed = (Boolean)resultValue;

            if (!isCancelled() && changed) {

                if (host.recyclerView != null) {

                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Resolves the stored file name through the cache service's getFilePath and checks the file
     * exists; a null or empty name, or no bound cache service, gives false.
     */
    private boolean isCachedFilePresent(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Builds the share text. For example, title "Song" with album "A", artist "B" and year "1999"
     * gives "Song (A, B, 1999)". Artist and year alone give "Song (B, 1999)". With no title the
     * URL is used on its own. When showsUrl is true the URL is appended after a space. A non-empty
     * result is passed through the listening_to string; otherwise it is "".
     */
    private String describeItem(AudioItem item) {

        String listening = "";

        if (item != null) {

            String title = item.title;
            String urlString = "";

            if (title == null || title.length() <= 0) {
                urlString = item.url;
                if (urlString != null && urlString.length() > 0) {
                    listening = item.url;
                }
            }
            else {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean includeAlbum = false;
                boolean includeArtist = false;
                boolean includeYear = false;

                if (album != null && album.length() > 0) {
                    includeAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    includeArtist = true;
                }

                if (year != null && year.length() > 0) {
                    includeYear = true;
                }

                if (includeAlbum || includeArtist || includeYear) {

                    String details = " (";

                    if (includeAlbum) {
                        details = details + album;
                        if (includeArtist) {
                            details = details + ", " + artist;
                            if (includeYear) {
                                details = details + ", " + year;
                            }
                        }
                        else if (includeYear) {
                            details = details + ", " + year;
                        }
                    }
                    else {
                        if (includeArtist) {
                            details = details + artist;
                            if (includeYear) {
                                details = details + ", " + year;
                            }
                        }
                        else if (includeYear) {
                            details += year;
                        }
                    }

                    title = title + details + ")";
                }

                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }

                listening = title;
            }
        }

        return listening.length() > 0 ? getString(R.string.listening_to, listening) : "";
    }

    /**
     * Sets a track as ringtone, notification or alarm sound when external storage writing is
     * allowed, otherwise asks for it. The sound type doubles as the permission request code, so
     * onRequestPermissionsResult can map the code back to the ringtone type and read the stored
     * row index.
     */
    private void setSoundWithPermission(int type, int index) {

        pendingSoundType = type;
        pendingItemIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system suggests a rationale, an explanatory dialog runs first; OK makes the
            // request and any other outcome forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio53203.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingSoundType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }

                                default: {
                                    pendingSoundType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingSoundType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {

            // Type 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
            // the pending pair is cleared because nothing is waiting any more.
            switch (type) {

                case 1: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system screen that lets this package modify system
     * settings. Request code 50 brings the user back into onActivityResult with the stored type
     * and index.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        pendingSoundType = type;
        pendingItemIndex = index;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE: {

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's own package, which makes the settings screen
                        // open on this app's entry.
                        intent.setData(Uri.parse("package:quavonix.country.radio.ws"));
                        startActivityForResult(intent, 50);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                    }

                    default: {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touches go to the cancel listener.
     */
    private void showPermissionDialog(String requestMessage, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {

        final AlertDialog.Builder dialog = new AlertDialog.Builder(Radio53203.this);
        dialog.setMessage(requestMessage).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            // The first call creates the toast with empty text; later calls only change the text
            // and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up lazily and caches it, so calls made before layout or after onStop just
     * find it again.
     */
    private void setCurrentTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Writes the mode to this activity's playlist and to the service's playlist, which may be a
     * different object, and persists it under PLAYLIST_MODE. getPlaylistMode later reads it back
     * from the playlist objects.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        Playlist oldPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            oldPlaylist = audioService.getPlaylist();
        }

        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = mode;
        }

        SharedPreferences sharedPreferences = getAudioPreferences();
        SharedPreferences.Editor editor;

        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the mode to the player through setRepeatMode, stores it on the playlist and persists
     * it under REPEAT_MODE; a null or empty message skips the toast, as the options menu path
     * does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPreferences = getAudioPreferences();
        SharedPreferences.Editor editor;

        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows pause only when the service is playing and the playlist it holds is this one. For
     * example, with the service playing a different screen's playlist, playing is true but the
     * play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean isReallyPlaying = (playing && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isReallyPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isReallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastInfoHtml; while lastInfoHtml is null any
     * non-null URL counts as new.
     */
    private boolean isNewInfoHtml(String infoHtml) {
        return (infoHtml != null && !infoHtml.equals(lastInfoHtml));
    }

    /**
     * A swatch of -1 means take the text colour from the toolbar theme's primary colour; any other
     * value is used as given. The accent is derived from the theme's secondary colour with the
     * text colour as its fallback, and then the player controls and texts are tinted.
     */
    private void applyToolbarTheme(int swatchColor) {

        if (swatchColor == -1) {

            int themeResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeResourceId));
            }
        }
        else {
            textColor = swatchColor;
        }

        accentColor = textColor;

        // The theme is resolved a second time for the accent even when a swatch colour was
        // supplied.
        int themeResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeResourceId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeResourceId), textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the info dialog contents for a track once its statistics are available. The work is
     * posted to the main-thread handler so the dialogs can be handled wherever the result callback
     * runs.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {

        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    String description = "";

                    // Closes the "getting track info" progress dialog before the info dialog
                    // opens.
                    removeDialog(3);

                    // Compared by identity with the shared empty instance; any other stats object
                    // adds the song title and a status, listeners, peak, maximum and bitrate
                    // block. For example, a station titled "Jazz" with song "Blue" gets "Jazz",
                    // two line separators, then "Blue".
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = ((stats.getSongTitle().length() > 0) ? item.title + newline + newline + stats.getSongTitle() : item.title);
                        description = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = description;

                    // Artist, album and year are cleared because live streams supply no file
                    // metadata.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewInfoHtml(item.url);
                }
            });
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from this activity's
     * own getPreferences file, which stores the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("quavonix.country.radio.ws.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Fallback order: this activity's playlist, then the service's current mode, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state and current index, in this activity's own preferences.
     */
    private void savePlaybackPosition() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor;

            if (sharedPreferences != null) {
                editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Remembers the text in statusText so it survives rotation even when the view is not found
     * yet.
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
     * Marks the track current and then asks the service to play it. A missing adapter, an index
     * with no item or an unbound service makes the call do nothing beyond moving the index.
     * Requires recyclerView to have been set in onCreate.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = (AudioItem)((AudioListAdapter)adapter).getItem(index);
        }
        else {
            item = null;
        }

        if (item != null && audioService != null) {

            // The service always gets this activity's playlist first, so the TRACK_INDEX extra
            // indexes into the right list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached view lets refreshPlaybackUi, which only sets the title while the
            // view is uncached, show the new track's now-playing text.
            trackTitleView = null;

            // When the player is not bound, the play intent itself is bound so the connection
            // callback can refresh the UI; serviceStarting blocks a second bind until it connects.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Means the service holds the same playlist as this activity, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {

        int resourceId;

        switch (soundType) {

            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(resourceId);
    }

    /**
     * Hands the chosen track to SetRingtoneService after the checks in order: storage mounted,
     * playlist present, index valid, stream not live, and a phone for ringtones. Each failed check
     * shows its own long toast instead.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }

                if (item != null) {

                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so this is
     * always true there.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE is not a phone; a missing TelephonyManager is
     * treated as a phone.
     */
    private boolean isPhone() {

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu does not exist
     * yet, the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {

        boolean waitUntilMenuReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitUntilMenuReady = false;
        }

        startProgressWhenReady = waitUntilMenuReady;
    }

    /**
     * Also clears any deferred request so a menu created later does not start the indicator.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings title, elapsed time, progress tick and play/pause buttons in line with the service.
     * Does nothing unless the service holds this activity's playlist.
     */
    private void refreshPlaybackUi() {

        if (audioService != null) {

            if (isPlaylistPlaying()) {             // the service is playing this activity's playlist

                if (audioService.hasTrack()) {              // if the audioService is loaded with a track

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Removing first prevents two progress loops from running when this is
                        // called repeatedly while playing.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {                                      // otherwise the audioService is not loaded with a track
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track position when it is the same playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {

        // Nothing happens without a service or a new playlist; with no old playlist in the service
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {

            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {

                Playlist.prepare();

                // When the old playlist differs, the handoff continues only for the same playlist,
                // so a player busy with another screen's list keeps it.
                if (!oldPlaylist.isEqualTo(playlist)) {

                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old current index is kept if it still points at the service's current
                    // track. Otherwise the track is searched in the new list by item and then by
                    // URL. For example, old index 4 no longer matching makes a search that finds
                    // the track at 6, and 6 becomes current; -1 leaves the new list's index as it
                    // was.
                    int newIndex = oldPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Copies the player's state so the new list reports the same playing, paused or
                // stopped state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView's -1 for a row without a position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes. An invalid position gives no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                // A row without an item still gets the generic title and the sound and share
                // entries, but no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
        else {
            return;
        }

        // The ringtone entry also requires a device with telephony, matching the check
        // startSetRingtoneService makes.
        if (ringtoneAllowed && isPhone()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53203_activity_title);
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

        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the system write-settings screen. If access is now granted, the stored
        // request resumes through setSoundWithPermission, which may still need the storage
        // permission; otherwise it is dropped.
        if (requestCode == 50) {

            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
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

        if (view != null) {

            int id = view.getId();

            // Play gives the service this activity's playlist and asks it to play the current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {

                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {

                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Any mode other than SEQUENTIAL counts as shuffled, so the toggle always lands on
                // one of the two modes.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode starts from OFF.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {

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
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as the row index;
     * -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        AudioItem audioItem;

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case 6: {    // track info

                if (playlist != null) {

                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Showing dialog 3 triggers onPrepareDialog(3), which starts the actual
                        // info fetch for this stored item.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            case 4: {    // share

                if (shareAllowed) {

                    Intent shareIntent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {

                            String listening = describeItem(audioItem);

                            // An item that yields no description falls back to the app's own label
                            // so the share text is never empty.
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to, AppLabelHelper.getLabel(Radio53203.this, appLabelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                        }
                        else {
                            Toast.makeText(Radio53203.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio53203.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            case 1: {    // ringtone

                if (ringtoneAllowed) {

                    // Write-settings access is checked first; storage permission is handled later
                    // inside setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }

                break;
            }

            case 2: {    // notification sound

                if (notificationAllowed) {

                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }

                break;
            }

            case 3: {    // alarm sound

                if (alarmAllowed) {

                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }

                break;
            }

            case 14:
            // Both play groups start the tapped row through the same path as a plain row click.
            case 15: {   // play

                playTrack(index);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                break;
            }

            case 16: {   // pause

                // Pause and stop act only on the row that is current in a playlist the service is
                // holding; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 17: {   // stop

                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 18: {   // restart

                // Restart seeks the player to 0 for the current row and resets the cached resume
                // position for any row when the cache service is bound, then redraws the list.
                if (audioService != null && playlist != null) {

                    boolean playing = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }

                        playing = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        playing = true;
                    }

                    if (playing) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Downloads go straight to the bound cache service or, unbound, through a start intent
            // with auto-play off; live streams and non-downloadable items are skipped.
            case 12: {   // download

                if (playlist != null) {

                    audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {

                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
                            intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Builds a play intent that the cache service fires as a PendingIntent once the
            // download finishes. That intent embeds a second PendingIntent that reloads the
            // playlist from Radio53203_playlist.json. Each PendingIntent takes its own
            // NotificationIds.next() request code, so they do not collide with one another or
            // with earlier ones.
            case 11: {   // download and play

                if (playlist != null) {

                    audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {

                        int requestCode = NotificationIds.next();

                        Playlist newPlaylist = playlist;

                        String title = audioItem.title;
                        Intent intent = new Intent("quavonix.country.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
                        intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);

                        if (newPlaylist != null) {
                            intent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", newPlaylist.id);
                        }

                        intent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio53203_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("quavonix.country.radio.ws.extra.TITLE", title);
                        }

                        Intent playlistIntent = Radio53203_PlaylistManager.createLoadIntent(this, "Radio53203_playlist.json");

                        PendingIntent playlistAlarmIntent = PendingIntent.getService(this, NotificationIds.next(), playlistIntent, 0);

                        intent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT", playlistAlarmIntent);

                        PendingIntent newPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // Returning true here still marks the menu action as handled, so the
                        // superclass never sees it.
                        if (newPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The bound path hands the PendingIntent to download(); the unbound path
                        // carries it as the AUTOPLAY_INTENT extra of a download intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, newPendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", newPendingIntent);
                            startService(downloadIntent);
                        }

                        String eventName = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent fallback.
            case 13: {   // cancel download

                if (playlist != null && audioCacheService != null) {

                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }

                break;
            }

            case 19: {   // delete

                if (playlist != null) {

                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Sets up controls and the list, restores the saved dialog and menu state, and then obtains
     * the playlist. Without a load in progress, an expandable playlist is loaded from the manager
     * and a fixed one is built from resources at once; while one is loading the broadcast will
     * deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceData) {

        super.onCreate(savedInstanceData);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53203_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it, so later lookups
            // by R.id.music_controls still find the controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; later code calls recyclerView without null
        // checks.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabelHelper.getLabelId(this);
        }

        boolean needUpdateInfo = false;

        if (savedInstanceData != null) {

            showingTrackInfo = savedInstanceData.getBoolean("ShowingTrackInfo");

            lastInfoHtml = savedInstanceData.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceData.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // An interrupted info fetch forces a zero-age playlist load below, so the playlist
                // is reloaded rather than taken from a saved copy.
                needUpdateInfo = true;
            }

            trackInfoTitle = savedInstanceData.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceData.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceData.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceData.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceData.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceData.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceData.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceData.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceData.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceData.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceData.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The auto-play extra is read only on a fresh launch, so rotation does not replay the
        // track.
        if (intent != null && savedInstanceData == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Radio53203_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53203_track_types, R.array.Radio53203_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                long maxAgeMillisecs;
                // Max age is 0 when an info dialog is open or pending, otherwise one day: 60 * 60
                // * 24 * 1000 = 86,400,000 ms, so a saved playlist older than that is rejected and
                // re-expanded.
                if (showingTrackInfo || needUpdateInfo) {
                    maxAgeMillisecs = 0L;
                }
                else {
                    maxAgeMillisecs = (60 * 60 * 24 * 1000L);
                }

                loadPlaylist(maxAgeMillisecs);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Radio53203/radio_playlist_328279_271569_53203";

                expander = expander.withResources(this, R.array.Radio53203_track_files, R.array.Radio53203_track_titles, R.array.Radio53203_track_descriptions,
                        R.array.Radio53203_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                updatePlaylistView();
            }
        }
        else {

            // On a fresh start during a load the expandable flag is recomputed; after rotation the
            // saved flags are already in place.
            if (savedInstanceData == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio53203_track_types, R.array.Radio53203_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio53203_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout gotoLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, gotoLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The rotation at creation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 asks for colours from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // colour.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info
     * loads. Each is created once here and filled on every show by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder builder;

        switch (id) {

            case 2: {

                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                return builder.create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog abandons the fetch and forgets the
                        // pending item, so a rotation afterwards does not restart it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is set to show as an action every time and gets its icon.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; its reference is kept so
        // updateRefreshAction and hideRefreshAction can expand and collapse it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout gotoLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, gotoLayout);
    }

    /**
     * Cancels any info fetch and drops the service reference so late callbacks find nothing to act
     * on.
     */
    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the superclass is also asked about them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            // The list position is saved before re-expanding so updatePlaylistView can scroll back
            // to the same row when the new playlist arrives.
            case R.id.refresh: {

                savePlaybackPosition();

                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Share text comes from the service's now-playing text when it has a track (the
            // no_track placeholder is ignored), with the URL added for items that show it.
            // Otherwise the current playlist item is described, and the app label is the last
            // resort.
            case R.id.share: {

                String listening = "";

                handled = true;

                if (audioService != null && audioService.hasTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.showsUrl()) {
                        if (listening.length() > 0) {
                            listening = listening + " ";
                        }
                        listening = listening + item2.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listening = describeItem(playlist.getCurrentItem());
                }

                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);

                startActivity(shareIntent);
            }
        }

        // Unhandled items go to the superclass, and false is returned only when it also declines.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saving on every pause means a process kill while in the background still keeps the list
        // row and current track.
        savePlaybackPosition();

        retainedInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown: dialog 2 from the saved track info
     * fields, dialog 3 by starting the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {

        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {

            case 2: {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView infoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (infoTextView != null) {
                        infoTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View infoHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View infoSeparator = trackInfoView.findViewById(R.id.artist_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, separator line and text share one visibility, so an
                    // empty value hides the whole section.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (infoHeader != null) {
                            infoHeader.setVisibility(View.VISIBLE);
                        }
                        if (infoSeparator != null) {
                            infoSeparator.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (infoHeader != null) {
                            infoHeader.setVisibility(View.GONE);
                        }
                        if (infoSeparator != null) {
                            infoSeparator.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    infoHeader = trackInfoView.findViewById(R.id.album_heading);
                    infoSeparator = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (infoHeader != null) {
                            infoHeader.setVisibility(View.VISIBLE);
                        }
                        if (infoSeparator != null) {
                            infoSeparator.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (infoHeader != null) {
                            infoHeader.setVisibility(View.GONE);
                        }
                        if (infoSeparator != null) {
                            infoSeparator.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    infoHeader = trackInfoView.findViewById(R.id.year_heading);
                    infoSeparator = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (infoHeader != null) {
                            infoHeader.setVisibility(View.VISIBLE);
                        }
                        if (infoSeparator != null) {
                            infoSeparator.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (infoHeader != null) {
                            infoHeader.setVisibility(View.GONE);
                        }
                        if (infoSeparator != null) {
                            infoSeparator.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    infoHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (infoHeader != null) {
                            infoHeader.setVisibility(View.VISIBLE);
                        }
                        if (infoSeparator != null) {
                            infoSeparator.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (infoHeader != null) {
                            infoHeader.setVisibility(View.GONE);
                        }
                        if (infoSeparator != null) {
                            infoSeparator.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    infoHeader = trackInfoView.findViewById(R.id.description_heading);
                    infoSeparator = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (infoHeader != null) {
                            infoHeader.setVisibility(View.VISIBLE);
                        }
                        if (infoSeparator != null) {
                            infoSeparator.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; scrolling before
                                // the text is measured would have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (infoHeader != null) {
                            infoHeader.setVisibility(View.GONE);
                        }
                        if (infoSeparator != null) {
                            infoSeparator.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {

                final AudioItem item = pendingTrackItem;

                if (item != null) {

                    // Live streams fetch listener statistics only when the URL differs from
                    // lastInfoHtml; otherwise the dialog opens at once with empty statistics.
                    if (item.source.isLive()) {
                        if (isNewInfoHtml(item.url)) {
                            pendingTrackItem = item;
                            Downloader streamInfoTask = new Downloader(new Downloader.ResultListener() {
                                @Override
                                public void onStatus(final String infoHtml, final int code) {
                                    // A failure is followed by onResult with empty stats; no URL is kept here.
                                }

                                @Override
                                public void onResult(final ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }
                            });
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    }
                    else {

                        pendingTrackItem = item;
                        InfoCallback trackInfoLoader = new InfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // Arrives on the main thread. Artist, album and year come from the
                                // file's metadata, and are cleared when it has none.
                                infoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoLoader);
                            infoTask = assetInfoTask;
                            try {
                                String assetPath = item.url;
                                // A playlist folder is prefixed to the asset path. For example,
                                // folder "audio" and URL "a.mp3" open "audio/a.mp3"; with no
                                // folder the URL is used as is.
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    assetPath = folderName + "/" + assetPath;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset, non-live tracks read their metadata remotely from the
                            // item URL.
                            RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(trackInfoLoader);
                            infoTask = remoteInfoLoader;
                            remoteInfoLoader.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    // With no pending item the progress dialog is just closed.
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


    /**
     * The request code is the sound type set by setSoundWithPermission. A grant continues with the
     * stored row index, a denial does nothing, and the stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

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

        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back from the background reconciles with the playlist manager: an EXPANDED status
     * expands again and a SAVED status reloads the file, accepted up to one day old.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdHelper.resume();

            PlaylistStatus status = Radio53203_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000L);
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
        // Marks that the activity is being kept for a configuration change; onPause resets it to
        // false.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The superclass saves its state first, then the fields below are added so onCreate can
        // restore them.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, so the restored dialog reopens at
        // the same spot.
        if (showingTrackInfo && trackInfoView != null) {

            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    /**
     * Binds the player and cache services and registers the local receivers that onStop removes,
     * then refreshes the controls. The null and flag checks make repeated onStart calls add no
     * duplicate bindings or receivers.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            intent = new Intent("quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns whether the bind was accepted, so a failed bind leaves
            // cacheBound false and the next onStart tries again.
            cacheBound = bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.Radio53203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.country.radio.ws.Radio53203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.country.radio.ws.Radio53203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.country.radio.ws.Radio53203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.country.radio.ws.Radio53203.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: stops the progress loop, saves an expandable playlist unless the manager is
     * already saving, cancels cache sync, unbinds both services, unregisters the receivers and
     * stops the blinker.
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

        if (playlistExpandable && !Radio53203_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The unbind happens whenever a bind was requested.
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
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinker != null) {
            blinker.stop();
        }

        // Cached views are dropped so the next refresh looks them up again and resets the title
        // from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch colour other than -1 becomes the background of the control bar, and the supplied
     * text colour re-tints the controls through applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player's broadcasts. Anything arriving while the service holds another screen's
     * playlist is ignored, so this screen's controls never show a foreign track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String broadcastAction = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(broadcastAction)) {

                String stateText = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");

                intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to match a PlaybackState constant name exactly.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {

                    // Paused keeps the position shown but starts the blinker so the elapsed time
                    // flashes.
                    case Paused: {

                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }

                    // Preparing shows the new title and the pause button straight away and resets
                    // progress to zero before any audio arrives.
                    case Preparing: {

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Playing: {

                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Stopped: {

                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // Every state change reruns cache reconciliation and redraws the list so row
                // status icons follow the player.
                syncCache();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(broadcastAction)) {

                int position = 0;

                if (seekBar != null) {

                    position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {

                    position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {

                // Empty text becomes the no-track placeholder; a stopped player with a real title
                // blanks it instead, matching the Stopped handling above.
                String nowPlayingText = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
            }
            else if ("quavonix.country.radio.ws.broadcast.ERROR".equals(broadcastAction)) {

                String errorMessage = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both swap in the manager's playlist
     * with repeat reset to OFF and the current shuffle mode kept, sync it with the player and
     * redraw. NOT_LOADED falls back to expansion, and expansion errors hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String broadcastAction = intent.getAction();
            Playlist newPlaylist;

            if ("quavonix.country.radio.ws.Radio53203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {

                boolean playlistAlreadyPlaying = false;

                if (audioService != null) {

                    Playlist oldPlaylist = audioService.getPlaylist();

                    // Computed before playlist is replaced, so it compares against the old list: a
                    // service with no playlist, or with the one this screen had, receives the new
                    // one below.
                    playlistAlreadyPlaying = (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newPlaylist = Radio53203_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    updatePlaylistView();

                    // Only the LOADED path saves straight away; the EXPANDED path relies on the
                    // manager's save-after-expanding extra.
                    savePlaylist();

                    if (playlistAlreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {

                        boolean playing = isPlaylistPlaying();

                        if (playing) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("quavonix.country.radio.ws.Radio53203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {

                expandPlaylist();
            }
            else if ("quavonix.country.radio.ws.Radio53203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {

                boolean playlistAlreadyPlaying = false;

                if (audioService != null) {

                    Playlist oldPlaylist = audioService.getPlaylist();

                    playlistAlreadyPlaying = (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newPlaylist = Radio53203_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    updatePlaylistView();

                    if (playlistAlreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("quavonix.country.radio.ws.Radio53203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
            }
            else if ("quavonix.country.radio.ws.Radio53203.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {

                String statusText = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");

                if (statusText != null) {

                    // valueOf needs the STATUS extra to name a PlaylistStatus constant exactly.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {

                        case ERROR_EXPANDING: {

                            hideRefreshAction();

                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String broadcastAction = intent.getAction();

            if ("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
            }
            else if ("quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(broadcastAction)) {
            }
        }
    }
}
