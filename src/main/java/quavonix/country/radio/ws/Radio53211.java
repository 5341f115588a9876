/*
 * An activity that shows a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track cache records. At creation the
 * playlist is either built directly from resource arrays or, when expandable, loaded from a cached
 * JSON file or expanded by the Radio53211_PlaylistManager service; the manager's broadcasts then
 * replace the playlist and hand it to the audio service. Service bindings and three local
 * broadcast receivers are set up in onStart and released in onStop, and audioService and
 * cacheService stay null until their first connection callbacks. Playback commands go to the audio
 * service as intents, and its broadcasts update the title, time text, seek bar and play/pause
 * buttons. Context menu items cover track info dialogs, setting sounds behind permission checks,
 * sharing, and cache download actions.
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

/**
 * Serves as the adapter's item click and context menu listener, so a row tap reaches playTrack and
 * a long press fills the menu in onCreateContextMenu; as a View.OnClickListener it also handles
 * the transport buttons and the shuffle and repeat indicators, dispatching by view id.
 */
public class Radio53211 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    protected RecyclerView recyclerView;
    /**
     * saveState stores its first completely visible position as listIndex in the activity
     * preferences, and refreshList scrolls back to that index after the adapter is set.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced as a whole when the playlist manager broadcasts a loaded or expanded list, or by
     * the service's own object when the service already holds the same playlist, so the activity
     * and service then share one instance.
     */
    private Playlist playlist;                                                                  // Radio playlist.

    /**
     * Non-null only while needRefreshAction keeps the refresh item in the options menu;
     * updateRefreshAnimation expands its action view to show progress and stopRefreshAnimation
     * collapses it.
     */
    private MenuItem refreshItem;

    /**
     * Read from the AutoPlayTrack extra only on a fresh launch; playTrack uses it from the service
     * connection or refreshList, which then reset it to -1 so it fires once.
     */
    private int autoPlayTrack = -1;                                                             // Track to automatically start playing after playlist reloads.
    private boolean playFirstOnConnect;                                                         // Play first song when connected (if not already playing something else).
    /**
     * updateRefreshAnimation sets it when refreshItem does not exist yet, so onCreateOptionsMenu
     * starts the animation once the item is created; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;                                                     // Start refresh options menu item progress animation when available or after rotation.
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable, and saved across recreation.
     */
    private boolean needRefreshAction;

    private boolean playlistExpandable;                                                         // True if playlist needs to be expanded asynchronously

    /**
     * Taken from the binder in onServiceConnected; onServiceDisconnected leaves it set and only
     * onDestroy clears it, so callers check serviceBound or the service's playlist rather than
     * this field alone.
     */
    private AudioService audioService;                                                          // The (bound) audio service.
    private AudioCacheService cacheService;                                                     // The (bound) audio cache service.

    private boolean serviceBound = false;                                                       // Whether we're connected to the service or not.
    /**
     * Set before bindService so a repeated onStart does not bind a second time before
     * onServiceConnected arrives; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceStarting = false;                                                    // Whether we're connecting to the service or not.
    private boolean cacheServiceBound;                                                          // Whether we're connected to the cache service or not.

    private AudioServiceReceiver audioServiceReceiver;                                          // BroadcastReceiver for the service status/position updates.
    private SetRingtoneReceiver ringtoneReceiver;                                               // BroadcastReceiver for the RingtoneManager.
    private PlaylistManagerReceiver playlistReceiver;                                           // BroadcastReceiver for the Playlist manager.

    private static boolean enabled = true;

    private int lastRotation = -1;                                                              // Last screen orientation (for detecting rotation).

    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be
     * reached.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    private LocalBroadcastManager broadcastManager;                                             // Broadcast manager.
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog.
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * True from the moment the track info dialog is shown until its OK button or cancel clears it;
     * saved in the instance state so a recreated activity repopulates the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description scroll view, saved on recreation and reapplied in
     * onPrepareDialog; reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog text; they are filled just before
     * showDialog(DIALOG_TRACK_INFO), saved in onSaveInstanceState, and read by onPrepareDialog,
     * where an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Built from the listener stats of a live stream in showTrackInfo; set to "" for other tracks
     * and for streams without stats.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set before the progress dialog is shown and cleared
     * when the fetch finishes, fails or is cancelled. It is saved as a Parcelable, so a recreated
     * activity starts the fetch again when the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so onDestroy and the progress dialog's cancel handler can
     * cancel it; completion callbacks set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Written by the Downloader status callback for result codes -3 and -1 and read by isNewHtml;
     * when the item's URL equals it, the progress dialog skips the stats fetch and shows the track
     * info without stats.
     */
    volatile String lastBadHtml;

    // Progress dialog when retrieving track info.
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no_track string before blanking the title on stop, and saved so the title survives
     * recreation.
     */
    private String statusText;
    /**
     * Looked up lazily by setTrackTitle; onStop and playTrack set it to null, which makes the next
     * updateNowPlaying rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeText; it also hosts posted progressUpdater callbacks, which
     * onStop removes.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily only in the Stopped broadcast case; onStop sets it to null, and while it is
     * null progressUpdater updates the time text alone.
     */
    private SeekBar seekBar;
    /**
     * The three transport buttons are looked up lazily and may be absent from the inflated
     * controls, so each use checks for null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    int appLabelId = -1;

    /**
     * permissionRequestCode (1 ringtone, 2 notification, 3 alarm) and permissionAction (the
     * playlist index) carry a pending sound request across the write-settings screen and the
     * runtime permission prompt; both go back to -1 once the request completes, is refused or is
     * cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionAction = -1;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;                                          // Selected audio player.
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener loadingTask;

    /**
     * Called to get layout for content view.  Override this if you have a different layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called with swatch when swatch is ready.
     *
     * @param swatchColor
     * @param bodyTextColor
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
    {
        // -1 means no swatch was found, so the controls keep their background and only the text
        // and icon colors are reapplied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        // Passes the swatch's body text color on, or -1 so applyToolbarColor reads the accent from
        // the toolbar theme instead.
        applyToolbarColor(bodyTextColor);
    }

    /**
     * Apply toolbar color.
     *
     * @param toolbarAccent The color to use for the toolbar title text and control icons, or -1 to read it from the toolbar theme.
     */
    private void applyToolbarColor(int toolbarAccent)
    {
        // With -1 the accent comes from the toolbar theme when one is set; without a theme
        // accentColor keeps its previous value. Any other value replaces accentColor directly.
        if (toolbarAccent == -1)
        {
            // A result of 0 is treated as no custom toolbar theme.
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(Radio53211.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                // If toolbar has custom theme, read color from it instead.
                toolbarAccent = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(Radio53211.this, toolbarThemeId));
                accentColor = toolbarAccent;
            }
        }
        else
        {
            accentColor = toolbarAccent;
        }

        // Set default toolbar text color.
        toolbarTextColor = accentColor;

        // See if there's a custom theme set for the toolbar to use for its text color.
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(Radio53211.this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            // The theme's secondary color becomes the text color, with accentColor passed as the
            // fallback.
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(Radio53211.this, toolbarThemeId), accentColor);
        }

        // Update icon colors.

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        // Every control may be missing, so each lookup is null-checked; SRC_IN tints the icon's
        // visible pixels with the accent color while keeping its shape.
        if (playIcon != null) playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(accentColor);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(accentColor);

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) stopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, and the
     * saved state is read before the playlist decision because showingTrackInfo and a pending
     * track-info item choose how old a cached playlist may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio53211_activity_title);

        // Inflate controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the radio_controls layout; an inflated id of -1 (View.NO_ID)
            // lets the inflated root keep the id it has in that layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null)
            {
                // If inflation failed, make sure stub is hidden.
                stub.setVisibility(View.GONE);
            }
        }

        // This activity is the click listener for each button found; onClick tells them apart by
        // view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);                                                     // Improve performance.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appLabelId starts at -1 and is resolved once here; it selects the default share text.
        if (appLabelId == -1)
        {
            appLabelId = AppLabelHelper.getLabelId(this);
        }

        boolean trackInfoPending;
        // A saved pendingItem also counts as pending info even when the dialog itself was not
        // showing, since the progress dialog must fetch it again after recreation.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Each key read here must match the key written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title; setTrackTitle looks up the title view lazily, so this
            // works before the service is bound.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the extras; after recreation autoPlayTrack keeps its initial
        // -1, so a rotation does not start playback again.
        if (intent != null && savedInstanceState == null)
        {
            // See if we are being called to play automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation; only the connection callback and refreshList read it.
        playFirstOnConnect = false;

        // Has content been loaded already (activity being recreated), or needs to be loaded or expanded?
        if (!Radio53211_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The playlist counts as expandable based on the track types and files arrays; an
            // expandable list needs the manager service before it can be shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53211_track_types, R.array.Radio53211_track_files);
            if (playlistExpandable)
            {
                // Expandable lists get the refresh menu item so the user can expand them again.
                needRefreshAction = true;

                // Load cached playlist if it's not older than 24 hours (any age while track info is pending).
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // We have a list of files and details.  Create the list that will be used for rendering.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is set in expandPlaylist, so both paths build the playlist
                // under the same id.
                expander.id = "Radio53211/radio_playlist_328279_271569_53211";
                // The four resource arrays give each track its file, title, description and type.
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio53211_track_files,
                               R.array.Radio53211_track_titles,
                               R.array.Radio53211_track_descriptions,
                               R.array.Radio53211_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // getPlaylistMode yields SEQUENTIAL here, because in a new instance neither
                // playlist nor audioService is set yet.
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // Creates the adapter; with no service bound yet, any requested autoplay waits for
                // onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // This is the initial creation of the activity.
            if (savedInstanceState == null)
            {
                // While the manager is still loading or expanding, the playlist arrives later
                // through PlaylistManagerReceiver; on first creation only the flags are computed
                // here, and after recreation the saved flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio53211_track_types, R.array.Radio53211_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the spinner for an expansion that outlived the previous instance; if the
            // menu is not built yet, startProgressWhenReady defers it.
            if (Radio53211_PlaylistManager.isExpanding(this))
            {
                updateRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);                                  // Make hardware buttons on phone change media volume.

        // Loads the content ad into its container; onDelayedAdLoad repeats this later.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();                          // Set to initial rotation.

        // -1 makes the colors come from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestart()
    {
        // Receivers are unregistered in onStop, so manager broadcasts sent while stopped were
        // missed; the manager's status is polled here instead.
        super.onRestart();

        // See if playlist needs to be expanded or loaded.
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Radio53211_PlaylistManager.getStatus(this);
            // An EXPANDED status starts a new expansion and skips the load.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            // A SAVED status loads the file, accepting a cached copy up to 24 hours old.
            if (status == PlaylistStatus.SAVED)
            {
                // 24 hours.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending; onCreate treats its presence as pending track
        // info.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog shows; otherwise the key is
        // not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        // Everything released in onStop is acquired again here, so each start/stop cycle begins
        // from fresh bindings and receivers.
        super.onStart();

        // The player type preference is reread so changes made elsewhere take effect on each
        // start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service.
        if (!serviceBound && !serviceStarting)
        {
            // Marked before binding; onServiceConnected later sets serviceBound, and onStop
            // unbinds when either flag is set.
            serviceStarting = true;
            // Player type 3 is the value this activity passes to the service in every place it
            // sets one.
            Intent intent = new Intent("quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the audio service if it is not running; the result arrives
            // in audioConnection.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the audio cache service.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null, so no receiver is registered twice.
        if (audioServiceReceiver == null)
        {
            // The filter covers the five audio service broadcasts handled in AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter here, so the matching broadcasts must
            // carry it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Ringtone service results, both success and error, arrive through
            // SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // The playlist manager reports load, miss, save, expansion and errors through these
            // five actions.
            IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.Radio53211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.country.radio.ws.Radio53211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.country.radio.ws.Radio53211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.country.radio.ws.Radio53211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.country.radio.ws.Radio53211.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is bound and holds this playlist, so onServiceConnected
        // calls it again.
        updateNowPlaying();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that an instance is being retained across a configuration change; the value from
        // super is returned unchanged.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when some other activity comes into the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here stores the list position and playback state before the activity can be
        // stopped or killed.
        saveState();

        retainingInstance = false;
    }

    /**
     * Save state for activity.
     */
    private void saveState()
    {
        // Nothing is written when layoutManager is null.
        if (layoutManager != null)
        {
            // -1 means no row is completely visible, for example in an empty list, so 0 is stored
            // instead.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            // getPreferences is private to this activity; refreshList reads listIndex back from
            // the same store.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Save the current list position in case activity is later recreated.
                    editor.putInt("listIndex", firstVisibleItem);

                    // Save the playlist state.
                    if (playlist != null)
                    {
                        // The playback state is stored by enum name together with the playlist's
                        // current index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Save the changes.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // progressUpdater can be posted on either currentTimeView or seekBar, so both queues are
        // cleared.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Stops the pause blink so it does not keep running while stopped.
        if (blinker != null)
        {
            blinker.stop();
        }

        // Skips the save while the manager is already saving or expanding; an expansion started by
        // expandPlaylist saves its own result.
        if (playlistExpandable && !Radio53211_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save playlist for next startup.
            savePlaylist();
        }

        // The sync task reads this activity's services and list, so it is cancelled before the
        // bindings below are released.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting also covers a bind whose connection callback has not arrived yet, since
        // that bind still needs an unbind.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregistered here because onStart registered them; setting each field to null lets the
        // next onStart register again.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks the views up again; a null trackTitleView also makes
        // updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears startProgressWhenReady, so the next menu creation
        // does not start the spinner.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a pending track info fetch so its callback does not show a dialog for a
        // destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not the intent,
     * which names only the file Radio53211_playlist.json; the result comes back as a
     * PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist()
    {
        // Save the playlist to file.
        Intent intentSave = new Intent("quavonix.country.radio.ws.Radio53211.PlaylistManager.action.SAVE", null, this,
                Radio53211_PlaylistManager.class);
        intentSave.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53211_playlist.json");
        // Set before startService, because the manager service reads the slot when it handles the
        // SAVE action.
        Radio53211_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intentSave);
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The checks below allow audioService to be null after this line.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The first point where updateNowPlaying can see the service, so the display catches
            // up here.
            updateNowPlaying();

            // If we're in PAUSED state, we might be resuming playback after a phone call.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) blinker.start();
            }

            // See if we need to initialize the service's playlist or take over the service's playlist.
            if (playlist != null && audioService != null)
            {
                // A non-empty service playlist that is the same as ours replaces our object, so
                // both sides share its state; a null or empty one receives ours; a different
                // non-empty one is left playing untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's object keeps the current index and playback state
                        // the service already tracks.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // The adapter must show the adopted object, or row states would follow
                            // the old copy.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Service didn't have a playlist assigned or playlist has no items, so give ours to it.
                    audioService.setPlaylist(playlist);
                    // Autoplay is turned off whenever the playlist is handed over, so only an
                    // explicit play intent starts playback.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // See if playback was requested.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                    return;
                }

                if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Taken from the binder the same way as the audio service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Sets the current and preloaded cache record files before the sync reads records for
            // this playlist.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.preload("Radio53211_cache.dat");
            // The sync needs cacheService, so it starts once the cache service is connected.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // Also drops loadingTask, which belongs to the connection that was lost.
            loadingTask = null;
        }
    };

    /**
     * Cancelling first means only the newest sync reports back to the adapter.
     */
    private void syncCache()
    {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the audio
     * service's playback state on a background thread, then returns whether any record changed so
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio53211 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // The reference is read once, so a playlist replaced during the sync does not change
            // the loop's bounds.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null)
            {
                // Without wifi, enabled is false and every cached file is treated as
                // absent. Cached flags are cleared, and DOWNLOADED entries drop back to NONE.
                boolean enabled = NetworkState.isWifi();
                // Online access, not wifi, gates starting queued downloads.
                boolean autoDownload = NetworkState.isOnline();

                // With a bound audio service, playback states are corrected as well; without one,
                // only the saved and downloaded flags are.
                AudioService audioService = activity.audioService;
                if (audioService != null)
                {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another list, so
                    // matches() gets a non-null argument.
                    AudioItem playingItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();

                    // Fix up cache items.
                    int size = playlist.size();
                    // The loop checks isCancelled on every pass, so syncCache or onStop can end it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean playingThis = item.matches(playingItem);

                            // Only uris the cache service tracks have records; untracked items are
                            // only given a playback state below.
                            if (activity.cacheService.isTracked(uri))
                            {
                                // Fix up cache item so state matches file existence or clears unused state.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A saved record keeps its flag only while wifi is up and the file
                                // exists; either condition failing clears the flag.
                                if (cacheItem.saved)
                                {
                                    // Clear the cached flag if the file no longer exists.
                                    if (!(enabled && activity.isCachedFile(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setSaved(uri, false);

                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Change state from downloaded to cached if the file is there.
                                    if (enabled && activity.isCachedFile(cacheItem.fileName))
                                        activity.cacheService.setSaved(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    // A DOWNLOADED record always counts as changed, since it
                                    // becomes saved or returns to NONE.
                                    changed = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;

                                // Queued downloads start only when NetworkState.isOnline()
                                // allows. Live streams and non-downloadable items stay queued.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED)
                                {
                                    // If this isn't live then start downloading it.
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                }
                                else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                {
                                    // Example: a record still PLAYING while the service plays
                                    // another track, or another list, becomes STOPPED.
                                    if (!isCurrentList || !playingThis)
                                    {
                                        // Reset any state stuck in playing or streaming when another track is currently playing.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // Reapplies the live state to the current item, tracked or not: a
                            // streaming service gives STREAMING, local playback PLAYING, and a
                            // paused one PAUSED.
                            if (isCurrentList && playingThis)
                            {
                                if (audioService.isPlaying())
                                {
                                    activity.cacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Fix up cache items.
                    int size = playlist.size();
                    // Without a bound audio service this pass repeats only the saved and
                    // downloaded corrections; queued and playback states are left alone.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;

                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.saved)
                                {
                                    if (!(enabled && activity.isCachedFile(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setSaved(uri, false);

                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (enabled && activity.isCachedFile(cacheItem.fileName))
                                        activity.cacheService.setSaved(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so onPostExecute can unbox the Object result.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The adapter is redrawn only when a record changed, so an unchanged cache does not
            // rebind every row.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                // Update display.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static String getAnalyticsEvent()
    {
        // "Radio".toLowerCase() gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the same string resource used for the toolbar title.
        return getString(R.string.Radio53211_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The helper decides reachability for this activity under the "material" setting.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad once the base class reports a delayed ad load.
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Selects the track in our playlist even when nothing is sent; a play intent goes out only
     * when the adapter has an item at that position and audioService is set.
     */
    private void playTrack(int track)
    {
        // Start the audio service with the current playlist.
        if (playlist != null) playlist.setCurrentIndex(track);

        // Adapter positions are playlist indexes, so the same index addresses both.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && audioService != null)
        {
            // Our playlist is installed on the service before the play intent so TRACK_INDEX
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", track);
            startService(intent);

            // Cleared so updateNowPlaying writes the new track's title instead of leaving the old
            // one.
            this.trackTitleView = null;
            // When the binding was lost, the same intent rebinds; onServiceConnected then
            // refreshes the display, so updateNowPlaying is skipped here.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id of each entry carries the playlist position and the group id picks the action: 6
     * track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share; onContextItemSelected reads
     * both back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry also requires a telephony device, matching the check in
            // setAsRingtone.
            if (canSetRingtone && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (canSetNotification)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (canSetAlarm)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (canShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play installs our playlist on the service and plays its current index, or index
                // 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop need only the service; they act on whatever it is playing.
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist it moves to the previous track itself;
                // otherwise only our playlist's cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Radio53211.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // A MANUAL advance moves the local cursor just as the next control would,
                    // without starting playback.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Radio53211.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // null mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it
     * differs from the codes 1 to 3 used for runtime permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Returns true if we have new or changed HTML (since last reported attempt).
     *
     * @param html Entire HTML web page.
     * @return True if given HTML does not match the last bad HTML.
     */
    private boolean isNewHtml(String html)
    {
        // Example: null gives false, and a string equal to lastBadHtml gives false; any other
        // string gives true.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * @param fileName File to check for in the cache folder.
     * @return True if given file name is not empty and exists in folder.
     */
    private boolean isCachedFile(String fileName)
    {
        // Needs the cache service to build the path, so a null cacheService counts as not cached;
        // an empty or null name also returns false.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * accentColor keeps this starting value until applyToolbarColor gets an explicit accent or
     * finds a toolbar theme; toolbarTextColor is reassigned on every call.
     */
    private int accentColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Set only from a swatch in onToolbarSwatchReady, where it also colors the controls.
     */
    private int toolbarColor;

    /**
     * Update the play and pause buttons based on current state.
     *
     * @param playing True if currently playing something.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service holds this playlist; example: the service
        // playing another list still shows play.
        boolean thisList = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (thisList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (thisList)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the request before asking for storage permission, since the permission result arrives
     * later in onRequestPermissionsResult; with permission already granted, the request code maps
     * straight to a sound type.
     */
    private void startRingtoneAction(int requestCode, int action)
    {
        permissionRequestCode = requestCode;
        permissionAction = action;

        if (ContextCompat.checkSelfPermission(Radio53211.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio53211.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code so onRequestPermissionsResult can
                                // map the answer back to a sound type.
                                ActivityCompat.requestPermissions(Radio53211.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Couldn't request permission.
                                permissionRequestCode = -1;
                                permissionAction = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog without a button also abandons the request.
                        permissionRequestCode = -1;
                        permissionAction = -1;
                    }
                };

                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio53211.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Have permission already.
            switch (requestCode)
            {
                // Codes 1, 2 and 3 select ringtone, notification and alarm; the same mapping
                // appears in onRequestPermissionsResult.
                case 1:
                    setAsRingtone(action, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(action, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(action, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is complete, so the stored pair is reset.
            permissionRequestCode = -1;
            permissionAction = -1;
        }
    }

    /**
     * Show standard OK/Cancel confirmation dialog prompt.
     *
     * @param message        Prompt to show.
     * @param clickListener  Code to run on OK/Cancel click.
     * @param cancelListener Code to run on cancel otherwise.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the button constant it
        // receives.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void handleWriteSettingsPermission(final int requestCode, final int action)
    {
        // Stored so onActivityResult can resume the request when the user returns from the
        // settings screen.
        permissionRequestCode = requestCode;
        permissionAction = action;

        // Ask user to grant permission (takes user to the settings page).
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Start settings screen.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings page for this app.
                        intent.setData(Uri.parse("package:quavonix.country.radio.ws"));
                        // The answer comes back through onActivityResult with
                        // REQUEST_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Couldn't request permission.
                        permissionRequestCode = -1;
                        permissionAction = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionAction = -1;
            }
        };

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, clickListener, cancelListener);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set in onCreateContextMenu; -1 goes to the
        // superclass.
        int index = item.getItemId();
        if (index != -1)
        {
            int group = item.getGroupId();

            // Track info only sets pendingItem and shows the progress dialog; the fetch itself
            // starts in onPrepareDialog.
            if (group == 6)
            {
                // Track info.
                if (playlist != null)
                {
                    AudioItem itemAtIndex = playlist.getItem(index);

                    if (itemAtIndex != null)
                    {
                        itemAtIndex.source.isLive();

                        // onPrepareDialog starts the task while the progress is displayed.
                        this.pendingItem = itemAtIndex;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }

                return true;
            }

            if (group == 1)
            {
                if (canSetRingtone)
                {
                    // Without the write-settings permission, the user is first sent to the
                    // settings screen, and onActivityResult continues the request.
                    if (canWriteSettings())
                    {
                        startRingtoneAction(1, index);
                    }
                    else
                    {
                        handleWriteSettingsPermission(1, index);
                    }

                    return true;
                }
            }
            else if (group == 2)
            {
                if (canSetNotification)
                {
                    if (canWriteSettings())
                    {
                        startRingtoneAction(2, index);
                    }
                    else
                    {
                        handleWriteSettingsPermission(2, index);
                    }

                    return true;
                }
            }
            else if (group == 3)
            {
                // Alarm.
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                    {
                        startRingtoneAction(3, index);
                    }
                    else
                    {
                        handleWriteSettingsPermission(3, index);
                    }

                    return true;
                }
            }
            else if (group == 4)
            {
                // Share.
                if (canShare)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            String listeningTo = buildListeningText(item2);
                            // An empty share text falls back to the listening_to string with the
                            // app label chosen by appLabelId.
                            if (listeningTo.length() == 0) listeningTo = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelId));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(Radio53211.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Radio53211.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
            }
            else if (group == 11)
            {
                // Stream and download.
                if (playlist != null)
                {
                    AudioItem itemAtIndex = playlist.getItem(index);

                    if (itemAtIndex != null && itemAtIndex.isDownloadable() && !itemAtIndex.source.isLive())
                    {
                        // A fresh request code keeps this PendingIntent distinct from others built
                        // for the same service.
                        int autoPlayIntentId = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = itemAtIndex.title;

                        // Intent that plays the track once it is available.
                        Intent autoPlaybackIntent = new Intent("quavonix.country.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                        // The extras tell the service which track to play and which playlist
                        // manager to use.
                        autoPlaybackIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
                        autoPlaybackIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            autoPlaybackIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlaybackIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio53211_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            autoPlaybackIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", trackTitle);

                        Intent playlistLoadIntent = Radio53211_PlaylistManager.createLoadIntent(this, "Radio53211_playlist.json");
                        // A second fresh id wraps the load intent so the service can reload the
                        // saved playlist file before playing.
                        autoPlaybackIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), playlistLoadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayIntentId, autoPlaybackIntent, 0);

                        // Tell cache service to stream and download.
                        if (autoPlayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD intent starts the service with
                                // the same URI, autoplay flag and intent.
                                cacheService.download(itemAtIndex.url, false, true, autoPlayIntent);
                            }
                            else
                            {
                                // Start the service if not already started.
                                Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", itemAtIndex.url);
                                intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
                                intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(Radio53211.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if (group == 12)
            {
                // Download.
                if (playlist != null)
                {
                    AudioItem itemAtIndex = playlist.getItem(index);

                    if (itemAtIndex != null && itemAtIndex.isDownloadable() && !itemAtIndex.source.isLive())
                    {
                        // Live and non-downloadable items are skipped; a bound cache service
                        // queues the download, otherwise an intent starts the service.
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(itemAtIndex.url);
                            return true;
                        }

                        // Start the service if not already started.
                        Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", itemAtIndex.url);
                        intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            else if (group == 13)
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem itemAtIndex = playlist.getItem(index);

                    if (itemAtIndex != null)
                    {
                        // Cancelling needs the bound cache service; without it nothing is done.
                        cacheService.cancelDownload(itemAtIndex.url);
                        return true;
                    }
                }
            }
            else if (group == 14 || group == 15)
            {
                // Start playing immediately.
                playTrack(index);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            else if (group == 16)
            {
                // Pause.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
            }
            else if (group == 17)
            {
                // Stop.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
            }
            else if (group == 18)
            {
                if (audioService != null && playlist != null)
                {
                    // Rewind the track to the start.
                    boolean reset = false;

                    // Example: on the current track the service seeks to 0 and the saved progress
                    // is reset; on any other row only the saved progress is reset, which needs the
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUrl(index), 0);

                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUrl(index), 0);

                        reset = true;
                    }

                    if (reset)
                    {
                        // Rows are redrawn so the reset progress shows; without an adapter the
                        // method still returns true below.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            else if (group == 19)
            {
                // Delete.
                if (playlist != null)
                {
                    AudioItem itemAtIndex = playlist.getItem(index);

                    if (itemAtIndex != null)
                    {
                        if (cacheService != null)
                        {
                            // Deleting goes straight to the bound cache service; otherwise a
                            // DELETE intent starts it.
                            cacheService.deleteCache(itemAtIndex.url);
                            return true;
                        }

                        // Start the service if not already started.
                        Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", itemAtIndex.url);
                        startService(intent);
                        return true;
                    }
                }
            }
            else
            {
                // Only unknown groups reach the superclass.
                return super.onContextItemSelected(item);
            }

            // Any group handled above returns true, even when its conditions prevented any action.
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // Resumes the stored sound request only if the user granted the permission and a
            // request is still pending.
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionAction != -1)
                {
                    startRingtoneAction(permissionRequestCode, permissionAction);
                }
            }
            else
            {
                // User didn't grant write settings permission.
                permissionRequestCode = -1;
                permissionAction = -1;
            }
        }

        // The superclass sees every result, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Before Android M write access needs no user grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Builds the share text for one track. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A web link then appends a space and the URI. With no title,
     * the URI alone is used. A non-empty result is wrapped in the listening_to string; a null item
     * gives "".
     */
    private String buildListeningText(AudioItem item)
    {
        // Stays "" when the item is null or has neither title nor URL, which makes the method
        // return "".
        String trackTitle = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                trackTitle = item.title;

                // Build artist/album/year info, if any.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Null and empty fields both count as missing; example: title "Song", album "B",
                // no artist, year "" gives "Song (B)".
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Add open paren, artist, then album, then year, if not blank.
                    trackTitle += " (";

                    if (hasArtist)
                    {
                        trackTitle += artist;

                        if (hasAlbum)
                            trackTitle += ", " + album;

                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += album;

                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }

                    // Close paren.
                    trackTitle += ")";
                }

                // Append the link.
                if (item.showsUrl())
                {
                    // The link is separated by one space; since this branch requires a title, the
                    // text is never empty here.
                    if (trackTitle.length() > 0)
                        trackTitle += " ";

                    trackTitle += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0)
            {
                // No title.  Use the link instead.
                trackTitle = item.url;
            }
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id; onPrepareDialog runs before each show,
        // including after recreation.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Clearing the flag keeps a later recreation from showing
                                        // the dialog again.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                 {
                                     @Override
                                     public void onCancel(DialogInterface arg0)
                                     {
                                         showingTrackInfo = false;
                                     }
                                 }
                        ).create();
            }

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                // Indeterminate because the fetch reports no progress; cancelling it cancels the
                // fetch.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                 {
                     @Override
                     public void onCancel(DialogInterface arg0)
                     {
                         // Removing the dialog makes the next showDialog create it again.
                         if (infoTask != null)
                         {
                             infoTask.cancel(true);
                             infoTask = null;
                             pendingItem = null;
                             removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                         }
                     }
                 }
                );
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    private void showTrackInfo(final AudioItem itemDetails, final ListenerStats listenerTask)
    {
        // Task has finished.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // Posted through the handler so the dialog work runs on the thread that created the
            // activity's handler.
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                 // If we have stats, generate the Shoutcast description.
                                 String shoutcastText;
                                 // No stats, whether null or the shared empty value compared by
                                 // reference, means only the title is shown.
                                 if (listenerTask == null || listenerTask == ListenerStats.empty())
                                 {
                                     trackInfoTitle = itemDetails.title;
                                     shoutcastText = "";
                                 }
                                 else
                                 {
                                     // Multi-line text uses the system line separator.
                                     String newLine = System.getProperty("line.separator");

                                     // Example: item title "Station" with song "Hit" gives
                                     // "Station", two line separators, then "Hit".
                                     trackInfoTitle = listenerTask.getSongTitle().length() > 0 ? itemDetails.title + newLine + newLine + listenerTask.getSongTitle() : itemDetails.title;
                                     // An online flag of 0 reads as offline; any other value reads
                                     // as online.
                                     shoutcastText = getString(listenerTask.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                             + newLine + getString(R.string.metadata_current_listeners, listenerTask.currentListeners, listenerTask.uniqueListeners) +
                                             newLine + getString(R.string.metadata_peak_listeners, listenerTask.peakListeners) +
                                             newLine + getString(R.string.metadata_max_listeners, listenerTask.maxListeners) +
                                             newLine + getString(R.string.metadata_bitrate, listenerTask.bitrate);
                                 }

                                 trackInfoShoutcast = shoutcastText;

                                 // Artist, album and year are blanked for streams, so those
                                 // sections are hidden.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";

                                 trackInfoDescription = itemDetails.description;

                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 // The fields are filled first because onPrepareDialog reads them
                                 // when the dialog is shown.
                                 showDialog(DIALOG_TRACK_INFO);

                                 isNewHtml(itemDetails.url);
                             }
                         }
            );
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every show, so the dialog reflects the current fields, and a saved
        // pendingItem restarts its fetch after recreation.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled unless the dialog should show and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, separator line and text are shown or hidden together; the
            // same pattern repeats for album, year, stream stats and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);

                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);

                if (artistTextView != null)
                {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);

                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);

                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);

                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);

                if (albumTextView != null)
                {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);

                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);

                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);

                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);

                if (yearTextView != null)
                {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);

                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);

                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);

                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);

                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);

                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);

                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);

                if (descriptionTextView != null)
                {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Restore the scroll position.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll happens after the text has been laid out.
                        scrollView.post(new Runnable() {

                                            @Override
                                            public void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                        );
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);

                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            }

        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            final AudioItem itemDetails = this.pendingItem;
            if (itemDetails != null)
            {
                // Live streams fetch listener stats; other tracks read metadata.
                if (itemDetails.source.isLive())
                {
                    // A URL equal to lastBadHtml skips the fetch and shows the info without stats.
                    if (isNewHtml(itemDetails.url))
                    {
                        this.pendingItem = itemDetails;

                        // Get the stream server's listener stats.
                        Downloader.ResultListener listener = new Downloader.ResultListener()
                        {
                            @Override
                            public void onStatus(String html, int code)
                            {
                                // A failed stats page (-3, -1) is kept in lastBadHtml.
                                if (code == -3 || code == -1)
                                    lastBadHtml = html;
                            }

                            @Override
                            public void onResult(ListenerStats listenerTask)
                            {
                                showTrackInfo(itemDetails, listenerTask);
                            }
                        };

                        Downloader task = new Downloader(listener);
                        // Kept so a cancelled progress dialog or onDestroy can stop the download.
                        infoTask = task;
                        task.execute(itemDetails.url);
                        return;
                    }

                    // Shows the info without stats when the fetch was skipped.
                    showTrackInfo(itemDetails, ListenerStats.empty());
                }
                else
                {
                    this.pendingItem = itemDetails;

                    // Read the track's metadata.
                    InfoCallback listener = new InfoCallback()
                    {
                        // Metadata found by the task wins; with null details the item's own
                        // artist, album and year are used.
                        @Override
                        public void onTrackInfo(final TrackInfo details)
                        {
                            // Task has finished.
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                             {
                                                 @Override
                                                 public void run()
                                                 {
                                                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                                     trackInfoTitle = itemDetails.title;
                                                     trackInfoArtist = details != null ? details.artist : itemDetails.artist;
                                                     trackInfoAlbum = details != null ? details.album : itemDetails.album;
                                                     trackInfoYear = details != null ? details.year : itemDetails.year;
                                                     trackInfoShoutcast = "";
                                                     trackInfoDescription = itemDetails.description;

                                                     trackInfoScrollY = 0;
                                                     showingTrackInfo = true;
                                                     showDialog(DIALOG_TRACK_INFO);
                                                 }
                                             }
                                );
                            }
                        }
                    };

                    // Bundled assets are read from a file descriptor; anything else goes to the
                    // remote loader.
                    if (itemDetails.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try
                        {
                            String mp3 = itemDetails.url;

                            String assetFolder = playlist != null ? playlist.folder : null;

                            // Example: folder "tracks" and url "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String assetFile = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + mp3 : mp3;

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, and the catch below then shows the basic info.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingItem = null;

                            if (handler != null)
                            {
                                final AudioItem itemDetails2 = itemDetails;
                                handler.post(new Runnable()
                                             {
                                                 @Override
                                                 public void run()
                                                 {
                                                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                                     // Show the basic track info when the file can't be read.
                                                     trackInfoTitle = itemDetails2.title;
                                                     trackInfoArtist = "";
                                                     trackInfoAlbum = "";
                                                     trackInfoYear = "";
                                                     trackInfoShoutcast = "";
                                                     trackInfoDescription = itemDetails2.description;

                                                     trackInfoScrollY = 0;
                                                     showingTrackInfo = true;
                                                     showDialog(DIALOG_TRACK_INFO);
                                                 }
                                             }
                                );
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoLoader task = new RemoteInfoLoader(listener);
                        infoTask = task;
                        task.execute(itemDetails.url);
                    }
                }
            }
            else
            {
                // With nothing to fetch, the progress dialog is only removed.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                     }
                                 }
                    );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        // The share item is pinned to the toolbar with its icon when sharing is enabled and
        // removed otherwise.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Kept only when refresh is needed; a deferred spinner request starts now that the
            // item exists.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshAnimation();
        }
        else
        {
            // Remove the refresh item if we don't need to refresh.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload finishes the menu setup and gives the return
        // value.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(Radio53211.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items do not set handled, so the superclass also sees them.
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they fall through to the superclass.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can restore it when
                // the new list arrives.
                saveState();

                // Reload playlist from manager service.
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String listeningTo = "";

                // The service's now-playing text is preferred, except the no_track placeholder;
                // the current item's link is appended when it shows its URL.
                if (audioService != null && audioService.hasTrack())
                {
                    // Try to get details from playing song.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0)
                    {
                        if (!title.equals(getString(R.string.no_track)))
                            listeningTo = getString(R.string.listening_to, title);
                    }

                    // Include link.
                    AudioItem currentSongFile = audioService.getCurrentItem();
                    boolean hasLink = currentSongFile != null && currentSongFile.showsUrl();
                    if (hasLink)
                    {
                        String mp3Url = currentSongFile.url;
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += mp3Url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With no track in the service, the playlist's current index picks the item to
                    // describe.
                    AudioItem currentItem = playlist.getCurrentItem();

                    // Use playlist for current position if no song is playing.
                    listeningTo = buildListeningText(currentItem);
                }

                // Falls back to the default text selected by appLabelId.
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelId));

                // A plain-text ACTION_SEND lets the user pick the app to share with.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);

                handled = true;

                break;
        }

        if (!handled)
        {
            // Unhandled items go to the superclass.
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    private void setPlaylistMode(Playlist.ShuffleMode sm, String toastMessage)
    {
        // The mode is applied to both our playlist and the service's playlist, which can be
        // different objects.
        if (playlist != null) playlist.shuffleMode = sm;
        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
                servicePlaylist.shuffleMode = sm;
        }

        SharedPreferences savedSettings = getAppPreferences();
        if (savedSettings != null)
        {
            SharedPreferences.Editor editor = savedSettings.edit();
            if (editor != null)
            {
                // Stored by enum name in the app preferences file.
                editor.putString("PLAYLIST_MODE", sm.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode rm, String toastMessage)
    {
        // The service receives the repeat mode through its setter, while our playlist's field is
        // set directly.
        if (audioService != null) audioService.setRepeatMode(rm);
        if (playlist != null) playlist.repeatMode = rm;

        SharedPreferences savedSettings = getAppPreferences();
        if (savedSettings != null)
        {
            SharedPreferences.Editor editor = savedSettings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            // One Toast is reused, so rapid toggles replace its text instead of queueing new
            // toasts.
            if (toast == null) toast = Toast.makeText(Radio53211.this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    private void setAsRingtone(int menuIndex, int ringtoneType)
    {
        // External storage must be mounted before any sound can be set.
        boolean sdCardPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdCardPresent)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                // An invalid index leaves selectedItem null and shows the error toast.
                if (playlist.isValidIndex(menuIndex))
                    selectedItem = playlist.getItem(menuIndex);

                if (selectedItem != null)
                {
                    if (selectedItem.source.isLive())
                    {
                        // A live stream can't be set as a sound.
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(Radio53211.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without telephony can't set a ringtone.
                    boolean phoneDevice = hasTelephony();
                    // Notification and alarm sounds are still allowed without telephony.
                    if (!phoneDevice && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Radio53211.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Call our service to set the sound.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The folder goes along with the item so the service can locate its file;
                    // success or error comes back as a broadcast.
                    intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(Radio53211.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio53211.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(Radio53211.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as a phone device; only PHONE_TYPE_NONE counts as no
        // telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return true;

        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 match those used in startRingtoneAction; the stored action is the playlist
        // index.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionAction, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionAction, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionAction, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The stored pair is reset for every request code, including ones passed to the
        // superclass.
        permissionRequestCode = -1;
        permissionAction = -1;
    }


    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            // Only handle the broadcast event if currently playing our specific playlist.
            if (!isPlayingThisPlaylist())
            {
                // Broadcasts for other playlists are ignored, so the controls reflect only this
                // list.
                return;
            }

            if ("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(intentAction))
            {
                // Playback state changed.
                String stateString = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                // anything else.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Preparing counts as playing for the buttons and resets the seek bar and
                        // time to zero.
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                // Any state change resyncs cache records and redraws the rows.
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                // Playback position changed.
                if (seekBar != null)
                {
                    // The position updates the seek bar when it exists and always updates the time
                    // text.
                    int position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                // Now playing text changed.
                String trackTitle = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
                // Example: an empty title shows no_track; a non-empty title sent while the service
                // is stopped is blanked unless no_track is already shown.
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    // Clear the title when stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }

                setTrackTitle(trackTitle);
            }
            else if ("quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(intentAction))
            {
                // Track changed.
            }
            else if ("quavonix.country.radio.ws.broadcast.ERROR".equals(intentAction))
            {
                // Playback error.
                String message = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
                // Playback errors are shown in the title view.
                if (message != null) setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (!"quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
                "quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types have labels; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String label = getString(resId);
        return label;
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track and playback state.
     *
     * @param newList The playlist that was loaded or expanded.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        // Nothing happens without both the service and a new list; a service without a playlist
        // just receives the new one.
        if (audioService != null && newList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Position carrying runs only when the service's list differs from our current one
                // but is the same playlist as newList.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newList))
                        return;

                    int position = servicePlaylist.getCurrentIndex();

                    // If position is invalid or is a different track, look for the service's current track.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem fromItem = audioService.getCurrentItem();
                        if (fromItem != null)
                        {
                            position = newList.indexOf(fromItem);
                            if (position == -1)
                            {
                                position = newList.indexOfUri(fromItem.url);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }

                    // An invalid position leaves newList's current index unchanged.
                    if (newList.isValidIndex(position))
                        newList.setCurrentIndex(position);
                }

                // Reflect most recent playback state.
                newList.playbackState = audioService.getState();
            }

            // The service always receives newList once it has a playlist of the same identity or
            // none.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("quavonix.country.radio.ws.Radio53211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Are we playing what we have loaded in the UI?
                boolean shouldRestart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded list always starts with repeat OFF and the current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager returns the list through its static slot, not the broadcast.
                Playlist newList = Radio53211_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    // Set repeat and shuffle mode for new playlist.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is written back through savePlaylist.
                    savePlaylist();

                    if (shouldRestart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // If we're in PAUSED state, we might be resuming playback after a phone call.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("quavonix.country.radio.ws.Radio53211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // A missing or too old file starts an expansion.
                expandPlaylist();
            }
            else if ("quavonix.country.radio.ws.Radio53211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                boolean shouldRestart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio53211_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (shouldRestart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no new list came back.
                stopRefreshAnimation();
            }
            else if ("quavonix.country.radio.ws.Radio53211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
                // Saved
            }
            else if ("quavonix.country.radio.ws.Radio53211.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusString = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must be a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // The current playlist is still usable.
                            break;

                        case ERROR_EXPANDING:
                            // Stop the spinner.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void setTimeText(String timeText)
    {
        // The view is looked up lazily and may be missing, so the text may be dropped.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    private void setTrackTitle(String titleText)
    {
        // Recorded even when the view is missing, so it is still saved and compared.
        statusText = titleText;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) trackTitleView.setText(titleText);
    }

    private SharedPreferences getAppPreferences()
    {
        // A named file shared by name, separate from the activity's own getPreferences used by
        // saveState.
        return getSharedPreferences("quavonix.country.radio.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    // Blinks the current time while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // Each tick flips visibility, so the time blinks while the timer runs.
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );
    private boolean blinkVisible;

    /**
     * Created with the activity, so posted runnables run on its thread.
     */
    private final Handler handler = new Handler();

    /**
     * Get the current playlist shuffle mode.
     *
     * @return The current shuffle state.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode sm = null;

        if (sm == null)
        {
            // Example: with no playlist and a bound service the service's mode is returned; with
            // neither, SEQUENTIAL.
            sm = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return sm;
    }

    /**
     * @return True if the audio service is currently playing our playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Compares only playlists, so it is true while the service is paused or stopped on this
        // list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            // Display status text based on current status.
            if (audioService.hasTrack())
            {
                // The title is rewritten only when the view is not cached.
                if (this.trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // A position of -1 shows "0:00".
                int time = audioService.getPosition();
                String timeText = time != -1 ? TimeFormatter.format(time) : "0:00";
                setTimeText(timeText);

                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
                setTimeText("0:00");

            // The buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reposts itself every second while the service plays; once it stops, the loop ends.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A -1 position sets the seek bar to -1 and shows "0:00".
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setTimeText(timeText);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        String timeText = TimeFormatter.format(position);
                        setTimeText(timeText);
                    }
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Load the cached playlist JSON.
     *
     * @param maxCacheAge Maximum age in milliseconds of a cached playlist that may be used.
     */
    private void loadPlaylist(long maxCacheAge)
    {
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
        // expansion.
        Intent intentLoad = new Intent("quavonix.country.radio.ws.Radio53211.PlaylistManager.action.LOAD", null, this,
                Radio53211_PlaylistManager.class);
        intentLoad.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53211_playlist.json");
        // onCreate passes 24 hours in milliseconds, or 0 when track info is pending.
        intentLoad.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intentLoad);
    }

    private void expandPlaylist()
    {
        // The receiver for the playlist manager will pick up the expanded playlist.
        Intent expandIntent = new Intent("quavonix.country.radio.ws.Radio53211.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio53211_PlaylistManager.class);

        // Builds a seed list with the id and modes, passed through the manager's static slot.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio53211/radio_playlist_328279_271569_53211";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio53211_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager gets the resource ids instead of the arrays.
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53211_track_files);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53211_track_titles);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53211_track_descriptions);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53211_track_types);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53211_playlist.json");
        // The expanded list is saved to the same file loadPlaylist reads.
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Starts the spinner; PLAYLIST_EXPANDED or an expansion error stops it.
        updateRefreshAnimation();
    }

    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // Created once; later calls only swap the playlist into the existing adapter.
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53211);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the position saved by saveState, defaulting to 0.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }

        // Start requested playback if nothing of ours is playing.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean servicePlaylistEqual = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds before ||: a stopped service, or a paused one on another list, starts
                // the track.
                if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistEqual)
                {
                    playTrack(autoPlayTrack);
                }

                // Autoplay only happens once.
                autoPlayTrack = -1;
            }
            else
            {
                // Without autoplay or play-first requests nothing is started.
                if (!playFirstOnConnect)
                    return;

                boolean servicePlaylistEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistEqual)
                {
                    playTrack(0);
                }
            }

            // The play-first request is consumed once a service is available.
            playFirstOnConnect = false;
        }
    }

    /**
     * Start animation of options menu refresh item.
     */
    private void updateRefreshAnimation()
    {
        // With no refresh item, the request is deferred until the options menu creates it.
        boolean ready;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            ready = false;
        }
        else
        {
            ready = true;
        }

        startProgressWhenReady = ready;
    }

    /**
     * Stop animation of options menu refresh item.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Clears any deferred start so a later menu creation does not restart the spinner.
        startProgressWhenReady = false;
    }

}
