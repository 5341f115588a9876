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

import quavonix.country.radio.ws.CacheItem.CacheState;

public class Radio53208 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean enabled = true;

	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	// theme color from attribute
	int appLabelId = -1;

	// background color from the toolbar swatch
	private int backgroundColor;                        // the music controls background

	// text and tint color used for the music controls
	private int textColor = -536870913;
	/**
	 * Fallback colors, kept whenever the toolbar theme supplies none.
	 */
	private int tintColor = -536870913;

	// used for local broadcasts to and from the services; initialized in onCreate()
	private LocalBroadcastManager localBroadcastManager;

	// PlaylistManager expander and loader status receiver; initialized in onStart()
	private PlaylistManagerReceiver playlistReceiver;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio53208_activity_title);
	}

	/**
	 * Construct the appropriate label for analytics.
	 * @return the analytics label
	 */
	private static String analyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    // status text shown in the track title view
    private String statusText;

    // track title text view for easy updates
    private TextView trackTitleView;

    // progress bar and current time
	private SeekBar progressBar;
    private TextView currentTimeView;

    private boolean blinkVisible = false;

	// true if we should immediately play the first item once it's available
	private boolean autoPlayPending;

    // true if selected audio item info shown or being loaded
    boolean showingTrackInfo;

    // track info details
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // the item whose track info is being loaded
    AudioItem pendingItem;
    volatile String lastBadHtml;

    // non-null while loading track info
    TrackInfoTask trackInfoTask;

    // view used for track info dialog
    private View trackInfoView;

    // current scroll position in track info description
    int trackInfoScrollY;

	// media playback objects
    private AudioService audioService;
    private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private Playlist playlist;
	// audio cache
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheListener cacheMonitor;

	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	// whether tracks can be shared from the context menu
	private boolean canShare = true;
	// whether we are showing the share action item
	private boolean showShareAction = true;

    // the playback buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // list that holds the radio stations
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

    // used to post work to the UI thread
    private final Handler handler = new Handler();

	/**
	 * -1 means no ringtone request is pending. Otherwise this holds the menu group 1, 2 or 3, and
	 * pendingRingtoneType holds the track index. Both are always set and cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlaylistCacheTask cacheTask;
	private PlayerType playerType = PlayerType.STREAM;
	private int displayRotation = -1;

	// track to start playing once the playlist is available
	private int autoPlayTrack = -1;

	// true while the activity is being recreated for a configuration change
	private boolean configChanging;

	// true if the playlist is expanded and loaded by the playlist manager
	boolean playlistExpandable;

    private boolean progressWhenReady;
    private boolean needsRefresh;
	private MenuItem refreshMenuItem;

	private Toast toast = null;

	/**
	 * Create the context menu for a track.
	 * @param menu the menu to create
	 * @param trackNumber the track number to create this menu for
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackNumber)
	{
        // Invalid indices get no menu at all.
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem item = playlist.getItem(trackNumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group ids 1, 2, 3, 4 and 6 are the cases handled in onContextItemSelected(). The
                // item id carries the track index, so the two methods must stay in step.
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are offered only on devices with phone hardware. Notification and alarm
            // sounds are offered on all devices.
            if (canSetRingtone && hasPhoneHardware()) {
                menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
            }
        }
	}

	/**
	 * A track in the list was selected.
	 * @param trackNumber the number of the track that was selected
	 */
	@Override
	public void onItemClick(int trackNumber)
	{
        // Negative numbers, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackNumber < 0) {
            return;
        }
        playTrack(trackNumber);
        analyticsEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Handle a newly selected action menu item.
	 * @param item the menu item to handle
	 * @return true if handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// save the list position to the prefs to jump to it later
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String share = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						share = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl()) {
						if (share.length() > 0) {
							share += " ";
						}
						// Example share text: the listening_to string with title "Song", then a
						// space, then the item url.
						share += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					share = describeNowPlaying(audioItem);
				}
				// if we still don't have anything, share the app label
				if (share.length() == 0) {
					String appLabel = AppLabelHelper.getLabel(this, appLabelId);
					share = getString(R.string.listening_to, appLabel);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(shareIntent);
				handled = true;
				break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // send a command to the service to stop
                if (audioService != null) {
                    // The stop command is sent as a start command, so it reaches the service
                    // through its command path whether or not this activity is bound.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio53208.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
		}
		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * An item in the context menu was selected.
	 * @param item the menu item selected by the user
	 * @return true if handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set in onCreateContextMenu(). -1 means no track and falls
		// through to super.
		int selectedItemIndex = item.getItemId();
		if (selectedItemIndex != -1) {
			int groupId = item.getGroupId();
			switch(groupId) {
				case 1: // ringtone for phone
					if (canSetRingtone) {
						// From API 23, changing ringtones needs a WRITE_SETTINGS grant from a
						// system settings screen. The flow then resumes in onActivityResult() with
						// the pending values.
						if (canWriteSettings()) {
							handleRingtonePermission(1, selectedItemIndex);
						} else {
							requestWriteSettingsPermission(1, selectedItemIndex);
						}
					}
					break;
				case 2: // notification sound
					if (canSetNotification) {
						if (canWriteSettings()) {
							handleRingtonePermission(2, selectedItemIndex);
						} else {
							requestWriteSettingsPermission(2, selectedItemIndex);
						}
					}
					break;
				case 3: // alarm sound
					if (canSetAlarm) {
						if (canWriteSettings()) {
							handleRingtonePermission(3, selectedItemIndex);
						} else {
							requestWriteSettingsPermission(3, selectedItemIndex);
						}
					}
					break;
				case 4: // share a station
					if (canShare) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(selectedItemIndex);
							if (audioItem != null) {
								String share = describeNowPlaying(audioItem);
								if (share.length() == 0) {
									String appLabel = AppLabelHelper.getLabel(this, appLabelId);
									share = getString(R.string.listening_to, appLabel);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, share);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6: // track info for this selection
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedItemIndex);
						if (audioItem != null) {
							audioItem.source.isLive();
							// pendingItem must be set before showDialog(3). onPrepareDialog()
							// reads it to start loading the info.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11: // download the track and play it when ready
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedItemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// A fresh request code keeps this PendingIntent distinct from earlier
							// ones. PendingIntents whose intents differ only in extras, with the
							// same request code and flags 0, resolve to the same token and keep
							// the first extras, so a second download would otherwise start the
							// wrong track.
							int requestCode = NotificationIds.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("quavonix.country.radio.ws.audio.action.PLAY",
								null, this, AudioService.class);
							playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", selectedItemIndex);
							playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
								Radio53208_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", title);
							}
							Intent loadIntent = Radio53208_PlaylistManager.createLoadIntent(this,
								"Radio53208_playlist.json");
							playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// When the cache service is not bound, the same download is
								// requested through a start command carrying the url, the autoplay
								// flag and the PendingIntent.
								if (cacheService != null) {
									cacheService.download(audioItem.url, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
									downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							// Reached only if getService() returned null. The menu event is still
							// reported as handled.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case 12: // download the track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedItemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.queueDownload(audioItem.url);
								return true;
							}
							Intent downloadIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					break;
				case 13: // cancel the download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(selectedItemIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					playTrack(selectedItemIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16: // pause the current track
					// Pause and stop act only if the service plays this very playlist and the
					// chosen row is its current track.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(selectedItemIndex)) {
						// These two service fields are set before every command this activity
						// sends, so the service treats the command as coming from this player.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
					break;
				case 17: // stop the current track
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(selectedItemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
					break;
				case 18: // reset the playback position of the track
					if (audioService != null && playlist != null) {
						boolean reset = false;
						// For the current track the live position is also reset through seekTo(0).
						// For any other track only the cached position is cleared, which needs the
						// cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(selectedItemIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(selectedItemIndex), 0);
							}
							reset = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(selectedItemIndex), 0);
							reset = true;
						}
						if (reset) {
							// The adapter is refreshed so the row no longer shows the old
							// position. Without an adapter the case still ends as handled at the
							// shared return.
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19: // delete the cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedItemIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(audioItem.url);
								return true;
							}
							Intent deleteIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
							return true;
						}
					}
					break;
				// Unknown groups go to super. Known groups that did nothing still fall through to
				// return true.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

    /**
     * Initialize the activity.
     */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// get the manager for local broadcasts
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio53208_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            // A NO_ID inflated id (-1) lets the inflated root keep the id it has in its own
            // layout, which onToolbarSwatchReady() later looks up.
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached. The lookup runs only once per view.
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

		// hook up the recycler view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Changes to the playlist do not resize the RecyclerView itself, which lets it skip
        // relayout.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

		// -1 marks the theme color as not yet resolved.
		if (appLabelId == -1) {
			appLabelId = AppLabelHelper.getLabelId(this);
		}

		// Must run after playlistView and layoutManager are set up. The non-expandable branch
		// calls refreshPlaylistView(), which uses both.
		initPrevSavedInstanceState(savedInstanceState);

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 takes the text color from the toolbar theme until the toolbar swatch supplies one.
		applyToolbarColor(-1);
	}

    /**
     * Restore various instance variables from saved instance state and start loading the playlist.
     * @param savedInstanceState the saved instance state bundle
     */
	void initPrevSavedInstanceState(Bundle savedInstanceState)
    {
		boolean needToGetTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState(), including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a track info load was interrupted, so the load is started
			// again.
			if ((pendingItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
				needToGetTrackInfo = true;
			}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		// check the intent in case we're coming in from the playback notification
		Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested by the starting intent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
        // While the playlist manager is already loading or expanding, no second request is sent.
        // Its broadcast delivers the playlist to PlaylistManagerReceiver instead.
        if (!Radio53208_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio53208_track_types,
				R.array.Radio53208_track_files);
            if (playlistExpandable) {
				needsRefresh = true;
				// maxAge is in milliseconds: 86400000 = 24 × 60 × 60 × 1000, so a file up to one
				// day old is accepted. 0 is passed while the track info dialog is showing or being
				// loaded.
				loadPlaylist(showingTrackInfo || needToGetTrackInfo ? 0 : 86400000L);
            } else {
				// build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This id must match the one used in expandPlaylist(), since both build the
				// playlist that the rest of the class compares by identity.
				expander.id = "Radio53208/radio_playlist_328279_271569_53208";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Radio53208_track_files,
					R.array.Radio53208_track_titles,
					R.array.Radio53208_track_descriptions,
					R.array.Radio53208_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getDefaultPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}

        } else {
			// On recreation the restored PlaylistIsExpandable and NeedRefreshAction values are
			// kept. They are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio53208_track_types,
					R.array.Radio53208_track_files);
				needsRefresh = playlistExpandable;
			}
		    // Starts the refresh indicator, or defers it until the options menu exists.
		    if (Radio53208_PlaylistManager.isExpanding(this)) {
                // set refreshing look
                updateRefreshButton();
            }
        }
    }

	/**
	 * Create the track info dialog and its progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Dialog ids: 2 is the track info dialog and 3 is the cancelable progress dialog shown
		// while the info loads.
		switch(id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag stops onPrepareDialog() and the saved state from
							// treating the info as still showing.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				// make Getting info progress cancelable
				ProgressDialog getting = new ProgressDialog(this);
				getting.setMessage(getString(R.string.getting_track_info));
				getting.setIndeterminate(true);
				getting.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Only a running load is cancelled. removeDialog() drops the dialog, so
						// the next showDialog(3) recreates it and prepares it again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = getting;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

    // track info loaded and dialog must be updated
    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
		// The load state is cleared at once. The dialog work is posted to the handler, which was
		// created on the UI thread together with the activity.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// get rid of progress dialog
					removeDialog(3);

					// listener stats only apply to radio streams
					if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: title "Station" and server title "Hits" give "Station", an
                        // empty line, then "Hits".
                        trackInfoTitle = (stats.getSongTitle().length() > 0 ?
                                item.title + newline + newline + stats.getSongTitle() :
                                item.title);
                        // A nonzero online flag reads as online. The lines that follow are
                        // formatted from the listener counts and the bitrate.
                        trackInfoShoutcast = getString(stats.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                            newline +
                            // current listeners, unique listeners
                            getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                + newline +
                            // peak listeners
                            getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + newline +
                            // max listeners
                            getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + newline +
                            // average bit rate
                            getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
				}
			});
		}
    }

	/**
	 * Ask the playlist manager to expand the playlist from the resources.
	 */
	private void expandPlaylist()
	{
		// The manager receives only resource ids and a file name. The shell playlist stored below
		// carries the id, source and modes, and the result arrives as a PLAYLIST_EXPANDED
		// broadcast.
		Intent expandIntent = new Intent("quavonix.country.radio.ws.Radio53208.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio53208_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio53208/radio_playlist_328279_271569_53208";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		// The static current playlist must be set before the service starts, because the manager
		// works on that instance.
		Radio53208_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53208_track_files);
		expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53208_track_titles);
		expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53208_track_descriptions);
		expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53208_track_types);
		expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53208_playlist.json");
		expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// the service will send a broadcast intent
		startService(expandIntent);
		updateRefreshButton();
	}

	/**
	 * Show the current playlist in the list view and start any pending playback.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null) {
			return;
		}
		// The adapter is created once. Later playlists are swapped into it, so the rows and the
		// scroll position survive a reload.
		if (playlistView.getAdapter() == null) {
			// create a new adapter
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio53208));
		} else {
			// reuse the existing adapter
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore the saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The position is saved by savePlaybackState(). Without a saved value the list starts
			// at the top.
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}

        // Autoplay never interrupts playback: it starts only if the service is stopped, or is
        // paused on another playlist. Without a bound service the pending flags stay set, and
        // onServiceConnected() acts on them.
        if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed even when it was not started, so it cannot fire
				// again on a later refresh.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
            } else {
                // Nothing is pending, and autoPlayPending is already false here.
                return;
            }
			autoPlayPending = false;
        }
	}

	/**
	 * Set the passed-in track number as current and start playing it.
	 * @param trackNumber the track number to play
	 */
	private void playTrack(int trackNumber)
	{
		// The current index is set even without a service, so the row shows the selection and the
		// play button later starts this track.
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackNumber);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// start and/or bind to the service
			Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio53208.this, audioService.getClass());
			startIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", trackNumber);
			startService(startIntent);
			// Clearing the cached view makes syncPlaybackUi() rewrite the now-playing text,
			// because it only sets the title while this field is null.
			trackTitleView = null;
			// After startService() the service exists. Binding is needed only for the first play
			// before onServiceConnected(), and serviceBinding stops onStart() from binding a
			// second time.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Test if this device has phone hardware.
	 * @return true if the device has a phone or its type is unknown
	 */
	private boolean hasPhoneHardware()
	{
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as phone hardware being present.
		return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
	 * Start the service that sets the selected track as a ringtone, notification or alarm sound.
	 * @param audioItem the index of the track to use
	 * @param ringtoneType the type of ringtone
	 */
	void setRingtoneOfType(int audioItem, int ringtoneType)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED. Storage in any other state blocks
		// every ringtone type.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// make sure we can retrieve the selected item
				AudioItem item = null;
				if (playlist.isValidIndex(audioItem)) {
					item = playlist.getItem(audioItem);
				}
				if (item != null) {
					// A live stream cannot be a ringtone, notification or alarm sound.
					if (item.source.isLive()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasPhoneHardware() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// can't do it if this device has no phone hardware
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

    /**
	 * Remember the status text and show it in the track title view.
     * @param text the text to display
	 */
	void setTrackTitle(String text)
	{
        statusText = text;
		// The title view is looked up once. If the layout has none, only statusText is updated.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Set the text showing the current time within the track.
	 * @param timeText string showing the time to display
     */
    private void setTimeText(String timeText)
	{
        if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

	void savePlaylistToFile()
	{
		// save the current playlist to the playlist file
		Intent saveIntent = new Intent("quavonix.country.radio.ws.Radio53208.PlaylistManager.action.SAVE", null, this,
			Radio53208_PlaylistManager.class);
		saveIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53208_playlist.json");
		// The manager saves its static current playlist, so ours must be stored there before the
		// service starts.
		Radio53208_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * User has selected to shuffle or order tracks.
	 * @param state the new shuffle mode
	 * @param message user message for the toast, or null if no toast
	 */
	void setShuffleMode(Playlist.ShuffleMode state, String message)
	{
		if (playlist != null) {
			// Both copies are updated because the service may hold its own instance of the
			// playlist.
			playlist.shuffleMode = state;
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = state;
		}
		// save the shuffle mode globally so we can use it if the playlist is refreshed
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// Stored as the enum name under PLAYLIST_MODE in the player prefs. That file is
				// separate from the activity prefs used for the list position.
				ed.putString("PLAYLIST_MODE", state.name());
				// commit() writes synchronously, so the value is on disk before this method
				// returns.
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * User has selected to repeat the current track, all tracks or none.
	 * @param state the new repeat mode to use
	 * @param message user message for the toast, or null if no toast
	 */
	void setRepeatMode(Playlist.RepeatMode state, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(state);
		}
		if (playlist != null) {
			playlist.repeatMode = state;
		}

		// save the repeat mode globally so we can use it if the playlist is refreshed
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", state.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Display a user message.
	 * @param message the message to display
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a quick series of mode changes replaces the message instead
			// of queueing several.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * Get the shared audio player preferences.
	 * @return a SharedPreferences instance
     */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("quavonix.country.radio.ws.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * On restart, reload or expand the playlist depending on its stored status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// EXPANDED means the list was built but not saved yet, so it is expanded again. SAVED
		// reloads the file if it is under 24 hours old.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus playlistStatus = Radio53208_PlaylistManager.getStoredStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Save the state of the activity to the Bundle.
	 * @param savedInstanceState a Bundle containing the current state of the activity
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a load runs. Its presence on restore restarts the
        // load.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // The scroll position is captured only while the dialog shows. Otherwise the last
            // stored value is saved.
            if (trackInfoView != null) {
                View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScroll != null) {
                    trackInfoScrollY = trackInfoScroll.getScrollY();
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Save the playlist, unbind the audio service and unregister the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (progressBar != null) {
			progressBar.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		// No save starts while the manager is already saving or expanding.
		if (playlistExpandable && !Radio53208_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are reset, so the next onStart() binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// The receivers are registered in onStart(). Nulling them lets onStart() register fresh
		// ones.
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views cached while started are looked up again after restart.
		trackTitleView = null;
		progressBar = null;

        // remove any refresh indicator
		stopRefreshProgress();
	}

    /**
     * Save the list position and playback state to activity preferences.
     */
    private void savePlaybackState()
	{
        int firstVisibleIndex = 0;
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
	 * Start the progress indicator on the refresh item, or remember to do it once the item exists.
	 */
	private void updateRefreshButton()
	{
		// Without a menu item yet, progressWhenReady tells onCreateOptionsMenu() to start the
		// indicator later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Stop the progress indicator on the refresh item.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Test if the audio service is playing our playlist.
	 * @return true if the service and this activity share the same playlist
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Update the track title, time and buttons from the audio service.
	 */
	private void syncPlaybackUi()
	{
        // The UI mirrors the service only while it plays this activity's playlist.
        if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentTime = audioService.getPosition();
				// A position of -1 shows as "0:00".
				setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					// update the play progress every second
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
        }
	}

	/**
	 * Show either the play or the pause button.
	 * @param startPlaying true if playing now, false if not
	 */
	private void updatePlayPauseButtons(boolean startPlaying)
	{
		// The pause button is shown only while the service plays this playlist. Otherwise play is
		// shown.
		if (startPlaying && isPlayingPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Handle the music control buttons.
     */
    @Override
	public void onClick(View view)
	{
        if (view != null) {
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio53208.this, audioService.getClass());
                // Without a playlist, track 0 is requested.
                startIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // send a command to the service to stop
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio53208.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
        	// If the service plays this playlist it moves the track. Otherwise only the local
        	// current index moves and the rows are repainted.
        	if (isPlayingPlaylist()) {
				// send a command to the service to go to the previous track
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, Radio53208.this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio53208.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
        } else if (id == R.id.next) {
        	if (isPlayingPlaylist()) {
				// send a command to the service to go to the next track
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			}
		}
        }
    }

	/**
	 * Cancel the track info task, if any, and drop the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingItem = null;
        // The service reference is dropped before super.onDestroy(), so no later callback can use
        // it.
        audioService = null;

		super.onDestroy();
	}

    /**
     * Update the progress and current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
		{
            if (audioService != null) {
                int progress;
                // progressBar is null until a Stopped broadcast looks it up. Without it only the
                // time text is updated.
                if (progressBar != null) {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        progressBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    // Rescheduling stops as soon as the service is not playing, which ends the
                    // loop.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection to the AudioService.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

			// The UI is synced first, so the title and buttons reflect the service before the
			// playlist is exchanged.
			syncPlaybackUi();

			// blink the time while paused
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist with the same identity replaces ours, so the
				// activity, the adapter and the service share one instance and see each other's
				// index changes. A non-empty playlist of another identity is left alone.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// adopt the service's copy of the same playlist
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// the service has no playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Autoplay requests that arrived before the service was connected are carried out
				// here, an explicit track taking priority over track 0.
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
        public void onServiceDisconnected(ComponentName name)
		{
            serviceBound = false;
        }
    };

    /**
     * Connection to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrent("audio_cache.dat");
			cacheService.preload("Radio53208_cache.dat");
			syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheMonitor = null;
        }
    };

    /**
     * Blinks the current time view while paused.
     */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				// Each tick flips the visibility, so the time shows on every other tick.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Apply the toolbar text color and derived tint to the music controls.
	 * @param foregroundColor the text color, or -1 to take it from the toolbar theme
	 */
	private void applyToolbarColor(int foregroundColor) {
		// With -1 the text color comes from the toolbar theme. If that attribute resolves to no
		// resource, the previous textColor is kept.
		if (foregroundColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeResId));
				textColor = foregroundColor;
			}
		} else {
			textColor = foregroundColor;
		}
		// The tint starts as the text color and is replaced by the theme's tint when a toolbar
		// theme exists.
		tintColor = textColor;
		int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarThemeResId), textColor);
		}
		// apply the text color to the control buttons
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		TextView current_timeView = (TextView) findViewById(R.id.time_current);
		if (current_timeView != null) {
			current_timeView.setTextColor(textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the music controls background and text colors from the toolbar swatch.
	 * @param backgroundColor the swatch background color
	 * @param foregroundColor the toolbar text color
     */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means the swatch gave no background color, and the controls keep their current
		// background.
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.backgroundColor);
			}
		}
		applyToolbarColor(foregroundColor);
	}

	/**
	 * Bind to the audio service and register the broadcast receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// if we've already requested that the service be bound, don't do it while binding
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent activeServiceIntent = new Intent("quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class);
			activeServiceIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(activeServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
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
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// This does nothing until the service is connected. onServiceConnected() syncs again.
		syncPlaybackUi();
	}

	/**
	 * Get the shuffle mode to use for new playlists.
	 * @return the shuffle mode
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
		}
		if (shuffleMode == null) {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Hand a newly loaded or expanded playlist to the audio service, keeping its current track.
	 * @param newPlaylist the new playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a freshly loaded or expanded playlist to the service without losing its place. If
		// the service already plays a different playlist identity, nothing is handed over. If the
		// service has no playlist, the new one is handed over unchanged. Otherwise the new list
		// takes the service's current track and playback state.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.isEqualTo((Object) playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// restore the current track index in the new playlist
					int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 ||
							!AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrackIndex = newPlaylist.indexOf(audioItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(audioItem.url);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// -1, or an index past the end of the new list, leaves the new playlist's own
					// current index untouched.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The state is copied even when the current index is unchanged, so the list rows
				// show the service's playing or paused state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Test if a cached file exists.
	 * @param fileName the name of the cached file
	 * @return true if the cache service has the file on disk
	 */
	private boolean cacheFileExists(String fileName)
	{
		// Null or empty file names count as missing without touching the disk.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// handles state changed and other broadcasts from the AudioService; initialized in onStart()
	private AudioServiceReceiver audioReceiver;

	/**
	 * Receives the broadcasts of the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// ignore broadcasts about other playlists
			if (!isPlayingPlaylist()) {
				return;
			}

            if ("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name. valueOf() throws
                // NullPointerException for null and IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // stop blinking and show the current time
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						// The no_track placeholder is kept. Any other title is cleared when
						// playback stops.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
                        break;
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// start blinking to indicate the pause
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
                }
				syncCache();
				// Every state change repaints the rows, so the current row shows the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
				// Null or empty text shows the no_track placeholder instead of a blank title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// clear the text if the service has stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
                setTrackTitle(nowPlayingText);
			} else if (!"quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(action)
					&& "quavonix.country.radio.ws.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
				if (extra != null) {
					setTrackTitle(extra);
				}
			}
		}
	}

	// ringtone setting receiver; initialized in onStart()
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receives the broadcasts of the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist status broadcasts of the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean streamService = false;
			if ("quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// give the service the new playlist if it has none or the same one
				if (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					streamService = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				Playlist currentPlaylist = Radio53208_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// The manager's playlist replaces ours. Repeat is reset to OFF and shuffle to
					// the default mode, whatever the loaded file held.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced before the list refresh, so refreshPlaylistView() sees
					// the service's current index and state in the new list.
					syncServicePlaylist(playlist);

					// we've loaded a new list so refresh the list view
					refreshPlaylistView();

					// save the playlist to the local file
					savePlaylistToFile();

					if (streamService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					// blink the time while paused
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
            } else if ("quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no playlist was found so expand it
				expandPlaylist();
			} else if ("quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					streamService = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist currentPlaylist = Radio53208_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (streamService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// the playlist has finished expanding
				stopRefreshProgress();
			} else if (!"quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "quavonix.country.radio.ws.Radio53208.PlaylistManager.broadcast.ERROR".equals(action)) {
				String failedStatusName = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
				if (failedStatusName != null) {
					// The status extra must be a PlaylistStatus name. valueOf() throws
					// IllegalArgumentException for an unknown one.
					PlaylistStatus failedStatus = PlaylistStatus.valueOf(failedStatusName);
					switch (failedStatus) {
						case    ERROR_SAVING:
						case    ERROR_LOADING:
							break;
						case    ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Describe an item for sharing:  its title with album, artist and year, or its url.
	 * @param item the item to describe
	 * @return the "listening to" text for the item, or an empty string if it has no title or url
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Example: title "Song", album "Best", year "1999" and no artist give "Song (Best,
				// 1999)", followed by a space and the url when it is shareable.
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					boolean betweenItemPunctuation = false;
					if (haveAlbum) {
						title += album;
						betweenItemPunctuation = true;
					}
					if (haveArtist) {
						title += (betweenItemPunctuation ? ", " + artist : artist);
						betweenItemPunctuation = true;
					}
					if (haveYear) {
						title += (betweenItemPunctuation ? ", " + year : year);
					}
					title += ")";
				}
				if (item.showsUrl()) {
					title += (title.length() > 0 ? " " : "") + item.url;
				}
				description = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					description = item.url;
				}
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Fill in the track info dialog, or start loading the track info for the progress dialog.
	 * @param id one of the track info dialog IDs
	 * @param dialog the dialog to prepare
	 */
	 @Override
	 protected void onPrepareDialog(int id, Dialog dialog)
	 {
		 super.onPrepareDialog(id, dialog);
		 switch(id) {
			 case 2:
				 // Every optional section is hidden when its text is null or empty: the heading,
				 // the divider line and the text.
				 if (showingTrackInfo && trackInfoView != null) {
					 String title;
					 TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					 if (trackInfoTitleView != null) {
						 if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							 title = trackInfoTitle;
						 } else {
							 title = getString(R.string.track_has_no_title);
						 }
						 trackInfoTitleView.setText(title);
					 }
					 View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					 View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
					 TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					 if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						 if (trackInfoArtistHeadingView != null) {
							 trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
						 }
						 if (trackInfoArtistLineView != null) {
							 trackInfoArtistLineView.setVisibility(View.VISIBLE);
						 }
						 if (trackInfoArtistView != null) {
							 trackInfoArtistView.setText(trackInfoArtist);
							 trackInfoArtistView.setVisibility(View.VISIBLE);
						 }
					 } else {
						 if (trackInfoArtistHeadingView != null) {
							 trackInfoArtistHeadingView.setVisibility(View.GONE);
						 }
						 if (trackInfoArtistLineView != null) {
							 trackInfoArtistLineView.setVisibility(View.GONE);
						 }
						 if (trackInfoArtistView != null) {
							 trackInfoArtistView.setVisibility(View.GONE);
						 }
					 }
					 View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					 View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
					 TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					 if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						 if (trackInfoAlbumHeadingView != null) {
							 trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
						 }
						 if (trackInfoAlbumLineView != null) {
							 trackInfoAlbumLineView.setVisibility(View.VISIBLE);
						 }
						 if (trackInfoAlbumView != null) {
							 trackInfoAlbumView.setText(trackInfoAlbum);
							 trackInfoAlbumView.setVisibility(View.VISIBLE);
						 }
					 } else {
						 if (trackInfoAlbumHeadingView != null) {
							 trackInfoAlbumHeadingView.setVisibility(View.GONE);
						 }
						 if (trackInfoAlbumLineView != null) {
							 trackInfoAlbumLineView.setVisibility(View.GONE);
						 }
						 if (trackInfoAlbumView != null) {
							 trackInfoAlbumView.setVisibility(View.GONE);
						 }
					 }
					 View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					 View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
					 TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					 if (trackInfoYear != null && trackInfoYear.length() > 0) {
						 if (trackInfoYearHeadingView != null) {
							 trackInfoYearHeadingView.setVisibility(View.VISIBLE);
						 }
						 if (trackInfoYearLineView != null) {
							 trackInfoYearLineView.setVisibility(View.VISIBLE);
						 }
						 if (trackInfoYearView != null) {
							 trackInfoYearView.setText(trackInfoYear);
							 trackInfoYearView.setVisibility(View.VISIBLE);
						 }
					 } else {
						 if (trackInfoYearHeadingView != null) {
							 trackInfoYearHeadingView.setVisibility(View.GONE);
						 }
						 if (trackInfoYearLineView != null) {
							 trackInfoYearLineView.setVisibility(View.GONE);
						 }
						 if (trackInfoYearView != null) {
							 trackInfoYearView.setVisibility(View.GONE);
						 }
					 }
					 View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					 View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					 TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					 if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						 if (trackInfoShoutcastHeadingView != null) {
							 trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
						 }
						 if (trackInfoShoutcastLineView != null) {
							 trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
						 }
						 if (trackInfoShoutcastView != null) {
							 trackInfoShoutcastView.setText(trackInfoShoutcast);
							 trackInfoShoutcastView.setVisibility(View.VISIBLE);
						 }
					 } else {
						 if (trackInfoShoutcastHeadingView != null) {
							 trackInfoShoutcastHeadingView.setVisibility(View.GONE);
						 }
						 if (trackInfoShoutcastLineView != null) {
							 trackInfoShoutcastLineView.setVisibility(View.GONE);
						 }
						 if (trackInfoShoutcastView != null) {
							 trackInfoShoutcastView.setVisibility(View.GONE);
						 }
					 }
					 View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					 View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
					 final TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					 if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						 if (trackInfoDescriptionHeadingView != null) {
							 trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
						 }
						 if (trackInfoDescriptionLineView != null) {
							 trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
						 }
						 if (trackInfoDescriptionView != null) {
							 trackInfoDescriptionView.setText(trackInfoDescription);
							 trackInfoDescriptionView.setVisibility(View.VISIBLE);
							 final ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							 if (trackInfoScrollView != null) {
								 // The scroll is posted, so it runs after the new text has been
								 // laid out. Before layout a ScrollView has no content height and
								 // clamps the position to 0.
								 trackInfoScrollView.post(new Runnable() {
									 @Override
									 public void run()
									 {
										 trackInfoScrollView.scrollTo(0, trackInfoScrollY);
									 }
								 });
							 }
						 }
					 } else {
						 if (trackInfoDescriptionHeadingView != null) {
							 trackInfoDescriptionHeadingView.setVisibility(View.GONE);
						 }
						 if (trackInfoDescriptionLineView != null) {
							 trackInfoDescriptionLineView.setVisibility(View.GONE);
						 }
						 if (trackInfoDescriptionView != null) {
							 trackInfoDescriptionView.setVisibility(View.GONE);
						 }
					 }
				 }
				 break;
			 case 3:
				 final AudioItem item = pendingItem;
				 if (item != null) {
					 // Live streams fetch listener stats only when the url differs from
					 // lastBadHtml. Otherwise the info shows with empty stats.
					 if (item.source.isLive()) {
						 if (isNewBadHtml(item.url)) {
							 pendingItem = item;
							 Downloader.ResultListener htmlLoadListener = new Downloader.ResultListener() {
								 @Override
								 public void onStatus(String html, int code)
								 {
									 // a failed stats page (-3, -1) is remembered, so it is not tried again
									 if (code == -3 || code == -1) {
										 lastBadHtml = html;
									 }
								 }

								 @Override
								 public void onResult(ListenerStats stats)
								 {
									 showTrackInfo(item, stats);
								 }
							 };
							 Downloader trackInfoRunnable = new Downloader(htmlLoadListener);
							 trackInfoTask = trackInfoRunnable;
							 trackInfoRunnable.execute(new String[]{item.url});
						 } else {
							 // we already tried it
							 showTrackInfo(item, ListenerStats.empty());
						 }
					 } else {
						 pendingItem = item;
						 InfoCallback prepareListener = new InfoCallback() {
							 @Override
							 public void onTrackInfo(TrackInfo info)
							 {
								 // Without metadata, artist, album and year are left blank.
								 removeDialog(3);
								 trackInfoTask = null;
								 pendingItem = null;
								 trackInfoTitle = item.title;
								 trackInfoArtist = info != null ? info.artist : "";
								 trackInfoAlbum = info != null ? info.album : "";
								 trackInfoYear = info != null ? info.year : "";
								 trackInfoShoutcast = "";
								 trackInfoDescription = item.description;
								 trackInfoScrollY = 0;
								 showingTrackInfo = true;
								 showDialog(2);
							 }
						 };
						 if (item.isAsset()) {
							 AssetInfoTask trackInfoRunnable = new AssetInfoTask(prepareListener);
							 trackInfoTask = trackInfoRunnable;
							 try {
								 String assetPath = item.url;
								 String folder = playlist != null ? playlist.folder : null;
								 // Example: folder "music" and asset "a.mp3" open "music/a.mp3". A
								 // null or empty folder opens the asset path as is.
								 String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
								 // openFd() throws IOException for a missing asset, and also for
								 // an asset stored compressed in the package.
								 trackInfoRunnable.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							 } catch (IOException e) {
								 e.printStackTrace();
								 // On failure the load state is cleared, and the progress dialog
								 // is removed on the UI thread.
								 trackInfoTask = null;
								 pendingItem = null;
								 if (handler != null) {
									 handler.post(new Runnable() {
										 @Override
										 public void run()
										 {
											 removeDialog(3);
											 Toast.makeText(Radio53208.this, R.string.unable_to_open_audio_file, Toast.LENGTH_LONG).show();
										 }
									 });
								 }
							 }
						 } else {
							 RemoteInfoLoader trackInfoRunnable = new RemoteInfoLoader(prepareListener);
							 trackInfoTask = trackInfoRunnable;
							 trackInfoRunnable.execute(new String[]{item.url});
						 }
					 }
				 } else {
					 if (handler != null) {
						 handler.post(new Runnable() {
							 @Override
							 public void run()
							 {
								 removeDialog(3);
								 Toast.makeText(Radio53208.this, R.string.unable_to_download_track_info, Toast.LENGTH_LONG).show();
							 }
						 });
					 }
				 }
				 break;
		 }
	 }

    /**
     * Return true if the given html doesn't match the last bad html.
     *
     * @param html the html that you would like the stats for
     * @return true if the html is NOT the same as the last bad html
     */
    boolean isNewBadHtml(String html)
    {
        // A null url always counts as not new.
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

	/**
	 * Ask the playlist manager to load the playlist file.
	 * @param maxAge the maximum age of the playlist file in milliseconds
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("quavonix.country.radio.ws.Radio53208.PlaylistManager.action.LOAD", null, this,
				Radio53208_PlaylistManager.class);
		loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53208_playlist.json");
		loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Return a human-readable string representing this ringtone type.
	 * @param ringtoneType the ringtoneType to describe
	 * @return a human-readable string representing this ringtone type
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId = R.string.notification_sound;
		// Notification is the default resource. Any type other than the three RingtoneManager
		// types throws.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Test if we can write the system settings for ringtones.
	 * @return true if writing the settings is allowed
	 */
	private boolean canWriteSettings()
	{
		// Before API 23 writing settings is granted at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Get the storage permission before setting the ringtone, or set it now if already granted.
	 * @param requestCode the context menu group: 1 ringtone, 2 notification, 3 alarm
	 * @param audioItem the index of the item we want to use
	 */
	private void handleRingtonePermission(int requestCode, int audioItem)
	{
		// Both values are stored before the permission flow, because the callbacks that finish it
		// receive only the request code.
		pendingRequestCode = requestCode;
		pendingRingtoneType = audioItem;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain the request first, then ask again
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio53208.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								default:
								// Any button other than OK clears the pending request, the same as
								// cancelling.
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
				return;
			}
			// the result arrives in onRequestPermissionsResult()
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
			return;
		}
		// permission has already been granted
		switch (requestCode) {
			case 1:
				setRingtoneOfType(audioItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOfType(audioItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOfType(audioItem, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Ask the user to allow this app to write the system settings.
	 * @param ringtoneType the context menu group: 1 ringtone, 2 notification, 3 alarm
	 * @param selectedItem the index of the item we want to use
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int selectedItem)
	{
		pendingRequestCode = ringtoneType;
		pendingRingtoneType = selectedItem;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens this app's own write-settings page.
							manageWriteSettingsIntent.setData(Uri.parse("package:quavonix.country.radio.ws"));
							// continues in onActivityResult()
							startActivityForResult(manageWriteSettingsIntent, 50);
							break;
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Show a permission request explanation.
	 * @param message the message to show while asking
	 * @param okListener a listener for the OK and cancel buttons
	 * @param cancelListener a listener to receive notice that the dialog was canceled
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
								DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The result of a write settings permission request.
	 * @param requestCode the request code passed into startActivityForResult()
	 * @param resultCode the result code
  	 * @param resultIntent the result data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// This re-enters handleRingtonePermission(), which may still need to ask for the
				// storage permission.
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					handleRingtonePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	/**
	 * Set the pending ringtone once the storage permission is granted.
	 * @param requestCode the context menu group used as request code
	 * @param permissions the requested permissions
	 * @param grantResults the results for the corresponding permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1: {
				// grantResults is empty when the request was interrupted, which counts as a
				// denial.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// always reset the pending request info
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		// The refresh item exists only for expandable playlists. A deferred indicator start is
		// applied here once the item is found.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The inflated menu is passed on together with this activity's changes.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void syncCache()
	{
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new PlaylistCacheTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Synchronizes the cache states of the playlist items with the cache service.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, String, Boolean>
	{
		/**
		 * Must be assigned before execute(). doInBackground() reads the playlist and services
		 * through it.
		 */
		Radio53208 activity;

		/**
		 * Update the cache state of every playlist item.
		 *
		 * @param args nothing passed in
		 * @return true if any cache state changed
		 */
		@Override
		protected Boolean doInBackground(Object... args)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changes = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				boolean onWifi = NetworkState.isWifi();
				boolean networkAvailable = NetworkState.isOnline();

				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentAudioItem = playingThisPlaylist ?
							audioService.getCurrentItem() :
							AudioItem.empty();

					int playlistSize = currentPlaylist.size();
					changes = false;
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String audioItemAudioUrl = audioItem.url;
							boolean itemIsCurrent = audioItem.matches(currentAudioItem);

							if (activity.cacheService.isTracked(audioItemAudioUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemAudioUrl);
								// A saved item stays saved only on Wi-Fi with its file present. A
								// downloaded item becomes saved on Wi-Fi when the file exists, and
								// is reset to NONE otherwise.
								if (cacheItem.saved) {
									if (!(onWifi && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setSaved(audioItemAudioUrl, false);
										changes = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (onWifi && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setSaved(audioItemAudioUrl, true);
									} else {
										activity.cacheService.setStatus(audioItemAudioUrl, CacheState.NONE);
									}
									changes = true;
								}
								CacheState status = cacheItem.state;
								// Queued downloads are queued again once a network is available,
								// but never for live streams.
								if (networkAvailable && status == CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.cacheService.queueDownload(audioItem.url);
									}
								} else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
										&& (!playingThisPlaylist || !itemIsCurrent)) {
									// no longer the current track
									activity.cacheService.setStatus(audioItemAudioUrl, CacheState.STOPPED);
									changes = true;
								}
							}
							// The current item takes its status from the service. An item that is
							// neither playing nor paused is left as it is.
							if (playingThisPlaylist && itemIsCurrent) {
								CacheState status;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheState.STREAMING;
									} else {
										status = CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									status = CacheState.PAUSED;
								}
								activity.cacheService.setStatus(audioItemAudioUrl, status);
								changes = true;
							}
						}
					}
				} else {
					int playlistSize = currentPlaylist.size();
					changes = false;
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String audioItemAudioUrl = audioItem.url;
							if (activity.cacheService.isTracked(audioItemAudioUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemAudioUrl);
								if (cacheItem.saved) {
									if (onWifi && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setSaved(audioItemAudioUrl, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (onWifi && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setSaved(audioItemAudioUrl, true);
									} else {
										activity.cacheService.setStatus(audioItemAudioUrl, CacheState.NONE);
									}
								}
								changes = true;
							}
						}
					}
				}
			}
			return changes;
		}

		/**
		 * Refresh the list if any cache state changed.
		 *
		 * @param result true if there were changes
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task, as in onStop(), does not touch the list.
			if (!isCancelled()) {
				boolean changes = result.booleanValue();

				if (changes && activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Handle broadcasts of changes in the Audio Cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}
}
