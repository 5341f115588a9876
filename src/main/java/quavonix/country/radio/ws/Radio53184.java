/*
 * Runs a radio screen that lists one playlist in a RecyclerView, plays it through a bound
 * AudioService, and keeps offline copies through a bound AudioCacheService. onCreate builds the
 * playlist at once from resource arrays, or asks Radio53184_PlaylistManager to load or expand it;
 * the result comes back as a local broadcast that PlaylistManagerReceiver adopts and merges into
 * the audio service. onStart binds both services and registers three receivers, and onStop undoes
 * each of these, so the two must stay paired. The playlist, audioService and audioCacheService
 * fields are shared by the UI code, the receivers and CacheSyncTask, which reads them off the main
 * thread. Track-info lookups start in onPrepareDialog, and ringtone actions pass through
 * permission prompts that resume through permissionRequestCode and pendingTrackPosition.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for AudioListAdapter, which is why refreshPlaylistAdapter passes `this`
 * three times.
 */
public class Radio53184 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the service's
	 * live playback state, returning Boolean true when any record changed. It is an inner class
	 * but reaches the activity through `radio`, which syncCache sets before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by syncCache before execute; doInBackground dereferences it with no null check.
		 */
		Radio53184 radio;

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task leaves the list alone; syncCache cancels the previous task each
			// time it starts a new one.
			if ( isCancelled() ) {
				return;
			}
			// doInBackground always returns a Boolean, so the cast cannot fail.
			boolean update = ((Boolean) result).booleanValue();
			if ( update && radio.recyclerView != null ) {
				RecyclerView.Adapter a = radio.recyclerView.getAdapter();
				if ( a != null ) {
					a.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Takes the playlist reference once, so the loop below walks the same list even if a
			// receiver swaps `radio.playlist` during the pass.
			Playlist playlist = radio.playlist;
			boolean update = false;
			// With no playlist or no bound cache service there is nothing to reconcile, and the
			// result is false.
			if ( playlist == null || radio.audioCacheService == null ) {
				if ( playlist != null ) {
					AudioCacheService s = radio.audioCacheService;
				}
				return new Boolean(update);
			}
			// When not on Wi-Fi, `exists` stays false in the checks below, so saved records are
			// marked unsaved and DOWNLOADED records are reset to NONE.
			boolean useCache = NetworkState.isWifi();
			// Only when online are QUEUED records handed back to the download queue.
			boolean resume = NetworkState.isOnline();
			AudioService audioService = radio.audioService;
			// With a bound audio service the pass also fixes play states. The else branch runs the
			// file checks alone.
			if ( audioService != null ) {
				// `playing` is true only when the service holds this same playlist. Otherwise
				// currentItem is AudioItem.empty(), so no row matches it below.
				boolean playing = playlist.isSamePlaylist( audioService.getPlaylist() );
				AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
				int n = playlist.size();
				// n is read once and the loop stops early once the task is cancelled.
				for ( int i=0; i<n && !isCancelled(); i++ ) {
					AudioItem item = playlist.getItem( i );
					if ( item == null ) {
						continue;
					}
					String uri = item.url;
					boolean itemIsCurrent = item.matches( currentItem );
					// Only tracked uris have a cache record. An untracked item skips to the
					// current-item status update further down.
					if ( radio.audioCacheService.isTracked( uri ) ) {
						CacheItem cacheItem = radio.audioCacheService.getCacheItem( uri );
						// A saved record whose file cannot be found is marked unsaved, and the
						// list is redrawn.
						if ( cacheItem.saved ) {
							boolean exists = false;
							if ( useCache && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
								File f = new File( radio.audioCacheService.getFilePath( cacheItem.fileName ) );
								exists = f.exists();
							}
							if ( !exists ) {
								radio.audioCacheService.setSaved( uri, false );
								update = true;
							}
						}
						else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
							boolean exists = false;
							if ( useCache && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
								File f = new File( radio.audioCacheService.getFilePath( cacheItem.fileName ) );
								exists = f.exists();
							}
							if ( exists ) {
								radio.audioCacheService.setSaved( uri, true );
							}
							else {
								radio.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
							}
							update = true;
						}
						CacheItem.CacheState currentState = cacheItem.state;
						// A QUEUED record is queued again only when online and only for a
						// downloadable item that is not a live source.
						if ( resume && currentState == CacheItem.CacheState.QUEUED ) {
							if ( item.isDownloadable() && !item.source.isLive() ) {
								radio.audioCacheService.queueDownload( item.url );
							}
						}
						else if ( currentState == CacheItem.CacheState.PLAYING ||
								  currentState == CacheItem.CacheState.STREAMING ) {
							if ( !(playing && itemIsCurrent) ) {
								radio.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
								update = true;
							}
						}
					}
					// The current item's status comes from the service: STREAMING or PLAYING while
					// playing, PAUSED while paused. This also runs for an untracked uri.
					if ( playing && itemIsCurrent ) {
						if ( audioService.isPlaying() ) {
							radio.audioCacheService.setStatus( uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
							update = true;
						}
						else if ( audioService.isPaused() ) {
							radio.audioCacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
							update = true;
						}
					}
				}
			}
			else {
				// Without an audio service only the file checks run. Play states are left
				// unchanged because there is no service to compare them with.
				int n = playlist.size();
				for ( int i=0; i<n && !isCancelled(); i++ ) {
					AudioItem item = playlist.getItem( i );
					if ( item == null ) {
						continue;
					}
					String uri = item.url;
					// Untracked uris have no record to check.
					if ( !radio.audioCacheService.isTracked( uri ) ) {
						continue;
					}
					CacheItem cacheItem = radio.audioCacheService.getCacheItem( uri );
					if ( cacheItem.saved ) {
						boolean exists = false;
						if ( useCache && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
							File f = new File( radio.audioCacheService.getFilePath( cacheItem.fileName ) );
							exists = f.exists();
						}
						if ( !exists ) {
							radio.audioCacheService.setSaved( uri, false );
						} else {
							// A saved record whose file still exists needs no change, so
							// `continue` skips setting update.
							continue;
						}
						update = true;
					}
					else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
						boolean exists = false;
						if ( useCache && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
							File f = new File( radio.audioCacheService.getFilePath( cacheItem.fileName ) );
							exists = f.exists();
						}
						if ( exists ) {
							radio.audioCacheService.setSaved( uri, true );
						}
						else {
							radio.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
						}
						update = true;
					}
				}
			}
			// Boxed so that onPostExecute can unbox it after the cast from Object.
			return new Boolean(update);
		}
	}

	/**
	 * Preference keys. RepeatMode and PlaylistMode are written to the named file from getPrefs,
	 * while the scroll index, player state and current track go to the activity's own
	 * getPreferences store.
	 */
	final static class SharedPreferenceKeys {
		static final String ApplicationId = "quavonix.country.radio.ws";
		static final String AudioActivity = ApplicationId + ".AudioActivity";

		static final String RepeatMode = "REPEAT_MODE";
		static final String PlaylistMode = "PLAYLIST_MODE";
		static final String PlayerState = "playerState";
		static final String CurrentScrollIndex = "listIndex";
		static final String CurrentTrack = "currentTrack";
	}

    /**
     * Static, so every instance shares it. isParentReachable is its only caller here.
     */
    private static AndromoActivity.ActivityHelper parentActivityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Id given to every playlist this activity builds, both in onCreate and in expandPlaylist.
     */
    private static final String S_OF_YOUR_PLAYLIST = "Radio53184/radio_playlist_328279_271569_53184";

	/**
	 * -1 means not yet resolved. onCreate fills it from AppLabelHelper, and the share fallbacks
	 * use it.
	 */
	int appLabelId = -1;

	/**
	 * The running track-info lookup. It is kept so that cancelling the progress dialog or
	 * destroying the activity can stop it.
	 */
	TrackInfoTask infoTask;

	/**
	 * The next fields hold what the track-info dialog shows. onSaveInstanceState writes them and
	 * onCreate reads them back, so onPrepareDialog can refill the dialog after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. While it is non-null the progress dialog is in use. A
	 * restored value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem;

    private static boolean firstRun = true;

    /**
     * Inflated once per dialog in onCreateDialog and refilled by onPrepareDialog each time the
     * dialog is shown.
     */
    private View trackInfoView;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Last text shown as the track title. It is saved across recreation and compared with
	 * R.string.no_track before the title is blanked.
	 */
	private String statusText;

	/**
	 * When true, row 0 is played once both the playlist and the service exist. onCreate sets it
	 * false.
	 */
	private boolean playFirstPending;

	/**
	 * True when a refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner once it does.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog. 3 starts a lookup, and the lookup
	 * ends by showing 2.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Set in the ServiceConnection callbacks. serviceBinding covers the gap between bindService
	 * and onServiceConnected, so onStart does not bind twice and onStop still unbinds.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;

	/**
	 * Context-menu switches. The three sound flags start false, so onCreateContextMenu adds no
	 * sound entries and the matching actions do nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean shareActionEnabled = true;

	/**
	 * The latest cache reconciliation. syncCache replaces it and onStop cancels it.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Views looked up lazily. onStop nulls trackTitleView and seekBar so they are found again on
	 * the next use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One Toast reused by showToast, so a fast series of mode changes replaces the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

    /**
     * Codes 1 to 3 serve both as permission request codes and as the action selector in
     * requestRingtoneSet. 50 marks the return from the write-settings screen.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Starting values only. applyThemeColors, which onCreate calls, replaces both.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	private int swatchColor;

	/**
	 * May be replaced by the service's copy when the service connects, or by the manager's list
	 * when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
	 */
	private Playlist playlist;
	int autoPlayTrack = -1; // Automatically play track when app is opened (-1 means none)

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only after onCreateOptionsMenu has run with needRefreshAction set. The spinner
	 * methods check it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * All three are registered in onStart and unregistered and nulled in onStop. The null checks
	 * stop a second registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private InfoLoader pendingTask;

	private int lastRotation = -1;

	/**
	 * playlistIsExpandable means the track resources need the manager service to build the list.
	 * needRefreshAction keeps the refresh menu item.
	 */
	private boolean playlistIsExpandable;
	private boolean needRefreshAction;

	/**
	 * Hold the action and the row between a permission prompt and its answer. -1 means nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackPosition = -1;

	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Both buttons share one listener, so the listener must branch on `which`. A back-press cancel
     * goes to cancelListener instead.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        AlertDialog.Builder b = new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener );
        AlertDialog d = b.create();
        d.show();
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast( String message ) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Before API 23 the system settings permission is granted at install time, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWrite = Settings.System.canWrite( this );
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist, not as an extra, and
     * it is set before startService is called. The file name must match the one used by
     * loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "quavonix.country.radio.ws.Radio53184.PlaylistManager.action.SAVE", null,
                this, Radio53184_PlaylistManager.class );
        intent.putExtra( "quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53184_playlist.json" );
        Radio53184_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * expirationTime becomes the MAX_AGE_MILLISECS extra. Callers pass 0 or 86400000, which is 24
     * hours. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist( long expirationTime ) {
        Intent intent = new Intent( "quavonix.country.radio.ws.Radio53184.PlaylistManager.action.LOAD", null,
                this, Radio53184_PlaylistManager.class );
        intent.putExtra( "quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53184_playlist.json" );
        intent.putExtra( "quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime );
        startService( intent );
    }

    /**
     * Applies the mode to the service, to the activity's playlist and to the preferences under the
     * enum's name. commit writes synchronously.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message ) {
        String value = mode.name();
        if ( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( SharedPreferenceKeys.RepeatMode, value );
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * The service's playlist may be a different object from the activity's, so both get the mode.
     */
    private void setPlaylistMode( Playlist.ShuffleMode mode, String message ) {
        String value = mode.name();
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
        }
        Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( aPlaylist != null ) {
            aPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( SharedPreferenceKeys.PlaylistMode, value );
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into it. It then
     * restores the saved scroll row and handles a pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            AudioListAdapter a = new AudioListAdapter( this, this, this,
                    playlist, R.layout.audio_list_row_radio53184 );
            recyclerView.setAdapter( a );
        }
        else {
            AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
            if ( a != null ) {
                a.setPlaylist( playlist );
            }
        }

        // restore scroll position
        SharedPreferences prefs = getPreferences( 0 );
        if ( prefs != null ) {
            // Reads the same store that savePlaybackState writes, since getPreferences(0) and
            // getPreferences(MODE_PRIVATE) are the same call.
            int listIndex = prefs.getInt( SharedPreferenceKeys.CurrentScrollIndex, 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // Autoplay waits until both the playlist and the service exist. It does not interrupt the
        // service while it plays, or while it is paused on this same playlist. For example, a
        // launch with AutoPlayTrack 2 while stopped plays row 2.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                Playlist m_playlist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist( m_playlist );
                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) {
                    playTrack( autoPlayTrack );
                }
                // Cleared whether or not the track started, so an autoplay request is used only
                // once.
                autoPlayTrack = -1;
            }
            else if ( playFirstPending ) {
                Playlist m_playlist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist( m_playlist );
                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) {
                    playTrack( 0 );
                }
            }
            else {
                // Nothing was pending, so there is no flag to clear.
                return;
            }
            playFirstPending = false;
        }
    }

	/**
	 * Returns OFF in every case, so each playlist built or adopted here starts with repeat off.
	 */
	private Playlist.RepeatMode getPlaylistRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Returns the playlist's mode, else the service's mode, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playerMode = null;
		if ( playerMode == null ) {
			if ( playlist != null ) {
				playerMode = playlist.shuffleMode;
			}
			else if ( audioService != null ) {
				playerMode = audioService.getShuffleMode();
			}
			else {
				playerMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playerMode;
	}

	/**
	 * An app-wide named preference file, separate from the activity store used for the scroll row
	 * and the current track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences( SharedPreferenceKeys.AudioActivity, MODE_PRIVATE );
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState( outState );
		if ( pendingTrackItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null ) {
			View sv = trackInfoView.findViewById( R.id.scrollview );
			if ( sv != null ) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}

		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistIsExpandable );
		outState.putString( "StatusText", statusText );
	}

	private static String getActivityTitleString( Context c, int appLabelId ) {
		return AppLabelHelper.getLabel(c, appLabelId);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio53184_activity_title);		
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return parentActivityHelper.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the scroll row and track state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Teardown that mirrors onStart: stop the ticker and blinker, save an expanded playlist,
	 * cancel the cache pass, unbind both services and unregister the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if ( currentTimeView != null ) {
			currentTimeView.removeCallbacks( progressUpdater );
		}
		if ( seekBar != null ) {
			seekBar.removeCallbacks( progressUpdater );
		}
		if ( blinker != null ) {
			blinker.stop();
		}
		// An expanded playlist is saved only when the manager is not already saving or expanding.
		if ( playlistIsExpandable && Radio53184_PlaylistManager.isSavingOrExpanding(this) == false ) {
			savePlaylist();
		}
		if ( syncTask != null ) {
			syncTask.cancel( true );
			syncTask = null;
		}
		// serviceBinding also counts, because a bindService call must be paired with unbindService
		// even if the connection has not arrived yet.
		if ( serviceBound || serviceBinding ) {
			unbindService( audioConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if ( cacheServiceBound ) {
			unbindService( cacheConnection );
			cacheServiceBound = false;
		}
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// Dropped so that they are looked up again, since setTrackTitle and the receivers reuse
		// cached references.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Stops any track-info lookup so that its callback does not show dialogs for a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel( true );
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 *   Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

        // super.onCreate is expected to set the layout through the setContentView override, so the
        // findViewById calls below depend on it.
        super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle( R.string.Radio53184_activity_title );

		// Fills the music_controls stub with radio_controls. An inflated id of -1 (View.NO_ID)
		// keeps the inflated layout's own ids, and the stub is hidden if inflation yields nothing.
		ViewStub musicControls = (ViewStub) findViewById( R.id.music_controls );
		if ( musicControls != null ) {
			musicControls.setLayoutResource( R.layout.radio_controls );
			musicControls.setInflatedId( -1 );
			View inflatedView = musicControls.inflate();
			if ( inflatedView == null ) {
				musicControls.setVisibility( View.GONE );
			}
		}

		// The buttons route to onClick, and the lookups are skipped if the fields are already set.
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		if ( stopButton == null ) {
			stopButton = (ImageButton) findViewById( R.id.stop );
		}
		if (stopButton != null ) {
			stopButton.setOnClickListener( this );
		}

		// The layout must contain R.id.recycler; it is used without a null check here and in
		// playTrack.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( appLabelId == -1 ) {
			appLabelId = AppLabelHelper.getLabelId(this);
		}

		boolean actionBarWasInitialized = false;

		// Restores the dialog and spinner state saved by onSaveInstanceState. statusText is put
		// back into the title view at once.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			// True when a track-info lookup was in progress, which forces a fresh playlist load
			// below with a max age of 0.
			actionBarWasInitialized = (pendingTrackItem != null );
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistIsExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		// check intent data
		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack; after recreation autoPlayTrack keeps its
		// default of -1.
		if ( intent != null && savedInstanceState == null ) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// Unless the manager is already loading, an expandable playlist is loaded through the
		// service, while a plain one is built from resources at once.
		if ( Radio53184_PlaylistManager.isLoading(this) == false ) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio53184_track_types, R.array.Radio53184_track_files);
			if ( playlistIsExpandable == true ) {
				needRefreshAction = true;
				loadPlaylist( showingTrackInfo || actionBarWasInitialized ? 0L : 86400000L );
			}
			else {
				// A non-expandable list is built here from the four resource arrays and shown at
				// once, with no broadcast round trip.
				Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander( this );
				ex.id = S_OF_YOUR_PLAYLIST;
				ex = ex.withResources(this, R.array.Radio53184_track_files,
							 R.array.Radio53184_track_titles,
							 R.array.Radio53184_track_descriptions,
							 R.array.Radio53184_track_types);
				ex.source = Playlist.PlaylistSource.AUTOMATIC;
				ex.shuffleMode = getPlaylistMode();
				ex.repeatMode = getPlaylistRepeatMode();
				ex.ownerClassName = this.getClass().getName();
				playlist = ex.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// The manager is already busy, so its broadcast will bring the list. The flags are
			// recomputed only on a fresh start, and the spinner resumes if an expand is running.
			if ( savedInstanceState == null ) {
				this.needRefreshAction = Playlist.isExpandable(this, R.array.Radio53184_track_types, R.array.Radio53184_track_files);
				playlistIsExpandable =  this.needRefreshAction;
			}
			if ( Radio53184_PlaylistManager.isExpanding(this) == true ) {
				startRefreshAnimation();
			}
		}

		// Initialization
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout contentAdLayout = (LinearLayout) findViewById( R.id.contentAdLayout );

        AdHelper.loadContentAd(this, contentAdLayout );

		// Rotation at creation is kept in lastRotation.
		WindowManager wm = (WindowManager) getSystemService( WINDOW_SERVICE );
		Display d = wm.getDefaultDisplay();
		if ( d != null ) {
			lastRotation = d.getRotation();
		}
		// -1 means no custom colour, so applyThemeColors falls back to the toolbar theme's primary
		// colour.
		int customBackgroundColor = -1;
		applyThemeColors( customBackgroundColor );
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the row is
	 * valid, that the source is not live, and that a ringtone has telephony. Each failure shows
	 * its own toast. Otherwise the item, folder and type go to SetRingtoneService.
	 */
	private void setRingtone( int trackPosition, int type ) {

        String state = Environment.getExternalStorageState();
        if ( !Environment.MEDIA_MOUNTED.equals(state) ) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if ( playlist != null ) {
            // An out-of-range row gives null and the "could not get item" toast.
            AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
            if ( item != null ) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only TYPE_RINGTONE needs telephony; notification and alarm sounds are allowed
                // without it.
                if ((!hasTelephony() ) && type == RingtoneManager.TYPE_RINGTONE ) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the action and row first, because the dialog callbacks and onRequestPermissionsResult
     * read them. With storage permission already granted it acts at once and clears them.
     */
    private void requestRingtoneSet( int requestCode, int trackPosition ) {
        permissionRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        int permissionCheck = ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                // When the platform asks for a rationale, the request is made only after the user
                // presses OK. Cancel or back clears the pending action.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // Positive button - request permission
                            // Negative button - nothing i.e. cancel
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which ) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the stored code, so the answer lands on the
                                        // matching case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio53184.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // The answer comes back later in onRequestPermissionsResult, so nothing more happens
            // here.
            return;
        }

        // Codes 1, 2 and 3 map to the ringtone, notification and alarm types.
        switch( requestCode ) {
            case REQUEST_CODE_SET_RINGTONE:
                setRingtone( trackPosition, RingtoneManager.TYPE_RINGTONE );
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                setRingtone( trackPosition, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                setRingtone( trackPosition, RingtoneManager.TYPE_ALARM );
                break;
        }

        permissionRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Throws for any other type. setRingtone passes only the three RingtoneManager types this
     * accepts.
     */
    private String getTypeLabel(int type ) {
		int labelId;
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( labelId );
    }

    @Override
	public void onRequestPermissionsResult( int requestCode,
											String permissions[], int[] grantResults ) {
		// The row comes from pendingTrackPosition because the callback has no other way to know
		// it. Only the first grant result is checked, and the pending state is cleared whatever
		// the outcome.
		switch( requestCode ) {
			case REQUEST_CODE_SET_RINGTONE:
				if ( grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingTrackPosition, RingtoneManager.TYPE_RINGTONE );
				}
                break;
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				if ( grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION );
				}
                break;
			case REQUEST_CODE_SET_ALARM_SOUND:
				if ( grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingTrackPosition, RingtoneManager.TYPE_ALARM );
				}
                break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
		permissionRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Runs every time showDialog is called. For the info dialog it fills each section from the
	 * fields, and hides a section's heading, line and text when its value is null or empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if ( id == TRACK_INFO_DIALOG_ID ) {
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( titleView != null ) {
					// An empty title shows R.string.track_has_no_title instead of a blank line.
					String titleText = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString( R.string.track_has_no_title ) : trackInfoTitle;
					titleView.setText( titleText );
				}
				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistView = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null ) artistLine.setVisibility( View.VISIBLE );
					if ( artistView != null ) {
						artistView.setText( trackInfoArtist );
						artistView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( artistHeading != null ) artistHeading.setVisibility( View.GONE );
					if ( artistLine != null ) artistLine.setVisibility( View.GONE );
					if ( artistView != null ) artistView.setVisibility( View.GONE );
				}

				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumView = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( albumHeading != null ) albumHeading.setVisibility( View.VISIBLE );
					if ( albumLine != null ) albumLine.setVisibility( View.VISIBLE );
					if ( albumView != null ) {
						albumView.setText( trackInfoAlbum );
						albumView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( albumHeading != null ) albumHeading.setVisibility( View.GONE );
					if ( albumLine != null ) albumLine.setVisibility( View.GONE );
					if ( albumView != null ) albumView.setVisibility( View.GONE );
				}

				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearView = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( yearHeading != null ) yearHeading.setVisibility( View.VISIBLE );
					if ( yearLine != null ) yearLine.setVisibility( View.VISIBLE );
					if ( yearView != null ) {
						yearView.setText( trackInfoYear );
						yearView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( yearHeading != null ) yearHeading.setVisibility( View.GONE );
					if ( yearLine != null ) yearLine.setVisibility( View.GONE );
					if ( yearView != null ) yearView.setVisibility( View.GONE );
				}

				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.VISIBLE );
					if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.VISIBLE );
					if ( shoutcastView != null ) {
						shoutcastView.setText( trackInfoShoutcast );
						shoutcastView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.GONE );
					if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.GONE );
					if ( shoutcastView != null ) shoutcastView.setVisibility( View.GONE );
				}

				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionView = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.VISIBLE );
					if ( descriptionLine != null ) descriptionLine.setVisibility( View.VISIBLE );
					if ( descriptionView != null ) {
						descriptionView.setText( trackInfoDescription );
						descriptionView.setVisibility( View.VISIBLE );

						// The saved scroll offset is applied in a post so that it runs after
						// layout; a scroll before layout would have nothing to move. It is
						// restored only when a description is shown.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if ( sv != null ) {
							sv.post( new Runnable() {
								@Override
								public void run() {
									sv.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else {
					if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.GONE );
					if ( descriptionLine != null ) descriptionLine.setVisibility( View.GONE );
					if ( descriptionView != null ) descriptionView.setVisibility( View.GONE );
				}
			}
		}
		else if ( id == GETTING_TRACK_INFO_DIALOG_ID ) {
			// Starts the lookup that fills the track-info dialog. A stream is probed with
			// Downloader unless its uri equals lastBadHtml, in which case empty stats are shown
			// straight away. A bundled asset is read with AssetInfoTask. Any other item goes to
			// RemoteInfoLoader. Stream stats end in showTrackInfo.
			final AudioItem item = pendingTrackItem;
			if ( item != null ) {
				if ( item.source.isLive() ) {
					boolean getInfo = isDifferentFromLastBadHtml( item.url );
					if ( getInfo ) {
						pendingTrackItem = item;
						Downloader.ResultListener pit = new Downloader.ResultListener() {
							@Override
							public void onStatus( String html, int code ) {
								// Codes -1 and -3 record their html value in lastBadHtml, so a
								// later request for the same uri skips the probe.
								if ( code == -1 || code == -3 ) {
									lastBadHtml = html;
								}
							}

							@Override
							public void onResult( ListenerStats stats ) {
								showTrackInfo( item, stats );
							}
						};
						Downloader streamTask = new Downloader( pit );
						// Kept in infoTask so that cancelling the progress dialog or onDestroy can
						// stop the probe.
						infoTask = streamTask;
						streamTask.execute( new String[] { item.url } );
					}
					else {
						showTrackInfo( item, ListenerStats.empty() );
					}
				}
				else {
					pendingTrackItem = item;
					final AudioItem pendingItem = item;
					final InfoCallback ail = new InfoCallback() {
						@Override
						public void onTrackInfo( TrackInfo info ) {
							// Artist, album and year come from the track's metadata, or are blank
							// without it.
							removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
							infoTask = null;
							pendingTrackItem = null;
							trackInfoTitle = pendingItem.title;
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = pendingItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog( TRACK_INFO_DIALOG_ID );
						}
					};
					if ( pendingItem.isAsset() )
					{
						AssetInfoTask assetTask = new AssetInfoTask( ail );
						infoTask = assetTask;
						try {
							String path = pendingItem.url;
							String folder = playlist != null ? playlist.folder : null;
							// Joins the playlist folder when one is set. For example, folder
							// "music" and url "a.mp3" open the asset "music/a.mp3", while a null
							// or "" folder opens "a.mp3".
							String fullPath = (folder == null || "".equals( folder ) ) ? path : folder + '/' + path;
							AssetFileDescriptor assetFile = getAssets().openFd( fullPath );
							assetTask.execute( new AssetFileDescriptor[] { assetFile } );
						}
						catch ( IOException e ) {
							// If the asset cannot be opened, the lookup is abandoned.
							// showTrackInfo then closes the progress dialog and shows the item's
							// own title and description.
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							// Could not open asset; show the basic item info on the UI thread
							if ( handler != null ) {
								handler.post( new Runnable() {
									@Override
									public void run() {
										showTrackInfo( pendingItem, ListenerStats.empty() );
									}
								} );
							}
						}
					}
					else {
						RemoteInfoLoader remoteTask = new RemoteInfoLoader( ail );
						infoTask = remoteTask;
						remoteTask.execute( new String[] { pendingItem.url } );
					}
				}
			}
			else {
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed in a later pass of the message loop, after this prepare call has
				// returned.
				if ( handler != null ) {
					handler.post( new Runnable() {
						@Override
						public void run() {
							removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
						}
					} );
				}
			}
		}
	}

	/**
	 * Each dialog is built once per id and reused until removeDialog. Both info-dialog exits clear
	 * showingTrackInfo, so a later save does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch ( id ) {
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				AlertDialog.Builder b = new AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						} );
				dialog = b.create();
				break;
			case GETTING_TRACK_INFO_DIALOG_ID:
				// Dialog which indicates that track info is being downloaded
				ProgressDialog infoProgressDialog = new ProgressDialog( this );
				infoProgressDialog.setMessage( getString( R.string.getting_track_info ) );
				infoProgressDialog.setIndeterminate( true );
				// Cancelling stops the lookup, forgets the item and removes the dialog so the next
				// request builds a fresh one. It does nothing once the task has finished.
				infoProgressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if ( infoTask != null ) {
							infoTask.cancel( true );
							infoTask = null;
							pendingTrackItem = null;
							removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
						}
					}
				} );
				dialog = infoProgressDialog;
				break;
			default:
				dialog = super.onCreateDialog( id );
		}

		return dialog;
	}

	/**
	 * Builds "title (artist, album, year)" using only the parts present, then appends the uri when
	 * it is shareable. For example, title "Song", artist "A", no album and year "1999" give "Song
	 * (A, 1999)". An empty title falls back to the bare uri. A non-empty result is wrapped in
	 * R.string.listening_to; otherwise it is "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {

				StringBuilder sb = new StringBuilder();

				String artistText = item.artist;
				String albumText = item.album;
				String yearText = item.year;
				boolean hasArtist = (artistText != null && artistText.length() > 0);
				boolean hasAlbum = (albumText != null && albumText.length() > 0);
				boolean hasYear = (yearText != null && yearText.length() > 0);

				if ( hasArtist || hasAlbum || hasYear ) {
					sb.append(" (");
					if ( hasArtist ) {
						sb.append(artistText);
						if ( hasAlbum ) {
							sb.append(", ");
							sb.append(albumText);
							if ( hasYear ) {
								sb.append(", ");
								sb.append(yearText);
							}
						}
						else if ( hasYear ) {
							sb.append(", ");
							sb.append(yearText);
						}
					}
					else if ( hasAlbum) {
						sb.append(albumText);
						if ( hasYear ) {
							sb.append(", ");
							sb.append(yearText);
						}
					}
					else if ( hasYear ) {
						sb.append(yearText);
					}
					sb.append(")");
				}

				if ( item.showsUrl() ) {
					if ( title.length() > 0 ) {
						sb.append(" ");
					}
					sb.append(item.url);
				}

				if ( sb.length() > 0 ) {
					title += sb.toString();
				}
				nowPlaying = title;
			}
			else {
				String uri = item.url;
				if ( uri != null && uri.length() > 0 ) {
					nowPlaying = item.url;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString( R.string.listening_to, nowPlaying ) : "";
	}

	/**
	 * Share is pinned as an always-visible action when enabled, and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set, and a spinner requested before now starts
	 * once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate( R.menu.radio_list_options_menu, menu );

		boolean result;
		if ( this.shareActionEnabled ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady ) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		result = super.onCreateOptionsMenu( menuInflater, menu, false );
		return result;
	}

	/**
	 * Only expandable lists are checked. A status of EXPANDED expands again, while SAVED reloads
	 * with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistIsExpandable) {

			AdHelper.resume();

			PlaylistStatus status = Radio53184_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdHelper.loadContentAd(this, contentAdLayout );
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change. onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Any item left with result false falls through to super. The repeat items need a playlist,
	 * and the shuffle items apply their mode but still return false.
	 */
	@Override
	public boolean onOptionsItemSelected( final MenuItem item) {
		// Handle item selection
		boolean result;
		int itemId = item.getItemId();
		switch ( itemId ) {
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					result = true;
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					result = true;
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					result = true;
				}
				else {
					result = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				result = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				result = true;
				break;
			// Sends the service's stop action as a start command, so it works without any other
			// state here.
			case R.id.stop:
				if ( audioService != null ) {
					Intent musicService = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( musicService );
				}
				result = true;
				break;
			// Saves the scroll and track state, then has the manager rebuild the list. The new
			// list arrives as PLAYLIST_EXPANDED.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// The text comes from the service's now-playing text, unless that equals the no_track
			// placeholder, followed by the url when the item shows it. Without a service track it
			// comes from the playlist's current row, and last of all from the app label inside
			// R.string.listening_to.
			case R.id.share:
				String str = "";
				boolean playingTrack = (audioService != null && audioService.hasTrack());
				if ( playingTrack ) {
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
						str = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.showsUrl()) {
						if (str.length() > 0) {
							str += " ";
						}
						str += item1.url;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					AudioItem item1 = playlist.getCurrentItem();
					str = buildNowPlayingText(item1);
				}
				if ( str.length() == 0 ) {
					str = getString(R.string.listening_to, getActivityTitleString(this, appLabelId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, str);
				startActivity(shareIntent);
				result = true;
				break;
			default:
				result = false;
		}
		if ( ! result ) {
			result = super.onOptionsItemSelected( item );
		}

		return result;
	}

	/**
	 * Play hands the activity's playlist to the service and starts at its current index, or 0
	 * without a playlist. Prev and next go through the service only when it holds this playlist;
	 * otherwise they just move the local cursor and redraw.
	 */
	@Override
	public void onClick( View view ) {
		if ( view == null ) {
			return;
		}
		int id = view.getId();
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "quavonix.country.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "quavonix.country.radio.ws.extra.PLAYER_TYPE", 3 );
				startService( intent );
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
			}
		}
		else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			}
		}
		else if ( id == R.id.prev ) {
			if ( isPlayingCurrentPlaylist() ) {
				startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
			}
			else if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.next ) {
			if ( isPlayingCurrentPlaylist() ) {
				startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
			}
			else if ( playlist != null ) {
				playlist.advance( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.indicator_shuffle ) {
			// Toggles between the two shuffle modes and shows a toast for the new one.
			if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else {
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if ( id == R.id.indicator_repeat ) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing mode counts as OFF,
			// so the first press gives ONE_TRACK.
			switch ( playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getPlaylistRepeatMode() ) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		boolean result;
		// The item id carries the list position, and the group id selects the action. The group
		// ids must stay in step with the ones passed to menu.add in onCreateContextMenu. An id of -1
		// marks an item that did not come from a track row.
		int whichRow = item.getItemId();
		if ( whichRow == -1 ) {
			result = super.onContextItemSelected( item );
		}
		else {
			switch( item.getGroupId() ) {
				// The sound groups need the system write-settings permission first. Without it the
				// user is sent to the settings screen, and onActivityResult resumes with the
				// stored code and row.
				case 1:
					if ( canSetRingtone ) {
						if ( canWriteSettings() ) {
							requestRingtoneSet( REQUEST_CODE_SET_RINGTONE, whichRow );
						}
						else {
							requestWriteSettingsPermission( REQUEST_CODE_SET_RINGTONE, whichRow );
						}
					}
					result = true;
					break;

				case 2:
					if ( canSetNotificationSound ) {
						if ( canWriteSettings() ) {
							requestRingtoneSet( REQUEST_CODE_SET_NOTIFICATION_SOUND, whichRow );
						}
						else {
							requestWriteSettingsPermission( REQUEST_CODE_SET_NOTIFICATION_SOUND, whichRow );
						}
					}
					result = true;
					break;

				case 3:
					if ( canSetAlarmSound ) {
						if ( canWriteSettings() ) {
							requestRingtoneSet( REQUEST_CODE_SET_ALARM_SOUND, whichRow );
						}
						else {
							requestWriteSettingsPermission( REQUEST_CODE_SET_ALARM_SOUND, whichRow );
						}
					}
					result = true;
					break;

				case 4:
					// A missing playlist or row shows a toast and no share sheet opens.
					Intent  shareIntent = null;
					if ( canShare ) {
						if ( playlist != null ) {
							AudioItem row = playlist.getItem( whichRow );
							if ( row != null ) {
								String url = buildNowPlayingText(row);
								if ( url.length() == 0 ) {
									url = getString( R.string.listening_to, getActivityTitleString( this, appLabelId ) );
								}
								shareIntent = new Intent( android.content.Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, url );
							} else {
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if ( shareIntent != null ) {
							startActivity( shareIntent );
						}
					}
					result = true;
					break;

				case 6:
					// Storing the row and then calling showDialog makes onPrepareDialog start the
					// lookup for it.
					if ( playlist != null ) {
						AudioItem row = playlist.getItem( whichRow );
						if ( row != null ) {
							boolean streaming = row.source.isLive();
							pendingTrackItem = row;
							showDialog( GETTING_TRACK_INFO_DIALOG_ID );
						}
					}
					result = true;
					break;

				case 11:
					// Start playing selected track while saving it for offline playback
					if ( playlist != null ) {
						AudioItem row = playlist.getItem( whichRow );
						if ( row != null && row.isDownloadable() && !row.source.isLive() ) {
							// Each PendingIntent gets its own id from NotificationIds.next().
							// This keeps the play intent and the reload intent from matching each
							// other, or one made for an earlier row, which would otherwise reuse
							// the older extras.
							int notificationId = NotificationIds.next();
							Playlist thePlaylist = playlist;
							String rowTitle = row.title;

							// This play intent is not started now. It is wrapped in a
							// PendingIntent and given to the cache service with the download,
							// along with the playlist id, the manager prefix and a reload intent.
							final Intent musicService = new Intent( "quavonix.country.radio.ws.audio.action.PLAY", null, this, AudioService.class );
							musicService.putExtra( "quavonix.country.radio.ws.extra.TRACK_INDEX", whichRow );
							musicService.putExtra( "quavonix.country.radio.ws.extra.PLAYER_TYPE", 3 );
							if ( thePlaylist != null ) {
								musicService.putExtra( "quavonix.country.radio.ws.extra.PLAYLIST_ID", thePlaylist.id );
							}
							musicService.putExtra( "quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio53184_PlaylistManager.getActionPrefix() );

							if ( rowTitle != null && !rowTitle.isEmpty() ) {
								musicService.putExtra( "quavonix.country.radio.ws.extra.TITLE", rowTitle );
							}

							Intent reloadIntent = Radio53184_PlaylistManager.createLoadIntent(this, "Radio53184_playlist.json");

							musicService.putExtra( "quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, NotificationIds.next(), reloadIntent, 0 ) );

							PendingIntent pendingIntent = PendingIntent.getService( this, notificationId, musicService, 0 );
							if ( pendingIntent != null ) {
								// With the cache service bound the download starts directly.
								// Otherwise a DOWNLOAD intent carries the uri, the autoplay flag
								// and the pending play intent.
								if ( audioCacheService != null ) {
									audioCacheService.download( row.url, false, true, pendingIntent );
								}
								else {
									Intent audioCacheService = new Intent( "quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									audioCacheService.putExtra( "quavonix.country.radio.ws.extra.FROM_URI", row.url );
									audioCacheService.putExtra( "quavonix.country.radio.ws.extra.AUTOPLAY", true );
									audioCacheService.putExtra( "quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", pendingIntent );
									startService( audioCacheService );
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							}
						}
					}
					result = true;
					break;

				case 12:
					// Start downloading track if it is not yet downloaded
					if ( playlist != null ) {
						// Live or non-downloadable rows are ignored. With the cache service
						// unbound, the request goes as a DOWNLOAD intent with AUTOPLAY false.
						AudioItem row = playlist.getItem( whichRow );
						if ( row != null ) {
							if ( row.isDownloadable() && !row.source.isLive() ) {
								if ( audioCacheService != null ) {
									audioCacheService.queueDownload( row.url );
								}
								else {
									Intent intent = new Intent( "quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									intent.putExtra( "quavonix.country.radio.ws.extra.FROM_URI", row.url );
									intent.putExtra( "quavonix.country.radio.ws.extra.AUTOPLAY", false );
									startService( intent );
								}
							}
						}
					}
					result = true;
					break;

				case 13:
					// Stop downloading selected track
					if ( playlist != null ) {
						// Cancelling needs the bound cache service; with it unbound the request
						// does nothing.
						if ( audioCacheService != null ) {
							AudioItem row = playlist.getItem( whichRow );
							if ( row != null  ) {
								audioCacheService.cancelDownload( row.url );
							}
						}
					}
					result = true;
					break;

				case 14:
				case 15:
					// Start playing selected track (for non-streams)
					playTrack( whichRow );
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;

				case 16:
					// Pause if selected item is current item
					if ( audioService != null ) {
						boolean selectedItemIsCurrent = false;
						if ( playlist != null ) {
                            Playlist audioServicePlaylist = audioService.getPlaylist();
						    if ( playlist.isSamePlaylist( audioServicePlaylist ) && playlist.isCurrent( whichRow ) ) {
							 	selectedItemIsCurrent = true;
							}
						}
						if ( selectedItemIsCurrent ) {
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							final Intent musicService = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
							startService( musicService );
						}
					}
					result = true;
					break;

				case 17:
					// Stop playback if selected item is current item
					if ( audioService != null ) {
						boolean selectedItemIsCurrent = false;
						if ( playlist != null ) {
                            Playlist audioServicePlaylist = audioService.getPlaylist();
							if ( playlist.isSamePlaylist( audioServicePlaylist ) && playlist.isCurrent( whichRow ) ) {
								selectedItemIsCurrent = true;
							}
						}
						if ( selectedItemIsCurrent ) {
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							final Intent musicService = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
							startService( musicService );
						}
					}
					result = true;
					break;

				case 18:
					// Return to beginning of selected track; if it is the current track, also seek to start
					boolean triggerRowChange = false;
					if ( audioService != null && playlist != null ) {
						boolean selectedItemIsCurrent = false;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
						if ( playlist.isSamePlaylist( audioServicePlaylist ) && playlist.isCurrent( whichRow ) ) {
							selectedItemIsCurrent = true;
						}
						// Both branches reset the cached progress for the row to 0; only the
						// current row also seeks the player back to the start.
						if ( selectedItemIsCurrent ) {
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							audioService.seekTo( 0 );
							if ( audioCacheService != null ) {
								audioCacheService.setProgress( playlist.getUrl( whichRow ), 0 );
							}
							triggerRowChange = true;
						}
						else if ( audioCacheService != null ) {
							audioCacheService.setProgress( playlist.getUrl( whichRow ), 0 );
							triggerRowChange = true;
						}
						if ( triggerRowChange ) {
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if ( a != null ) {
								a.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;

				case 19:
					// Delete local file
					if ( playlist != null ) {
						AudioItem row = playlist.getItem( whichRow );
						if ( row != null ) {
							// With the cache service unbound, the delete goes as an intent
							// carrying the row's uri.
							if ( audioCacheService != null ) {
								audioCacheService.deleteCache( row.url );
							}
							else {
								Intent intent = new Intent( "quavonix.country.radio.ws.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "quavonix.country.radio.ws.extra.FROM_URI", row.url );
								startService( intent );
							}
						}
					}
					result = true;
					break;

				default:
					result = super.onContextItemSelected( item );
			}
		}
		return result;
	}

	@Override
	public void onItemClick( int position ) {
		// Negative positions, such as -1, are ignored.
		if ( position < 0 ) {
			return;
		}
		playTrack( position );
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, int position ) {
		// The item id carries the row and the group id the action, matching the switch in
		// onContextItemSelected. Only groups 6, 1, 2, 3 and 4 are offered here, and an invalid
		// position adds nothing.
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			AudioItem item = playlist.getItem( position );
			if ( item != null ) {
				menu.setHeaderTitle( item.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			// The ringtone entry also needs telephony, the same rule setRingtone applies.
			if ( canSetRingtone && hasTelephony() ) {
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( canSetNotificationSound ) {
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( canSetAlarmSound ) {
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( canShare ) {
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
    }

    /**
     * Stores the action and row, then asks before opening the system write-settings screen for
     * this package. The return is handled in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission( final int requestCode, int trackPosition ) {
        permissionRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                     // Positive button - request permission
                     // Negative button - nothing i.e. cancel
                     @Override
                     public void onClick(DialogInterface dialog,
                                         int result ) {
                         switch (result) {
                             case Dialog.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingTrackPosition = -1;
								break;
                             case Dialog.BUTTON_POSITIVE:
                                 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                 intent.setData(Uri.parse("package:" + "quavonix.country.radio.ws"));
                                 startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                 break;
                             default:
                                 permissionRequestCode = -1;
                                 pendingTrackPosition = -1;
                                 break;
                         }
                     }
                },
                new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface result) {
                         permissionRequestCode = -1;
                         pendingTrackPosition = -1;
                     }
                });
    }

    @Override
	protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
		switch ( requestCode ) {
			case REQUEST_CODE_WRITE_SETTINGS:
				// Returning from activity that allows user to change permissions
				if ( canWriteSettings() ) {
					if ( permissionRequestCode != -1 && pendingTrackPosition != -1 ) {
						requestRingtoneSet( permissionRequestCode, pendingTrackPosition );
					}
				}
				else {
					permissionRequestCode = -1;
					pendingTrackPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On connect the service is taken from the binder, the UI is refreshed and the time blinks if
	 * paused. The playlists are then reconciled, and a pending autoplay or play-first runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference whose get() may return null, hence the checks that
			// follow.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			if ( audioService != null && isPlayingCurrentPlaylist() ) {
				if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
					if ( blinker != null ) {
						blinker.start();
					}
				}
			}

			if ( playlist != null && audioService != null ) {
				Playlist m_playlist = audioService.getPlaylist();
				// An empty service gets this playlist. For the same playlist the activity adopts
				// the service's object so the rows show live status. A different non-empty
				// playlist is left in the service.
				if ( m_playlist == null || m_playlist.size() == 0 ) {
					// Attach our playlist to the service
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
				}
				else if ( playlist.isSamePlaylist( m_playlist ) ) {
					// Use the service's copy of the playlist so we see current status
					playlist = m_playlist;
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
					if ( a != null ) {
						a.setPlaylist( m_playlist );
					}
				}

			    if ( autoPlayTrack >= 0 ) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					playFirstPending = false;
			    }
			    else if ( playFirstPending ) {
					playTrack( 0 );
					playFirstPending = false;
			    }
			}
		}

		// Only the flag is cleared; audioService keeps its old reference.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still saves the
     * text.
     */
    private void setTrackTitle(String getString) {
		statusText = getString;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(getString);
		}
	}

	/**
	 * Flipped on each blink tick. The next tick sets the view to the value held now.
	 */
	private boolean blinkVisible = false;

	// Toggles the current time view to make it blink while paused
	private BlinkTimer blinker = new BlinkTimer( new Runnable() {
		@Override
		public void run() {
			if ( currentTimeView != null ) {
				if ( blinkVisible ) {
					currentTimeView.setVisibility( View.VISIBLE );
				}
				else {
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Leaves the time view visible. Nothing changes unless both the blinker and the view exist.
	 */
	private void stopBlinking() {
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * The pause button shows only when the service is playing this playlist; in every other case
	 * the play button shows.
	 */
	private void updatePlayPauseButtons( boolean isPlaying ) {
		boolean modifyButtons = isPlaying && isPlayingCurrentPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			if ( modifyButtons ) {
				playButton.setVisibility( View.GONE );
			}
			else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( modifyButtons ) {
				pauseButton.setVisibility( View.VISIBLE );
			}
			else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * True when the service holds this playlist, whether or not it is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
		return result;
	}

	/**
	 * Created with the activity, so posted work runs on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Acts only for this playlist. The title is fetched only when the view was dropped, a position
	 * of -1 shows 0:00, and the one-second ticker starts while playing.
	 */
	private void refreshPlaybackUi() {
        if ( audioService != null && isPlayingCurrentPlaylist() ) {
            if ( audioService.hasTrack() ) {
                if ( trackTitleView == null ) {
                    setTrackTitle( audioService.getNowPlayingText() );
                }
                int curPos = audioService.getPosition();
                setTimeText( curPos != -1 ? TimeFormatter.format( curPos ) : "0:00" );
                if ( audioService.isPlaying() && currentTimeView != null ) {
                    // Removing first keeps a single pending ticker, instead of one more each time
                    // this runs.
                    currentTimeView.removeCallbacks( progressUpdater );
                    currentTimeView.postDelayed( progressUpdater, 1000L );
                }
            }
            else {
                setTimeText( "0:00" );
            }
            updatePlayPauseButtons( audioService.isPlaying() );
        }
	}

	private void setTimeText( String text ) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Updates the seek bar and time once a second while the service plays. It posts itself on the
	 * seek bar when there is one, or else on the time view. onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int currentPosition = audioService.getPosition();
					if ( currentPosition != -1 ) {
						seekBar.setProgress( currentPosition );
						setTimeText(TimeFormatter.format( currentPosition ) );
					}
					else {
						seekBar.setProgress( currentPosition );
						setTimeText( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					int currentPosition = audioService.getPosition();
					if ( currentPosition != -1 ) {
						setTimeText( TimeFormatter.format( currentPosition ) );
					}
					else {
						setTimeText( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Sets the current index first, then reads the row through the adapter. Nothing plays unless
	 * both the row and the service exist. When unbound, it binds with the same play intent.
	 */
	private void playTrack(int position ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if ( item != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay( false );
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra( "quavonix.country.radio.ws.extra.TRACK_INDEX", position );
			startService(intent);
			// Nulling the view makes refreshPlaybackUi fetch a fresh title for the new track.
			trackTitleView = null;
			if ( !serviceBound ) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Seeds the manager through the static setter with a playlist that has this activity's id,
	 * modes and owner, then passes the four resource ids. SAVE_AFTER_EXPANDING is set, the result
	 * arrives as PLAYLIST_EXPANDED, and the spinner starts here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent( "quavonix.country.radio.ws.Radio53184.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio53184_PlaylistManager.class );

		Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander( this );
		ex.id = S_OF_YOUR_PLAYLIST;
		ex.source = Playlist.PlaylistSource.AUTOMATIC;
		ex.shuffleMode = getPlaylistMode();
		ex.repeatMode = getPlaylistRepeatMode();
		ex.ownerClassName = this.getClass().getName();

		Radio53184_PlaylistManager.setCurrentPlaylist(ex.build());

		serviceIntent.putExtra( "quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53184_track_files );
		serviceIntent.putExtra( "quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53184_track_titles );
		serviceIntent.putExtra( "quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53184_track_descriptions );
		serviceIntent.putExtra( "quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53184_track_types );

		serviceIntent.putExtra( "quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53184_playlist.json" );
		serviceIntent.putExtra( "quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( serviceIntent );
		startRefreshAnimation();
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track where possible
	private void mergeServicePlaylist( Playlist newPlaylist ) {
		// If the service holds a different playlist, it is left as is. For the same playlist the
		// current track is carried across: the service index is kept when it still points at the
		// service's current item, or else the item is searched for in the new list by identity and
		// then by uri.
		if ( audioService != null && newPlaylist != null ) {
			Playlist m_playlist = audioService.getPlaylist();
			if ( m_playlist != null ) {
				Playlist.prepare();
				if ( !m_playlist.isEqualTo( playlist ) ) {
					if ( !m_playlist.isSamePlaylist( newPlaylist ) ) {
						return;
					}
					int trackPosition = m_playlist.getCurrentIndex();
					// For example, if the service's index 4 no longer holds its current item and
					// that item sits at row 2 of the new list, the new list's index becomes 2. If
					// it is not found the index stays -1 and is not applied.
					if ( trackPosition == -1 || !AudioItem.areSame( m_playlist.getItem( trackPosition ), audioService.getCurrentItem() ) ) {
						AudioItem track1 = audioService.getCurrentItem();
						if ( track1 != null ) {
							trackPosition = newPlaylist.indexOf(track1);
							if ( trackPosition == -1 ) {
								trackPosition = newPlaylist.indexOfUri(track1.url);
							}
						} else {
							trackPosition = -1;
						}
					}
					if ( newPlaylist.isValidIndex( trackPosition ) ) {
						newPlaylist.setCurrentIndex( trackPosition );
					}
				}
				// The new list takes the service's playback state, so the rows show the right
				// state once it is installed.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isResult = "quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals( action );
            if ( !isResult ) {
                isResult = "quavonix.country.radio.ws.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

	/**
	 * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates the
	 * controls for the new state, starts a cache pass and redraws the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrent = isPlayingCurrentPlaylist();

			if ( isCurrent == false ) {
				return;
			}

			if ( "quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action) ) {
				String stateValue = intent.getStringExtra( "quavonix.country.radio.ws.extra.STATE" );
				int playerValue = intent.getIntExtra( "quavonix.country.radio.ws.extra.PLAYER_TYPE", 0 );

				// The STATE extra must name a PlaybackState constant, since valueOf throws for a
				// null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateValue );
				switch ( state ) {
					// A preparing track shows its title, the pause button and a reset time.
					case Preparing:

						if ( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setTimeText( "0:00" );
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if ( blinker != null ) {
							blinker.start();
						}
						break;
					case Stopped:

						// The seek bar is looked up here if onStop dropped it. The title is
						// blanked unless it already shows the no_track placeholder.
						if ( seekBar == null ) {
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setTimeText( "0:00" );
						updatePlayPauseButtons(false);
						stopBlinking();
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;
					default:
						break;
				}
				// Every state change starts a new cache pass so the row statuses follow playback.
				syncCache();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if ( a != null ) {
					a.notifyDataSetChanged();
				}
			}
			else if ( "quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action) ) {
				// The SEEK_POSITION extra defaults to 0 and always updates the time text; the seek
				// bar moves only when present.
				if ( seekBar != null ) {
					int position = intent.getIntExtra( "quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
					seekBar.setProgress( position);
					setTimeText( TimeFormatter.format( position));
				}
				else {
					int position = intent.getIntExtra( "quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
					setTimeText( TimeFormatter.format( position));
				}
			}
			else if ( "quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String nowPlaying = intent.getStringExtra( "quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT" );
				// An empty text shows the no_track placeholder. While stopped, any other title is
				// replaced by "".
				if ( nowPlaying != null && nowPlaying.length() != 0 ) {
					if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
							nowPlaying = "";
						}
					}
				}
				else {
					nowPlaying = getString( R.string.no_track );
				}
				setTrackTitle(nowPlaying);
			}
			else if ( "quavonix.country.radio.ws.broadcast.ERROR".equals(action) ) {
				// A null message leaves the title as it is.
				String errorMessage = intent.getStringExtra( "quavonix.country.radio.ws.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, reapply the modes, merge it into the
	 * service and refresh the list. LOADED also saves and refreshes the controls, NOT_LOADED falls
	 * back to expanding, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "quavonix.country.radio.ws.Radio53184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Worked out before the playlist is swapped, so it compares the service with the
				// old list. It is true only with a bound service whose playlist is null or that
				// old list, which makes the later audioService call safe.
				boolean trackNotPlaying = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				// Read before the swap, so the shuffle mode carries over from the old list.
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio53184_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					mergeServicePlaylist( playlist );
					refreshPlaylistAdapter();

					// A freshly loaded list is written back through the manager.
					savePlaylist();

					if ( trackNotPlaying ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if ( audioService != null && isPlayingCurrentPlaylist() ) {
						if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
							if ( blinker != null ) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ( "quavonix.country.radio.ws.Radio53184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				expandPlaylist();
			}
			else if ( "quavonix.country.radio.ws.Radio53184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				boolean trackNotPlaying = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio53184_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					mergeServicePlaylist( playlist );
					refreshPlaylistAdapter();

					if ( trackNotPlaying ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ( "quavonix.country.radio.ws.Radio53184.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String stateValue = intent.getStringExtra( "quavonix.country.radio.ws.PlaylistManager.extra.STATUS" );
				if ( stateValue != null ) {
					// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
					// otherwise.
					PlaylistStatus state = PlaylistStatus.valueOf( stateValue );
					switch( state ) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * If the refresh item does not exist yet, the request is only remembered. Otherwise its action
	 * view is expanded as the spinner.
	 */
	private void startRefreshAnimation() {
		startProgressWhenReady = refreshMenuItem == null;
		if ( !startProgressWhenReady ) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
		}
	}

	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		// Also cancels a spinner that was waiting for the menu.
		startProgressWhenReady = false;
	}

	/**
	 * Cancels the running pass before starting a new one, so only the newest pass updates the
	 * list.
	 */
	private void syncCache() {
		if ( syncTask != null ) {
			syncTask.cancel( true );
		}
		syncTask = new CacheSyncTask();
		syncTask.radio = this;
		syncTask.execute();
	}

	/**
	 * On connect it selects the cache data file and preloads this screen's file, then runs a pass.
	 * The files are set before the pass so that it sees their records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrent( "audio_cache.dat" );
			audioCacheService.preload( "Radio53184_cache.dat" );
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingTask = null;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// Binds with the START action and a player type extra. serviceBinding blocks a second bind
		// until the connection arrives.
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			final Intent startIntent = new Intent( "quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class );
			startIntent.putExtra( "quavonix.country.radio.ws.extra.PLAYER_TYPE", 3 );
			bindService( startIntent, audioConnection, BIND_AUTO_CREATE );
		}
		if ( !cacheServiceBound ) {
			// The flag takes bindService's return at once, so onStop unbinds whenever the bind was
			// accepted, even before onServiceConnected.
			cacheServiceBound = bindService( new Intent( "quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
		}

		if ( audioServiceReceiver == null ) {
			// The actions listed here must match the ones AudioServiceReceiver compares against.
			IntentFilter intentFilter = new IntentFilter( "quavonix.country.radio.ws.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "quavonix.country.radio.ws.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "quavonix.country.radio.ws.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "quavonix.country.radio.ws.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null )
			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if ( setRingtoneReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if ( playlistManagerReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("quavonix.country.radio.ws.Radio53184.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("quavonix.country.radio.ws.Radio53184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("quavonix.country.radio.ws.Radio53184.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("quavonix.country.radio.ws.Radio53184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("quavonix.country.radio.ws.Radio53184.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null )
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Updates the controls straight away if the service was already bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onToolbarSwatchReady( int swatchColor, int textColor ) {

		// -1 means no swatch colour, so the control bar keeps its background.
		if ( swatchColor != -1 ) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
			if ( layout != null ) {
				layout.setBackgroundColor( swatchColor );
			}
		}
		applyThemeColors(textColor);

	}

	/**
	 * A colour of -1 is replaced by the toolbar theme's primary colour. The accent comes from the
	 * theme's secondary colour, with textColor as the fallback. The play, pause and stop icons,
	 * the title and the time are then tinted with textColor.
	 */
	private void applyThemeColors(int toolbarTitleTextColor ) {
		if ( toolbarTitleTextColor == -1 ) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme );
			if ( theme != 0 ) {
				toolbarTitleTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, theme));
				textColor = toolbarTitleTextColor;
			}
		}
		else {
			textColor = toolbarTitleTextColor;
		}
		accentColor = textColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme );
		if ( theme != 0 ) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, theme), textColor);
		}

		ImageView image1 = (ImageView) findViewById( R.id.play );
		if ( image1 != null ) {
			image1.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
		image1 = (ImageView) findViewById( R.id.pause );
		if ( image1 != null ) {
			image1.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
		TextView text1 = (TextView) findViewById( R.id.track_title );
		if ( text1 != null ) {
			text1.setTextColor( textColor );
		}
		text1 = (TextView) findViewById( R.id.time_current );
		if ( text1 != null ) {
			text1.setTextColor( textColor );
		}
		image1 = (ImageView) findViewById( R.id.stop );
		if ( image1 != null ) {
			image1.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Saves the first fully visible row, with -1 saved as 0, and with a playlist also its playback
	 * state name and current index. refreshPlaylistAdapter reads the row back.
	 */
	private void savePlaybackState() {

		if ( layoutManager != null ) {
			int current = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( current == -1 ) {
				current = 0;
			}

			SharedPreferences sp = getPreferences( MODE_PRIVATE );
			if ( sp != null ) {
				SharedPreferences.Editor edit = sp.edit();
				if ( edit != null ) {
					edit.putInt(SharedPreferenceKeys.CurrentScrollIndex, current);

					if ( playlist != null ) {
						edit.putString( SharedPreferenceKeys.PlayerState, playlist.playbackState.name() );
						edit.putInt( SharedPreferenceKeys.CurrentTrack, playlist.getCurrentIndex() );
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * volatile so that a write from another thread is seen by later reads. It is also saved across
	 * recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * A null agent gives false, so no probe starts for an item without a url.
	 */
	private boolean isDifferentFromLastBadHtml(String agent) {
		if ( agent != null && !agent.equals(lastBadHtml) ) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the main thread. Stats other
	 * than ListenerStats.empty() add the song title and the listener lines, while artist, album
	 * and year are always blank.
	 */
	private void showTrackInfo( final AudioItem item, final ListenerStats stats ) {

		infoTask = null;
		pendingTrackItem = null;
		if ( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
					if ( stats != null && stats != ListenerStats.empty() ) {
						final String br = System.getProperty("line.separator");
						final String newline = br;
						// For example, item title "Radio X" with song title "Tune" gives "Radio
						// X", two line separators, then "Tune". An empty song title leaves just
						// "Radio X".
						trackInfoTitle = stats.getSongTitle().length() > 0 ? (item.title + newline + newline + stats.getSongTitle()) : item.title;
						String online = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
						trackInfoShoutcast = online + newline
								+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, stats.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, stats.bitrate);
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
					showDialog(TRACK_INFO_DIALOG_ID);
					isDifferentFromLastBadHtml( item.url );
				}
			});
		}
	}

}
