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

public class Radio53206 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set by onToolbarSwatchReady from a real swatch colour and used as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle. It is saved under "StatusText" and restored
     * in onCreate, and the Stopped and now-playing handlers compare it with R.string.no_track to
     * decide whether to blank the title.
     */
    private String currentTrackTitle;
    
    // Service objects
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a non-null field means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService and is set again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Runs on a worker thread over every playlist item, bringing AudioCacheService's per-url
     * entries in line with the files on disk, the network state and the audio service's current
     * track, and returns whether anything changed. The owner field must be set before execute, as
     * syncCache does, because doInBackground reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio53206 owner;
        
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean needUpdate = false;
            
            if (playlist != null && owner.audioCacheService != null) {
                // Read once per pass: isWifi() gates whether a downloaded file may count as saved,
                // and isOnline() gates resuming queued downloads.
                final boolean wifiOnly = NetworkState.isWifi();
                final boolean autoDownload = NetworkState.isOnline();
                AudioService audioService = owner.audioService;
                
                if (audioService != null) {
                    // isCurrentList tells whether the service is working on this screen's
                    // playlist; only then can a row be the playing track.
                    final boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is the empty item, and
                    // the playback-status block near the end of the loop is skipped anyway because
                    // isCurrentList is false.
                    AudioItem currentItem = (isCurrentList ? audioService.getCurrentItem() : AudioItem
                            .empty());
                    
                    final int size = playlist.size();
                    // The loop checks isCancelled on every step, so a newer pass started by
                    // syncCache or a cancel from onStop ends this one early.
                    for (int nn = 0; nn < size && !isCancelled(); nn++) {
                        AudioItem item = playlist.getItem(nn);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isCurrentTrack = item.matches(currentItem);
                            // Only urls the cache service already tracks are reconciled; untracked
                            // items skip straight to the playback-status block.
                            if (owner.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                
                                if (cacheItem.saved) {
                                    // A saved entry stays saved only when isWifi() is true and the
                                    // cache entry still has a non-empty file name whose file
                                    // exists; otherwise the saved flag is cleared. For example, a
                                    // saved track whose file was deleted is unsaved here and the
                                    // row is redrawn.
                                    final boolean canHaveSaved = wifiOnly
                                            && (owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                            owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!canHaveSaved) {
                                        owner.audioCacheService.setSaved(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unsaved entry is promoted to saved under
                                    // the same file and network test, or reset to NONE when the
                                    // test fails; both outcomes change the row, so needUpdate is
                                    // set either way.
                                    final boolean canHaveSaved = wifiOnly
                                            && (owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                            owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (canHaveSaved) {
                                        owner.audioCacheService.setSaved(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are passed back to queueDownload only when
                                // isOnline() is true and the item is downloadable and not a live
                                // source; this does not set needUpdate, since the row's status is
                                // not changed here.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        owner.audioCacheService.queueDownload(item.url);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the service's current track on this very
                                    // playlist, so rows left over from earlier playback stop
                                    // showing as active.
                                    if (!isCurrentList || !isCurrentTrack) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            
                            // The service's current track on this playlist takes its status from
                            // live playback: STREAMING or PLAYING while playing, PAUSED while
                            // paused. When the service is neither playing nor paused the status is
                            // left alone. This block also runs for urls the cache does not track.
                            if (isCurrentList && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service only the saved and downloaded reconciliation
                    // runs; queued downloads are not resumed and no playback status is written.
                    final int size = playlist.size();
                    for (int nn = 0; nn < size && !isCancelled(); nn++) {
                        AudioItem item = playlist.getItem(nn);
                        if (item != null) {
                            final String uri = item.url;
                            if (owner.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    final boolean canHaveSaved = wifiOnly
                                            && (owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                            owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!canHaveSaved) {
                                        owner.audioCacheService.setSaved(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean canHaveSaved = wifiOnly
                                            && (owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                            owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (canHaveSaved) {
                                        owner.audioCacheService.setSaved(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            
            // The boxed flag tells onPostExecute whether any entry changed, so the list is redrawn
            // only when needed.
            return new Boolean(needUpdate);
        }
        
        protected final void onCancelled() {
        }
        
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;
            
            // Runs on the UI thread after the background pass; the redraw is skipped when the pass
            // was cancelled or found nothing to change.
            if (!isCancelled() && update.booleanValue()) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The most recent cache pass; syncCache cancels the previous one before starting another, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask loadTask;
	
	/**
	 * Created in onCreate and assumed non-null by playTrack, the prev/next handlers and the
	 * receivers, which read its adapter without a null check.
	 */
	protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
	 * sees it and expands the item once the menu is built. Saved and restored across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It follows playlistExpandable on a fresh
	 * start and is restored from state otherwise.
	 */
	private boolean needsRefresh;
	private View trackInfoView;

    /**
     * The trackInfo fields hold what the TRACK_INFO dialog shows. They are filled by showTrackInfo
     * or the info callbacks, read in onPrepareDialog, and saved and restored with the instance
     * state so an open dialog survives recreation.
     */
    int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is parcelled under "GettingTrackInfo"; a non-null
	 * value on restore marks a fetch in progress, which makes onCreate request the cached playlist
	 * with a max age of 0.
	 */
	AudioItem pendingTrackItem;
    /**
     * Compared with a track url by isNewTrackInfo; while they are equal, a live item's info is
     * shown without downloading stats. Written from the status callback and kept in the saved
     * state as "LastBad7Html".
     */
    volatile String lastFetchedHtml;
    /**
     * Dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int TRACK_INFO = 2;
	private static final int GETTING_TRACK_INFO = 3;
    /**
     * The fetch in progress, a Downloader, AssetInfoTask or RemoteInfoLoader. It is cancelled when
     * the progress dialog is cancelled and in onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
	/**
	 * Result of Playlist.isExpandable on the track type and file arrays. It decides whether the
	 * playlist goes through the playlist manager, is saved in onStop and is reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate and consumed, together with autoPlayTrack, when the service connects or
	 * the playlist view is refreshed.
	 */
	private boolean autoPlayPending;

	private boolean retainingInstance;
	
	/**
	 * Context menu group ids. Each item's id carries the playlist index, so onContextItemSelected
	 * gets the track from getItemId and the action from getGroupId.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
	private static final int QUEUE_DOWNLOAD_MENU_GROUP = 12;
	private static final int STOP_DOWNLOAD_MENU_GROUP = 13;
	private static final int PLAY_OFFLINE_TRACK_GROUP = 14;
	private static final int CACHE_PLAY_TRACK_GROUP = 15;
	private static final int CACHE_PAUSE_TRACK_GROUP = 16;
	private static final int CACHE_STOP_TRACK_GROUP = 17;
	private static final int CACHE_RESTART_TRACK_GROUP = 18;
	private static final int DELETE_OFFLINE_TRACK_GROUP = 19;
	
	/**
	 * Codes 1 to 3 both name the sound kind kept in pendingRequestCode and serve as the runtime
	 * permission request codes, so onRequestPermissionsResult can map a result back to a
	 * RingtoneManager type. Code 50 is the activity result code for the system write-settings
	 * screen.
	 */
	private static final int SET_RINGTONE_PERMISSIONS_REQUEST = 1;
	private static final int SET_NOTIFICATION_PERMISSIONS_REQUEST = 2;
	private static final int SET_ALARM_PERMISSIONS_REQUEST = 3;
	private static final int MODIFY_SETTINGS_PERMISSIONS_REQUEST = 50;

	/**
	 * -1 means no request is pending. They are set by requestWriteSettings and requestRingtoneSet
	 * and reset on denial, cancel, a failed settings check, or after a permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestIndex = -1;
	
	/**
	 * String resource id of the app label, looked up once in onCreate; share text falls back to it
	 * when a track gives no description.
	 */
	int fallbackId = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	
	private InfoLoader pendingTask;
	/**
	 * One toast is reused by showToast, so quick taps on shuffle or repeat replace the message
	 * instead of queueing several.
	 */
	private Toast toast = null;
	
	private int themeColor = ((int) 3758096383L);
	private int themeColorDark = ((int) 3758096383L);
	/**
	 * audioBinding is set before bindService so onStart does not bind twice while a connection is
	 * still pending; both flags are cleared when onStop unbinds.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	
	/**
	 * Only share starts enabled. onCreateContextMenu and onContextItemSelected both check these
	 * flags, so a disabled kind is neither offered nor acted on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionShown = true;
	
	/**
	 * Flipped on every blink tick, so the time view alternates between visible and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created during construction on the UI thread; background callbacks post dialog and field
	 * updates through it.
	 */
	private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start so
     * recreation does not replay it; -1 means none. It is consumed once the service is connected
     * or the list is refreshed.
     */
    private int autoPlayTrack = -1;

	// Toggles the visibility of the current time while paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick sets visibility from the old blinkState and then flips it. The timer
				// is started on Paused and stopped, with the view forced visible, on Preparing,
				// Playing and Stopped.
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
	 * This builds "title (artist, album, year)" and skips missing parts, then appends the URI when
	 * there is one. For example, title "Song", artist "Band" and year "1999" give "Song (Band,
	 * 1999)". With no title only the URI is used. The result is wrapped in
	 * R.string.listening_to, or is empty when there is nothing to describe.
	 */
	private String describeItem(final AudioItem item) {
		String title = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// With only an album the result is "Song (Hits)"; with artist and album but no
				// year it is "Song (Band, Hits)".
				if (hasArtist || hasAlbum || hasYear) {
					title = itemTitle + " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				} else {
					title = itemTitle;
				}
				
				if (item.showsUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			} else {
				String uriTitle = item.url;
				if (uriTitle != null && uriTitle.length() > 0) {
					title = item.url;
				}
			}
		}
		
		return (title.length() > 0 ? getString(R.string.listening_to, title) : "");
	}
	
	@Override
	public void onItemClick(final int index) {
		// Negative indices are dropped here; the upper bound is left to playTrack and the adapter
		// lookup.
		if (index < 0) return;
		playTrack(index);
		
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

    @Override
	public void onCreateContextMenu(final ContextMenu menu, int index) {
		// No menu is built for a missing playlist or an index outside it; every item added below
		// uses the index as its item id.
		if (playlist == null || !playlist.isValidIndex(index)) return;
		
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item.
			menu.add(TRACK_INFO_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony hardware; isPhoneAvailable treats a missing
		// TelephonyManager as available.
		if (ringtoneMenuEnabled && isPhoneAvailable()) {
			menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(NOTIFICATION_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(ALARM_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio53206_activity_title);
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
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Returning from the write-settings screen: if writing is now allowed and a request is
		// pending, it resumes with the stored code and index, which then goes on to the storage
		// permission step; otherwise the pending request is dropped.
		if (requestCode == MODIFY_SETTINGS_PERMISSIONS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
					requestRingtoneSet(pendingRequestCode, pendingRequestIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		}
		
		// The superclass still sees every result, including the write-settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public void onClick(final View ignored) {
		if (ignored == null) return;
        int id = ignored.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this screen's playlist to the service and starts it with the play
				// action, the playlist's current index (0 with no playlist) and player type 3, the
				// same type set on the service everywhere else here.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
				intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
				
				startService(intent);
				
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
            // When the service holds this playlist the service moves to the previous track;
            // otherwise only the local playlist's current index moves and the list redraws,
            // without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the local playlist advances with reason MANUAL and only the list redraws.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaylistMode();
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
            // between the two.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF, so the first tap then gives ONE_TRACK.
			final Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int index = item.getItemId();
		// Items carrying -1 as id are not track actions and go to the superclass.
		if (index == -1) return super.onContextItemSelected(item);

        // Only the restart case sets this, to decide whether the list needs a redraw.
        boolean changeMade = false;
        switch (item.getGroupId()) {
			case TRACK_INFO_MENU_GROUP:
				if (playlist != null) {
					AudioItem pending = playlist.getItem(index);
					if (pending != null) {
						pending.source.isLive();
                        // The item is stored before the progress dialog opens because
                        // onPrepareDialog for GETTING_TRACK_INFO reads pendingTrackItem to start
                        // the fetch.
                        pendingTrackItem = pending;
						showDialog(GETTING_TRACK_INFO);
					}
				}
				break;
			case RINGTONE_MENU_GROUP:
				if (ringtoneMenuEnabled) {
					// When system settings can be written the ringtone flow continues to the
					// storage permission step; otherwise the user is first asked to allow writing
					// settings, and onActivityResult resumes from there.
					if (canWriteSettings()) {
						requestRingtoneSet(SET_RINGTONE_PERMISSIONS_REQUEST, index);
					} else {
						requestWriteSettings(SET_RINGTONE_PERMISSIONS_REQUEST, index);
					}
				}
				break;
			case NOTIFICATION_MENU_GROUP:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtoneSet(SET_NOTIFICATION_PERMISSIONS_REQUEST, index);
					} else {
						requestWriteSettings(SET_NOTIFICATION_PERMISSIONS_REQUEST, index);
					}
				}
				break;
			case ALARM_MENU_GROUP:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtoneSet(SET_ALARM_PERMISSIONS_REQUEST, index);
					} else {
						requestWriteSettings(SET_ALARM_PERMISSIONS_REQUEST, index);
					}
				}
				break;
			case SHARE_MENU_GROUP:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							// The share text comes from describeItem; when that is empty it
							// becomes listening_to with the app label, for example the app name
							// alone when the track has neither title nor url.
							String description = describeItem(track);
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
								AppLabelHelper.getLabel(this, fallbackId));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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
			case DOWNLOAD_AND_PLAY_MENU_GROUP:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.source.isLive()) {
						// Two NotificationIds.next() values give the play PendingIntent and the
						// nested playlist-load PendingIntent separate request codes, so the two
						// are not treated as the same PendingIntent.
						int requestCode = NotificationIds.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = track.title;
						// Intent that plays the track once it has been downloaded
						Intent playIntent = new Intent("quavonix.country.radio.ws.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
						playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
								Radio53206_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", trackTitle);
						}
						// The nested intent reloads this screen's saved playlist json, so the
						// service can rebuild the playlist when it plays the downloaded track.
						Intent playlistLoadIntent = Radio53206_PlaylistManager.createLoadIntent(this, "Radio53206_playlist.json");
						playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.next(), playlistLoadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound, the download starts directly with
							// autoplay; otherwise a DOWNLOAD intent carries the url, AUTOPLAY true
							// and the play PendingIntent to the service.
							if (audioCacheService != null) {
								audioCacheService.download(track.url, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", track.url);
								downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
								downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case DELETE_OFFLINE_TRACK_GROUP:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// Deleting uses the bound service when present and otherwise a DELETE
						// intent with the track url.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item2.url);
						} else {
							Intent deleteIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item2.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			case QUEUE_DOWNLOAD_MENU_GROUP:
				if (playlist != null) {
					AudioItem item3 = playlist.getItem(index);
					// Queueing skips live and non-downloadable items, then uses the bound service
					// or a DOWNLOAD intent with AUTOPLAY false.
					if (item3 != null && item3.isDownloadable() && !item3.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(item3.url);
						} else {
							Intent queueIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item3.url);
							queueIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
							startService(queueIntent);
						}
					}
				}
				break;
			case STOP_DOWNLOAD_MENU_GROUP:
				// Cancelling a download needs the bound cache service; unlike the other cache
				// actions there is no intent path.
				if (playlist != null && audioCacheService != null) {
					AudioItem item4 = playlist.getItem(index);
					if (item4 != null) {
						audioCacheService.cancelDownload(item4.url);
					}
				}
				break;
			case PLAY_OFFLINE_TRACK_GROUP:
			case CACHE_PLAY_TRACK_GROUP:
				playTrack(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CACHE_PAUSE_TRACK_GROUP:
				if (audioService != null && playlist != null) {
					// Pause, stop and restart act on the service only when it holds this playlist
					// and the chosen row is its current track; autoplay is turned off first.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CACHE_STOP_TRACK_GROUP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CACHE_RESTART_TRACK_GROUP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Restarting the playing track seeks to 0 and resets its cached progress;
						// for any other row only the cached progress is reset, and only when the
						// cache service is bound.
						audioService.seekTo(0);
						changeMade = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(index), 0);
						}
					} else {
						if (audioCacheService != null) {
							changeMade = true;
							audioCacheService.setProgress(playlist.getUrl(index), 0);
						}
					}
					
					if (changeMade) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
				
		// Every handled group reports the item as consumed, even when nothing could be done.
		return true;
	}
	
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
        
        // Needed before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53206_activity_title);
		
		// Inflate the media controller
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub becomes the controls layout; an inflated id of -1 lets the inflated view keep
		// the id from its own layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View subView = stub.inflate();
			if (subView == null) {
				stub.setVisibility(View.GONE);
			}
		}

        // Each button routes taps to onClick, which dispatches on the view id.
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

		// Make the list view
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		// Looked up once; a non-default value is kept.
		if (fallbackId == -1) {
			fallbackId = AppLabelHelper.getLabelId(this);
		}
		
		boolean gettingTrackInfo = false;
		// Restores the track info fields, the title and the refresh flags saved by
		// onSaveInstanceState; the title is pushed to the view at once when one was saved.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastFetchedHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackItem != null);
			
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			
			currentTrackTitle = bundle.getString("StatusText");
            if (currentTrackTitle != null) {
                setTrackTitle(currentTrackTitle);
            }
			
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needsRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        // Autoplay is read only when there is no saved state, so recreation does not start the
        // track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

		// Loading is skipped while the manager is already busy. Otherwise an expandable playlist
		// is requested from the cached json and arrives as a PLAYLIST_LOADED broadcast, or as
		// PLAYLIST_NOT_LOADED, which makes the receiver expand it from resources.
		if (!Radio53206_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist is not currently being loaded or expanded. Check if it needs to be expanded.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio53206_track_types, R.array.Radio53206_track_files);

			if (playlistExpandable) {
				// The playlist needs to be expanded. Load it from cache, if we can.
				needsRefresh = true;

				// Only load a fresh playlist if we are not showing track info.
				long expirationTimeMillis = 86400000L;	// 24 hours
				if (showingTrackInfo || gettingTrackInfo) {
					expirationTimeMillis = 0L;
				}
				loadPlaylist(expirationTimeMillis);

			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with repeat OFF and the shuffle mode from getPlaylistMode, which is SEQUENTIAL
				// here unless the service is already bound, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio53206/radio_playlist_328279_271569_53206";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio53206_track_files, R.array.Radio53206_track_titles, R.array.Radio53206_track_descriptions, R.array.Radio53206_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}

		} else {
			// The playlist is already being loaded or expanded. Don't try to load it again here.
			if (bundle == null) {
				// On recreation the restored flags are kept; only a fresh start recomputes them
				// while the manager is busy.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio53206_track_types, R.array.Radio53206_track_files);
				needsRefresh = playlistExpandable;
			}
			
			// While the manager is expanding, the refresh item shows activity, or the request is
			// deferred until the menu exists.
			if (Radio53206_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
        

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adContentLayout);
        
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
        switch (id) {
            case TRACK_INFO: {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
                // reopened after recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
            } break;

            case GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog;
                // with no task in progress, only the cancel itself happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            } break;
		
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
		return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar as an always-shown action with its own icon, or removed
        // entirely.
        if (shareActionShown) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; holding it lets
        // showRefreshAction expand it later, and a deferred request is applied now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
	@Override
	public void onDelayedAdLoad() {
		// A delayed ad load reloads the content ad into the same layout used in onCreate.
		super.onDelayedAdLoad();

		LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adContentLayout);
	}

	@Override
	protected void onDestroy() {
		// Ends any running fetch and drops references; the services themselves were already
		// unbound in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
        audioService = null;
		
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Cases that leave done false, such as the shuffle modes, also let the superclass see the
        // item.
        boolean done = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                done = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.goto_current_track:
                // This entry only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, then a fresh expansion is requested, which
                // also shows the refresh activity.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;

            case R.id.share: {
				String description = "";
				// Prefers the service's now-playing text unless it is the no_track placeholder,
				// then appends the current item's url when the item shows urls. For example, text
				// "Tune" and a shown url give listening_to("Tune") followed by a space and the
				// url.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.url;
					}
				} else {
					// Without a service track the playlist's current item is described; an empty
					// result falls back to the app label below.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						description = describeItem(playlist.getCurrentItem());
					}
				}
				
				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppLabelHelper.getLabel(this, fallbackId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				
				startActivity(shareIntent);
				done = true;
			}
			break;
				    
		}

		// Anything not handled above is decided by the superclass.
		if (!done) {
			if (super.onOptionsItemSelected(item)) {
				done = true;
			} else {
				done = false;
			}
		}
		return done;
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll index and playback state to the activity's preferences whenever the
		// screen loses focus.
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO:
				// Each of the five optional sections (artist, album, year, stream stats,
				// description) shows its heading, divider and text when its field is non-empty and
				// hides all three otherwise; the title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView lbl_title;
					lbl_title = ((TextView)trackInfoView.findViewById(R.id.title_text));
					if (lbl_title != null) {
						String title = "";
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						lbl_title.setText(title);
					}
					
					View header_artist;
					View divider_artist;
					TextView lbl_artist;
					header_artist = trackInfoView.findViewById(R.id.artist_heading);
					divider_artist = trackInfoView.findViewById(R.id.artist_line);
					lbl_artist = ((TextView)trackInfoView.findViewById(R.id.artist_text));
					
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header_artist != null) {
							header_artist.setVisibility(View.VISIBLE);
						}
						if (divider_artist != null) {
							divider_artist.setVisibility(View.VISIBLE);
						}
						if (lbl_artist != null) {
							lbl_artist.setText(trackInfoArtist);
							lbl_artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (header_artist != null) {
							header_artist.setVisibility(View.GONE);
						}
						if (divider_artist != null) {
							divider_artist.setVisibility(View.GONE);
						}
						if (lbl_artist != null) {
							lbl_artist.setVisibility(View.GONE);
						}
					}
					
					View header_album;
					View divider_album;
					TextView lbl_album;
					header_album = trackInfoView.findViewById(R.id.album_heading);
					divider_album = trackInfoView.findViewById(R.id.album_line);
					lbl_album = ((TextView)trackInfoView.findViewById(R.id.album_text));
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header_album != null) {
							header_album.setVisibility(View.VISIBLE);
						}
						if (divider_album != null) {
							divider_album.setVisibility(View.VISIBLE);
						}
						if (lbl_album != null) {
							lbl_album.setText(trackInfoAlbum);
							lbl_album.setVisibility(View.VISIBLE);
						}
					} else {
						if (header_album != null) {
							header_album.setVisibility(View.GONE);
						}
						if (divider_album != null) {
							divider_album.setVisibility(View.GONE);
						}
						if (lbl_album != null) {
							lbl_album.setVisibility(View.GONE);
						}
					}
					
					View header_year;
					View divider_year;
					TextView lbl_year;
					header_year = trackInfoView.findViewById(R.id.year_heading);
					divider_year = trackInfoView.findViewById(R.id.year_line);
					lbl_year = ((TextView)trackInfoView.findViewById(R.id.year_text));
					
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header_year != null) {
							header_year.setVisibility(View.VISIBLE);
						}
						if (divider_year != null) {
							divider_year.setVisibility(View.VISIBLE);
						}
						if (lbl_year != null) {
							lbl_year.setText(trackInfoYear);
							lbl_year.setVisibility(View.VISIBLE);
						}
					} else {
						if (header_year != null) {
							header_year.setVisibility(View.GONE);
						}
						if (divider_year != null) {
							divider_year.setVisibility(View.GONE);
						}
						if (lbl_year != null) {
							lbl_year.setVisibility(View.GONE);
						}
					}
					
					View header_shoutcast;
					View divider_shoutcast;
					TextView lbl_shoutcast;
					header_shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider_shoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
					lbl_shoutcast = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header_shoutcast != null) {
							header_shoutcast.setVisibility(View.VISIBLE);
						}
						if (divider_shoutcast != null) {
							divider_shoutcast.setVisibility(View.VISIBLE);
						}
						if (lbl_shoutcast != null) {
							lbl_shoutcast.setText(trackInfoShoutcast);
							lbl_shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (header_shoutcast != null) {
							header_shoutcast.setVisibility(View.GONE);
						}
						if (divider_shoutcast != null) {
							divider_shoutcast.setVisibility(View.GONE);
						}
						if (lbl_shoutcast != null) {
							lbl_shoutcast.setVisibility(View.GONE);
						}
					}
					
					View header_description;
					View divider_description;
					TextView lbl_description;
					header_description = trackInfoView.findViewById(R.id.description_heading);
					divider_description = trackInfoView.findViewById(R.id.description_line);
					lbl_description = ((TextView)trackInfoView.findViewById(R.id.description_text));
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header_description != null) {
							header_description.setVisibility(View.VISIBLE);
						}
						if (divider_description != null) {
							divider_description.setVisibility(View.VISIBLE);
						}
						if (lbl_description != null) {
							lbl_description.setText(trackInfoDescription);
							lbl_description.setVisibility(View.VISIBLE);
							
							final ScrollView scrollview;
							scrollview = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
							if (scrollview != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its text; trackInfoScrollY is 0 for fresh info and the saved
								// offset after recreation.
								scrollview.post(new Runnable() { 
									public void run() { 
										scrollview.scrollTo(0, trackInfoScrollY); 
									}
								});
							}
						}
					} else {
						if (header_description != null) {
							header_description.setVisibility(View.GONE);
						}
						if (divider_description != null) {
							divider_description.setVisibility(View.GONE);
						}
						if (lbl_description != null) {
							lbl_description.setVisibility(View.GONE);
						}
					}
				}
				break;
				
		case GETTING_TRACK_INFO:
			// The fetch starts when the progress dialog is prepared: live items download stream
			// stats, assets are read by AssetInfoTask and other items by RemoteInfoLoader; with no
			// item, placeholder info is shown.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.source.isLive()) {
					// hasTrackInfo is true when the url equals lastFetchedHtml or is null; then no
					// download runs and only the item's own title and description are shown.
					final boolean hasTrackInfo = !isNewTrackInfo(item.url);
					if (!hasTrackInfo) {
						pendingTrackItem = item;
						Downloader.ResultListener listener = new Downloader.ResultListener() {
							@Override
							public void onResult(final ListenerStats result) {
								// This listener is only built when hasTrackInfo is false, so the
								// stats always come from the downloaded page here.
								ListenerStats stats = (hasTrackInfo ? ListenerStats.empty() : result);
								showTrackInfo(item, stats);
							}

							@Override
							public void onStatus(final String html, final int code) {
								// A failed stats page (-3, -1) keeps its url, so it is not fetched again.
								if (code == -3 || code == -1) {
									lastFetchedHtml = html;
								}
								// Every status, success or not, clears the task and removes the
								// progress dialog.
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(GETTING_TRACK_INFO);
							}
						};
						
						Downloader downloader = new Downloader(listener);
						trackInfoTask = downloader;
						downloader.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					pendingTrackItem = item;
					// The callback copies the result into the dialog fields inside a posted
					// runnable, so the dialog work runs on the handler's thread.
					InfoCallback listener = new InfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							String description = item.description;
							
							uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO);

										if (info != null) {
											String itemTitle = item.title;

											trackInfoTitle = itemTitle;
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											String itemYear = info.year;
											// An empty year becomes null; a null info falls back
											// to showTrackInfo with empty stats, which shows only
											// the item title and description.
											if (itemYear != null && itemYear.length() == 0) {
												itemYear = null;
											}
											trackInfoYear = itemYear;
											trackInfoShoutcast = "";
											trackInfoDescription = description;

											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(TRACK_INFO);
										} else {
											showTrackInfo(item, ListenerStats.empty());
										}
									}
								});
							
							// Cleared right after posting, before the posted runnable has run.
							trackInfoTask = null;
							pendingTrackItem = null;
						}
					};
					
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						
						try {
							String assetName = item.url;
							
							// A non-empty folder is prefixed to the asset name. For example,
							// folder "music" and uri "a.mp3" give "music/a.mp3".
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetName = assetFolder + "/" + assetName;
							}
							
							// An IOException from opening the asset, for example when the file is
							// missing, goes to the catch block, which posts the fallback dialog.
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							task.execute(new AssetFileDescriptor[]{ afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										trackInfoTask = null;
										pendingTrackItem = null;
										
										removeDialog(GETTING_TRACK_INFO);
										showTrackInfo(item, ListenerStats.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoLoader task = new RemoteInfoLoader(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
				}
			} else {
				// With no pending item, a generic title and the no-description text are shown
				// instead.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO);

							trackInfoTitle = getString(R.string.track_info_title);
							trackInfoArtist = "";
							trackInfoShoutcast = "";
							trackInfoDescription = getString(R.string.track_has_no_description);
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
	}

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
        // The request code is the sound kind stored by requestRingtoneSet; a granted first result
        // sets that kind for the stored index.
        switch (requestCode) {
			case SET_RINGTONE_PERMISSIONS_REQUEST:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION_PERMISSIONS_REQUEST:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM_PERMISSIONS_REQUEST:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		
		// The pending request ends here whatever the result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are rechecked. EXPANDED status triggers a new expansion, and
		// SAVED reloads the saved json with a 24 hour max age; results come back through
		// PlaylistManagerReceiver.
		if (playlistExpandable) {
			// Make sure ad holder is resumed
			AdHelper.resume();
			
			// Check playlist status
			PlaylistStatus status = Radio53206_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				// The playlist was saved to disk
				long expirationTimeMillis = 86400000L;	// 24 hours
				loadPlaylist(expirationTimeMillis);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

	@Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview;
            scrollview = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", currentTrackTitle);
    }

	@Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 3; setup finishes in
		// audioConnection.onServiceConnected, and audioBinding stops a second bind while the first
		// is pending.
		if (!audioBound && !audioBinding) {
			// Bind to Service
			audioBinding = true;
			Intent bindIntent = new Intent("quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered through LocalBroadcastManager, so only broadcasts sent inside this process
		// reach these receivers.
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("quavonix.country.radio.ws.Radio53206.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("quavonix.country.radio.ws.Radio53206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("quavonix.country.radio.ws.Radio53206.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("quavonix.country.radio.ws.Radio53206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("quavonix.country.radio.ws.Radio53206.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Does nothing until the audio service is connected; the connection callback refreshes
		// again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Stopping ends blinking, saves an expandable playlist unless the manager is already
		// saving or expanding, cancels the cache pass, unbinds both services, unregisters the
		// receivers and stops progress updates.
		super.onStop();
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		
		if (playlistExpandable) {
			if (!Radio53206_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (loadTask != null) {
			// Make sure the task is cancelled
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		if (seekBar != null) {
			// The progress runnable may have been posted on either view, so both are cleared.
			seekBar.removeCallbacks(progressUpdater);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Dropping the cached views forces fresh lookups; a null trackTitleView also makes
		// refreshPlaybackUi set the title again on the next start.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

    @Override
	protected void onToolbarSwatchReady(final int foregroundColor, final int backgroundColor) {
        // A foregroundColor of -1 means no swatch colour, so the controls bar keeps its
        // background; the background colour is still passed on, where -1 means the theme colour.
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(backgroundColor);
    }

	@Override
    protected void onUserLeaveHint() {
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			
			if (!"quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED replace the local playlist with the
	 * manager's current one, reset repeat to OFF, keep the current shuffle mode, sync it with the
	 * service and redraw; NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			
			if ("quavonix.country.radio.ws.Radio53206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean matched = false;
				if (audioService != null) {
					// matched is computed before the playlist is replaced: it is true when the
					// service has no playlist or holds the one this screen showed before the load.
					matched = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist tempList = Radio53206_PlaylistManager.getCurrentPlaylist();

				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithService(playlist);

					refreshPlaylistView();
                    // A loaded list is saved again at once; the expanded branch does not, since
                    // the expand request already asked the manager to save afterwards.
                    savePlaylist();
					
					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// After refresh, check if we are paused to fix blinking
					if (audioService != null)
					{
						// Restarts blinking when the refreshed service is paused on this playlist.
						if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			
			} else if ("quavonix.country.radio.ws.Radio53206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			
			} else if ("quavonix.country.radio.ws.Radio53206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matched = false;
				if (audioService != null) {
					matched = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist tempList = Radio53206_PlaylistManager.getCurrentPlaylist();

				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					syncWithService(playlist);
					refreshPlaylistView();
				
					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Hidden even when the manager returned no playlist, so the refresh activity does
				// not stay on.
				hideRefreshAction();
			
			} else if ("quavonix.country.radio.ws.Radio53206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("quavonix.country.radio.ws.Radio53206.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The status extra must name a PlaylistStatus constant, since valueOf throws
					// otherwise; only ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for a missing
				// or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state) {
					case Preparing:
						// Preparing shows the now-playing text and the pause button and resets the
						// seek bar and time to zero.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlaybackButtons(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Paused:
						updatePlaybackButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlaybackButtons(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Stopped:
						// The seek bar is looked up again here because onStop nulls it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlaybackButtons(false);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it is already the no_track
						// placeholder.
						if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change starts a new cache pass and redraws the list.
				syncCache();
				
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			
			} else if ("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position is used both as seek bar progress and, formatted by
					// TimeFormatter, as the time text.
					int position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; non-empty text is blanked while the
				// service is stopped and the title is not the placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(action)
					&& "quavonix.country.radio.ws.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The service instance comes from the binder's reference; refreshing the UI and the
			// pause blink check need it set first.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;
			
			refreshPlaybackUi();
			// After refresh, check if we are paused so we can fix blinking
			if (audioService != null) {
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this screen's playlist; a
				// service on the same playlist keeps its own instance, which this screen and the
				// adapter adopt so both share its index and state; a different playlist is left
				// alone.
				if (activePlaylist == null || activePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(activePlaylist)) {
					playlist = activePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}


                // Pending autoplay is consumed here without checking the service state, unlike
                // refreshPlaylistView; an explicit index wins over the pending flag, which plays
                // the first track.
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
		public void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			audioBound = false;
		}
	};
	
	private void syncCache() {
		// Only one cache pass runs at a time; cancelling the old one stops it at its next loop
		// check and keeps its redraw from running.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new CacheSyncTask();
		loadTask.owner = this;
		loadTask.execute();
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// Once bound, the cache service switches to the shared cache file, preloads this
			// screen's cache data, and a first pass reconciles the list.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Radio53206_cache.dat");
			syncCache();
		}

        @Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	private Runnable progressUpdater = new Runnable() {
        @Override
		public void run() {
			// Reads the service position every second while playing; a position of -1 shows
			// "0:00". It stops rescheduling itself once playback is no longer playing, and
			// refreshPlaybackUi starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// The runnable is rescheduled on whichever view it updates, which is why
						// onStop removes callbacks from both.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}	
	};

	private void applyToolbarColors(final int backgroundColor) {
		// -1 takes the primary colour of the toolbar theme; any other value, such as a swatch
		// background colour, is used as given. The play, pause and stop icons and the title and
		// time text are tinted with the result.
		if (backgroundColor == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, resId));
			}
		} else {
			themeColor = (backgroundColor);
		}
		
		// The dark variant defaults to the main colour and is replaced by the theme's secondary
		// colour when the toolbar theme resolves.
		themeColorDark = themeColor;
		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			themeColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, resId), themeColor);
		}

		ImageView iv_play = (ImageView) findViewById(R.id.play);
		if (iv_play != null) {
			iv_play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView iv_pause = (ImageView) findViewById(R.id.pause);
		if (iv_pause != null) {
			iv_pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

        TextView tv_title = (TextView)findViewById(R.id.track_title);
        if (tv_title != null) {
            tv_title.setTextColor(themeColor);
        }

        TextView tv_time = (TextView)findViewById(R.id.time_current);
        if (tv_time != null) {
            tv_time.setTextColor(themeColor);
        }

        ImageView iv_stop = (ImageView) findViewById(R.id.stop);
        if (iv_stop != null) {
            PorterDuff.Mode themeMode = PorterDuff.Mode.SRC_IN;

            iv_stop.setColorFilter(themeColor, themeMode);
        }
	}
				
	private void setRingtone(final int index, final int type) {
		String state = Environment.getExternalStorageState();
		// External storage must be mounted, the index must be valid in the playlist, the item must
		// not be a live stream, and a ringtone needs a phone; each failure shows its own message
		// and nothing is started.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Set ringtone
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					// SetRingtoneService receives the item, the playlist's asset folder and the
					// RingtoneManager type.
					ringtoneIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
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

    private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		// Only the three RingtoneManager types used in this class are accepted; any other value
		// throws.
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

    private void setTrackTitle(final String title) {
        currentTrackTitle = title;
		// Looked up lazily, since onStop and playTrack null the field.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updatePlaybackButtons(final boolean isPlaying) {
		// Pause shows only while playing on this screen's playlist; play and pause are never
		// visible together.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void refreshPlaylistView() {
		if (playlistView == null) return;
		
		// The adapter is created once with this activity as its listener, which is how clicks and
		// context menus reach onItemClick and onCreateContextMenu; later refreshes only swap its
		// playlist.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53206));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackState, or to the top when none was saved.
            final int currentTrack = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentTrack);
            }
		}
		
		// This is the other place pending autoplay is used up. Playback only starts if the service
		// is stopped, or is paused on another playlist. Both flags are cleared either way, so
		// the request never repeats.
		if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
		}
	}

    private void playTrack(final int index) {
        if (playlist != null) {
            // The local current index changes even when the service is missing, so the list still
            // marks the chosen row.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        // The item comes from the adapter; with no adapter item or no service, nothing plays.
        AudioItem item = (adapter != null ? ((AudioItem)adapter.getItem(index)) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);

            startService(intent);

            // Nulling the title view makes refreshPlaybackUi fetch the new now-playing text.
            trackTitleView = null;
            // An unbound service is bound with the play intent, and onServiceConnected refreshes
            // the UI; a bound one is refreshed here.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
	
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		// The same click listener handles OK and Cancel and tells them apart by the which
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	private boolean canWriteSettings() {
		// Writing system settings needs a user grant only from API 23; earlier versions allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	private SharedPreferences getAppPreferences() {
        // Shared preference file for the shuffle and repeat modes, separate from the
        // activity-private preferences used for the list position.
        return getSharedPreferences("quavonix.country.radio.ws.AudioActivity",
				this.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			// The local playlist's mode wins, then the service's, then SEQUENTIAL when neither
			// exists.
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved as the scroll position, or 0 when none is fully
			// visible; with a playlist, its playback state name and current index are saved too.
			int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentTrack == RecyclerView.NO_POSITION) {
				currentTrack = 0;
			}

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentTrack);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
	                // commit writes synchronously, so the values are stored before the expansion
	                // that follows in the refresh path.
	                editor.commit();
				}
			}
		}
	}
	
	private void savePlaylist() {
        Intent saveIntent = new Intent("quavonix.country.radio.ws.Radio53206.PlaylistManager.action.SAVE", null, this, Radio53206_PlaylistManager.class);
        saveIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53206_playlist.json");
		// The static current playlist is set before the service starts, since the save request
		// carries only the file name.
		Radio53206_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void loadPlaylist(final long expirationTimeMillis) {
        /** Schedule a playlist load */
        Intent loadIntent =  new Intent("quavonix.country.radio.ws.Radio53206.PlaylistManager.action.LOAD", null, this, Radio53206_PlaylistManager.class);
        loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53206_playlist.json");
        // Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts.
        loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeMillis);
        startService(loadIntent);
    }
	
	private void expandPlaylist() {
		/** Schedule a playlist expansion */
        Intent expandIntent = new Intent("quavonix.country.radio.ws.Radio53206.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53206_PlaylistManager.class);
		
		// The manager gets a playlist built from an expander with only the id, source, modes and
		// owner class; the resource arrays travel in the intent, and the manager saves to the json
		// file after expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio53206/radio_playlist_328279_271569_53206";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio53206_PlaylistManager.setCurrentPlaylist(expander.build());
		
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53206_track_files);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53206_track_titles);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53206_track_descriptions);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53206_track_types);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53206_playlist.json");
		expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
		
		showRefreshAction();
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible
	private void syncWithService(final Playlist newPlaylist) {
		// With no service playlist, the new playlist is handed over as is. Otherwise, if the
		// service's list differs from the local one and is not the same playlist as the new one,
		// nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept when its item still matches the current track;
					// otherwise the track is searched in the new list by item, then by url. For
					// example, a track moved from row 2 to row 5 is found at 5, and a track that
					// is gone leaves the index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list matches the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    private boolean isNewTrackInfo(String url) {
        // A null url counts as already fetched, so no stats download starts for it.
        return url != null && (!url.equals(lastFetchedHtml));
    }
	
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Cleared first so a late cancel from the progress dialog finds no task.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO);

                        String description = "";
                        // With stream stats the title gains the song on a line after a blank line,
                        // and the stats text lists status, current and unique listeners, peak,
                        // maximum and bitrate; for example, title "Station" and song "Tune" give
                        // "Station", a blank line, then "Tune".
                        if (stats != null && stats != ListenerStats.empty()) {
                            String separator = System.getProperty("line.separator");

                            String itemTitle = "";
                            if (stats.getSongTitle().length() > 0) {
                                itemTitle = item.title + separator + separator + stats.getSongTitle();
                            } else {
                                itemTitle = item.title;
                            }

                            trackInfoTitle = itemTitle;

                            String online = (stats.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));

                            description = online + separator;
                            description += getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + separator;
                            description += getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + separator;
                            description += getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + separator;
                            description	+= getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = description;
                        // Artist, album and year are emptied so onPrepareDialog hides those
                        // sections, leaving the stats and the item's own description.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TRACK_INFO);
                        isNewTrackInfo(item.url);
                    }
                });
            }
	}

	private boolean isPlayingThisPlaylist() {
		// This compares playlists with isSamePlaylist, not playback state. It is true even while the
		// service is stopped, as long as it holds this playlist.
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			isPlaying = (playlist.isSamePlaylist(activePlaylist));
		}
		return isPlaying;
	}
	
	private void hideRefreshAction() {
		// Collapsing the action view ends the refresh activity; the deferred flag is cleared too,
		// so a later menu build does not expand it.
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	
	private void showRefreshAction() {
		// Before the menu exists the request is only remembered; onCreateOptionsMenu expands the
		// item when it is created.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}


	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
		// The mode is applied to the local playlist and the service's, then stored by name under
		// PLAYLIST_MODE; options menu calls pass a null message, so they show no toast.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
			}
		}
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		// The service changes its repeat mode through its own method, while the local playlist
		// field is set directly; the name is stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
				
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and reused for later messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void requestWriteSettings(final int ringtoneType, final int index) {
		// The request is remembered before the dialog so onActivityResult can resume it; OK opens
		// the write-settings screen for this package under request code 50, while Cancel or back
		// clears it.
		pendingRequestCode = ringtoneType;
		pendingRequestIndex = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dlg, final int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							{
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:quavonix.country.radio.ws"));
								startActivityForResult(permissionIntent, MODIFY_SETTINGS_PERMISSIONS_REQUEST);
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				});
	}
	
	private boolean isPhoneAvailable() {
		boolean phoneAvailable;
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A device counts as having a phone when the TelephonyManager is missing or reports a
		// phone type other than NONE.
		phoneAvailable = (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return phoneAvailable;
	}

	private void requestRingtoneSet(final int ringtoneType, final int index) {
		pendingRequestCode = ringtoneType;
		pendingRequestIndex = index;
		
		// Storage write permission is checked next; when it is missing, the rationale dialog or
		// the system request uses the sound kind as request code, and onRequestPermissionsResult
		// finishes the job.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dlg, final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio53206.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRequestIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialogInterface) {
							pendingRequestCode = -1;
							pendingRequestIndex = -1;
						}
					});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Permission has already been granted

			switch (ringtoneType) {
				case SET_RINGTONE_PERMISSIONS_REQUEST:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_PERMISSIONS_REQUEST:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_PERMISSIONS_REQUEST:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRequestIndex = -1;
		}
	}
	
	private static String analyticsEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	private void refreshPlaybackUi() {
		// Remember that the audioService may not yet be available.
		if (audioService != null) {
			// Make sure we are looking at the playlist the audioService is using.
			if (isPlayingThisPlaylist()) {
				// Runs only while the service holds this playlist; the title is set only when the
				// title view was dropped, and the time shows the service position or "0:00".
				if (audioService.hasTrack()) {
					// The audioService knows which track is current

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							// Removing first keeps the progress runnable from being posted twice
							// when this runs again while playing.
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					// The audioService doesn't have a current track.
					setCurrentTime("0:00");
				}

				updatePlaybackButtons(audioService.isPlaying());
			}
		}
	}

    private void setCurrentTime(final String time) {
		// Looked up lazily, since the time view may not have been found yet.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	

}
