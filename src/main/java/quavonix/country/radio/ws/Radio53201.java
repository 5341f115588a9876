/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, binds to an audio playback
 * service and an audio cache service, and turns button clicks, row taps, context-menu picks and
 * options-menu picks into calls or intents for those services. The playlist is either built at
 * once from resource arrays in onCreate or, when expandable, loaded or expanded by a separate
 * playlist manager service that answers through local broadcasts to PlaylistManagerReceiver. The
 * playlist, audioService and cacheService fields are shared by every handler; the connections fill
 * them after onStart binds, and onStop unbinds and unregisters the three receivers. Track info
 * uses managed dialogs: showDialog leads to onPrepareDialog, which starts a background task whose
 * callback shows the result dialog. Setting a ringtone goes through a write-settings check, then a
 * storage-permission check, with pendingRequestCode and pendingRingtoneType carrying the request
 * across the dialogs.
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
import android.content.res.AssetManager;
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
 * The activity is its own listener for the control buttons and for the adapter's row-click and
 * context-menu callbacks. refreshPlaylistView passes this to the adapter for those roles.
 */
public class Radio53201 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{

    // For interfacing with parent class

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static helper whether a parent activity can be reached, passing this
        // activity and a fixed key string.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so every instance of this activity uses one helper instance.
     */
    private static ActivityHelper parentReachability = new ActivityHelper();

    private static boolean enabled = true;


    // Constants

    private static final int REQUEST_SET_RINGTONE = 50;
    /**
     * Dialog ids for the managed showDialog calls, which onCreateDialog and onPrepareDialog switch
     * on. The waiting dialog shows a spinner while info is fetched, and the other shows the
     * result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    // Global data

    int appLabelId = -1;
    /**
     * These two fields remember a ringtone request while a permission dialog or the system
     * settings screen is open. pendingRequestCode holds the context-menu group (1 ringtone, 2
     * notification, 3 alarm), and pendingRingtoneType holds the row position, not a
     * RingtoneManager type. A value of -1 means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * onStart reassigns this from the stored player-type preference on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this single Toast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * These hold their defaults until applyToolbarColors resolves colors from the theme or from
     * the toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set by onToolbarSwatchReady and used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Holds the return value of bindService from onStart, so it can be true before the connection
     * callback runs. It is cleared on disconnect and in onStop.
     */
    private boolean cacheBound;

    // Data for this activity

    protected RecyclerView playlistView;
    /**
     * Used both to restore the scroll position from the "listIndex" preference and to read the
     * first fully visible row when saving it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. It stays null until built in onCreate or delivered by the
     * playlist manager. onServiceConnected may swap it for the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;
    private CacheListener loader;

    // From previous activity

    private boolean ringtoneEnabled = false;
    /**
     * With these defaults only the Share entry is added to the context menu. The ringtone,
     * notification and alarm handlers return early while their flags are false.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Obtained in onCreate. All three receivers register and unregister through it, so they only
     * hear in-process local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Shows refresh progress by expanding the refresh action view. If the options menu does not
     * exist yet, it sets startProgressWhenReady so onCreateOptionsMenu starts the progress later.
     * The flag is also saved across recreation.
     */
    private void updateRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh action and clears the deferred flag, so a later menu creation does not
     * restart the progress.
     */
    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    // Package-access

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio53201_activity_title);
    }

    private static String getEventName()
    {
        // Lowercases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Local logic

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateContextMenu adds each entry with the action as its group and the row position as
        // its item id, so the position is decoded here from the id and the action from the group.
        // An id of -1 is not one of these entries and goes to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group)
        {

            // Only remembers the item and shows the waiting dialog. onPrepareDialog then reads
            // trackInfoItem and starts the fetch.
            case 6:  // Track info
            {
                if (playlist != null)
                {
                    AudioItem podcast = playlist.getItem(position);
                    if (podcast != null)
                    {
                        boolean isLive = podcast.source.isLive();

                        trackInfoItem = podcast;
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                return true;
            }

            // If the app may already write system settings, this goes straight to the
            // storage-permission step. Otherwise it explains and offers the system settings screen
            // first. The notification and alarm cases below follow the same path with their own
            // flags and group codes.
            case 1:   // Ringtone
            {
                if (!ringtoneEnabled)
                    return true;

                if (canWriteSettings())
                {
                    setRingtoneWithPermission(1, position);
                    return true;
                }

                requestWriteSettingsPermission(1, position);
                return true;
            }

            case 2:   // Notification sound
            {
                if (!notificationEnabled)
                    return true;

                if (canWriteSettings())
                {
                    setRingtoneWithPermission(2, position);
                    return true;
                }

                requestWriteSettingsPermission(2, position);
                return true;
            }

            case 3:   // Alarm sound
            {
                if (!alarmEnabled)
                    return true;

                if (canWriteSettings())
                {
                    setRingtoneWithPermission(3, position);
                    return true;
                }

                requestWriteSettingsPermission(3, position);
                return true;
            }

            // The share text comes from nowPlayingText. When that is empty, for example for an
            // item with no title and no URL, it falls back to the listening_to string with the app
            // label. A missing item or missing playlist shows an error toast and sends nothing.
            case 4:   // Share
            {
                if (!shareEnabled)
                    return true;

                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem podcast = playlist.getItem(position);
                    if (podcast != null)
                    {
                        String text = nowPlayingText(podcast);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelId));
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else
                        Toast.makeText(Radio53201.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(Radio53201.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null)
                    startActivity(intent);
                return true;
            }

            // Groups 14 and 15 play the row. Unlike the cases that return, break continues to the
            // statements after the switch before returning true.
            case 14:
            case 15:
            {
                playTrack(position);
                break;
            }

            // Pauses only when the service is on this playlist and the row is its current track.
            // Any other row is consumed with no effect. Player type 3 and auto-play off are set on
            // the service before the pause action is sent.
            case 16:  // Pause
            {
                if ((audioService != null) && (playlist != null))
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                return true;
            }

            // Same guard as pause: only the current row of the playlist the service is playing can
            // be stopped from here.
            case 17:  // Stop
            {
                if ((audioService != null) && (playlist != null))
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                return true;
            }

            // For the service's current row, this seeks playback to 0 and also zeroes the cached
            // progress. For any other row, only the cached progress is zeroed, which needs a bound
            // cache service. The list is redrawn only if one of these happened. Nothing happens
            // unless the playback service is bound.
            case 18:  // Reset
            {
                boolean invalidate = false;

                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        invalidate = true;

                        // Cache reset position
                        if (cacheService != null)
                        {
                            String path = playlist.getUrl(position);
                            cacheService.setProgress(path, 0);
                        }
                    }
                    else if (cacheService != null)
                    {
                        String path = playlist.getUrl(position);
                        cacheService.setProgress(path, 0);
                        invalidate = true;
                    }

                    if (invalidate)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }


            // Missing, non-downloadable and live tracks are skipped. A PLAY intent for the audio
            // service is wrapped in a PendingIntent that the cache service fires once the download
            // finishes, so playback starts only after the file is stored.
            case 11:  // Download and play
            {
                if (playlist == null)
                    return true;

                AudioItem track = playlist.getItem(position);
                if (track == null)
                    return true;

                if (!track.isDownloadable())
                    return true;

                if (track.source.isLive())
                    return true;

                int clientId = NotificationIds.next();

                // saved cannot be null here because the playlist was checked at the top, so the
                // playlist id extra is always added.
                Playlist saved = playlist;
                AudioItem savedTrack = track;
                Intent playIntent = new Intent("quavonix.country.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", position);
                playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                if (saved != null)
                    playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", saved.id);
                playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio53201_PlaylistManager.getActionPrefix());
                String title = savedTrack.title;
                if ((title != null) && !title.isEmpty())
                    playIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", title);

                // The play intent also carries a PendingIntent that asks the playlist manager to
                // load this activity's saved playlist file. It has its own request code from
                // NotificationIds.
                Intent loadIntent = Radio53201_PlaylistManager.buildLoadIntent(this,
                        "Radio53201_playlist.json");
                PendingIntent pendingLoadIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                // A unique request code keeps each pending intent distinct
                PendingIntent pendingIntent = PendingIntent.getService(this, clientId, playIntent, 0);
                // If no PendingIntent was produced, an error toast is shown and nothing is
                // downloaded.
                if (pendingIntent == null)
                {
                    Toast.makeText(Radio53201.this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // Delegate playing to cache service
                if (cacheService != null)
                    cacheService.download(savedTrack.url, false, true, pendingIntent);
                else
                {
                    // Without a bound cache service, the same download-then-play request goes
                    // through startService. It carries the URI, the auto-play flag and the
                    // PendingIntent, so it works before the connection exists.
                    Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", savedTrack.url);
                    intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);

                    // Play this file when download completes (passes a pending intent)
                    intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                break;
            }

            // Download only: same guards as download-and-play, but the track is just queued and
            // not played. The intent path sets AUTOPLAY to false.
            case 12:  // Download
            {
                if (playlist == null)
                    return true;

                AudioItem track = playlist.getItem(position);
                if (track == null)
                    return true;

                if (!track.isDownloadable())
                    return true;

                if (track.source.isLive())
                    return true;

                // Delegate downloading to cache service
                if (cacheService != null)
                    cacheService.queueDownload(track.url);
                else
                {
                    Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", track.url);
                    intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Cancelling needs a bound cache service. There is no intent fallback, so the pick is
            // ignored before the connection exists.
            case 13:  // Cancel download
            {
                if ((playlist == null) || (cacheService == null))
                    return true;

                AudioItem track = playlist.getItem(position);
                if (track == null)
                    return true;

                // Delegate canceling download to cache service
                cacheService.cancelDownload(track.url);
                return true;
            }

            // Deletes the cached file for the row, either directly or, while unbound, through a
            // DELETE intent to the cache service.
            case 19:  // Delete
            {
                if (playlist == null)
                    return true;

                AudioItem track = playlist.getItem(position);
                if (track == null)
                    return true;

                if (cacheService != null)
                {
                    cacheService.deleteCache(track.url);
                    return true;
                }

                Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", track.url);
                startService(intent);
                return true;
            }

            // Any other group belongs to menus this activity did not build.
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        // Dispatches on the clicked view's id. Each branch does nothing unless its service or
        // playlist condition holds.
        int id = view.getId();

        // Hands this screen's playlist to the service and starts playing at the playlist's current
        // index, or 0 with no playlist. Nothing happens while the service is unbound.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }

        else if (id == R.id.prev)
        {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves and the list is redrawn; playback does not
            // start.
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(Radio53201.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            // Mirrors the previous-track branch, advancing with the MANUAL reason when the service
            // is not on this playlist.
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(Radio53201.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Toggles the shuffle mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL. The toast text says which state was chosen.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist
            // the current mode counts as OFF, so the click picks ONE_TRACK, which is then stored
            // only in the service and the preferences.
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
            }
        }
    }

    /**
     * Each entry's group is the action code and its item id is the row position, which
     * onContextItemSelected decodes. An invalid index adds nothing. Track info is offered only
     * when the item exists, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem podcast = playlist.getItem(position);
        if (podcast != null)
        {
            menu.setHeaderTitle(podcast.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * This is called by the adapter when an item is clicked
     *
     * @param index The index of the selected item
     */
    @Override
    public void onItemClick(int index)
    {
        // No selection
        if (index < 0)
            return;

        // Play the track
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index before anything else, then looks the track up through the adapter. It
     * returns if the track is not found or the service is unbound, and otherwise sends PLAY with
     * the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((track == null) || (audioService == null))
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Clearing the cached title view makes syncPlayerState fetch the service's now-playing
        // text again. If the service is not bound yet, the same intent is used to bind, and the
        // connection callback does the sync.
        trackTitleView = null;
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        syncPlayerState();
    }


    /**
     * Asks the playlist manager to load the saved JSON file, passing the age limit unchanged. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Load the saved playlist unless it is older than the given age
        Intent loadIntent = new Intent("quavonix.country.radio.ws.Radio53201.PlaylistManager.action.LOAD", null,
                this, Radio53201_PlaylistManager.class);
        String path = "Radio53201_playlist.json";
        loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", path);
        loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Gives the manager a playlist shell with id, source, shuffle mode, repeat OFF and owner
     * class, then sends the resource-array ids for titles, files, descriptions and types. The
     * manager fills in the tracks and saves to the JSON file. The shell is set before the intent
     * is sent. Refresh progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("quavonix.country.radio.ws.Radio53201.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio53201_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio53201/radio_playlist_328279_271569_53201";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio53201_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53201_track_files);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53201_track_titles);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53201_track_descriptions);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53201_track_types);
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53201_playlist.json");
        expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        updateRefreshMenu();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll
     * position saved by savePlaylistState. A launch-requested track plays only if the service is
     * stopped, or paused on another playlist. autoPlayTrack is cleared either way. For example,
     * with autoPlayTrack 2 and the service paused on this same playlist, nothing is replayed and
     * autoPlayTrack becomes -1. Without both playlist and service the request is kept for
     * onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio53201));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int topOfList = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topOfList);
        }

        if ((playlist == null) || (audioService == null))
            return;

        if (autoPlayTrack >= 0)
        {
            boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean invalidTrack = (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingThisPlaylist));
            if (invalidTrack)
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
        }
        else if (autoPlayFirst)
        {
            boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean invalidTrack = (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingThisPlaylist));
            if (invalidTrack)
                playTrack(0);
        }
        else
            return;

        autoPlayFirst = false;
    }

    /**
     * A named preferences file, separate from the activity-private file returned by
     * getPreferences, holds the repeat and shuffle choices.
     */
    private SharedPreferences getSettingsPreferences()
    {
        return getSharedPreferences("quavonix.country.radio.ws.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The local variable is null at the check, so the result comes from the playlist, then from
     * the service, and then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            else
                return Playlist.ShuffleMode.SEQUENTIAL;
        }
        else
            return shuffleMode;
    }

    /**
     * Saves the first fully visible row as "listIndex", using 0 when
     * findFirstCompletelyVisibleItemPosition returns -1, along with the playback state name and
     * current index. commit writes synchronously. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int topOfList = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topOfList == -1)
                topOfList = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", topOfList);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist matches with
     * this one. It says nothing about whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Utilities

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings permission to check, so the check
        // passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE, a device without a
     * phone radio, does not.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Results handling

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs on return from the system write-settings screen. If writing is now allowed, the
        // stored group and row are resumed. Otherwise both are dropped so a later result cannot
        // act on them.
        if (requestCode == REQUEST_SET_RINGTONE)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;    // Drop the request
                pendingRingtoneType = -1;    // Drop the request
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Initialization

    // These are kept here to build menu's on demand
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Non-null while a track-info fetch is wanted or running. It is saved in the instance state,
     * and onCreate uses it to detect a fetch that was under way.
     */
    AudioItem trackInfoItem;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    private String statusText;

    // Service connectivity

    private CacheSyncTask cacheTask;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancels any running sync before starting a new one, so only the latest task can redraw the
     * list. Called when the cache service connects and after every playback state change.
     */
    private void syncCache()
    {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * doInBackground reconciles the cache service's records for each track with the files on disk
     * and with the player's state. onPostExecute redraws the list only when something changed.
     * owner is set by syncCache before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio53201 owner;

        @Override
        protected final void onPostExecute(Object entryName)
        {
            // doInBackground always returns a Boolean, so this cast and unboxing do not fail.
            Boolean result = (Boolean) entryName;
            boolean updated = result.booleanValue();

            if ((isCancelled()) || !updated || (owner.playlistView == null))
                return;

            RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] feeds)
        {
            // Reads the owner's playlist and services from the background thread, taking the
            // playlist reference once at the start.
            Playlist playlist = owner.playlist;
            boolean updated = false;


            if ((playlist == null) || (owner.cacheService == null))
            {
                if (playlist != null)
                {
                    AudioCacheService service = owner.cacheService;
                }

                return new Boolean(updated);
            }

            // Files count as present only on Wi-Fi. Off Wi-Fi, fileExists is always false, so
            // saved entries become unsaved and DOWNLOADED entries are reset to NONE.
            boolean useCache = NetworkState.isWifi();

            // Entries in the QUEUED state are queued again only when the device is online.
            boolean allowDownloads = NetworkState.isOnline();

            AudioService player = owner.audioService;
            if (player != null)
            {
                // When the service plays another playlist, a placeholder item stands in for its
                // current track, so no row here is treated as the one playing.
                boolean isSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());

                AudioItem currentTrack;
                if (isSamePlaylist)
                    currentTrack = player.getCurrentItem();
                else
                    currentTrack = AudioItem.empty();

                int max = playlist.size();
                for (int i = 0; (i < max) && !isCancelled(); ++i)
                {
                    AudioItem track = playlist.getItem(i);
                    if (track == null)
                        continue;

                    String path = track.url;

                    boolean isCurrentItem = track.matches(currentTrack);

                    // Only URLs the cache service already tracks are reconciled. Untracked tracks
                    // skip straight to the player-state update below.
                    if (owner.cacheService.isTracked(path))
                    {
                        final CacheItem item = owner.cacheService.getCacheItem(path);
                        // A saved entry whose file is gone, or any saved entry when not on Wi-Fi,
                        // is marked unsaved.
                        if (item.saved)
                        {
                            boolean fileExists = useCache &&
                                    (owner.cacheService != null) &&
                                    (item.fileName != null) && (item.fileName.length() > 0) &&
                                    (new File(owner.cacheService.getFilePath(item.fileName)).exists());
                            if (!fileExists)
                            {
                                owner.cacheService.setSaved(path, false);
                                updated = true;
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // A DOWNLOADED entry that is not yet saved is promoted to saved when
                            // its file exists and reset to NONE when it does not. Either way the
                            // list needs a redraw.
                            boolean fileExists = useCache &&
                                    (owner.cacheService != null) &&
                                    (item.fileName != null) && (item.fileName.length() > 0) &&
                                    (new File(owner.cacheService.getFilePath(item.fileName)).exists());
                            if (fileExists)
                                owner.cacheService.setSaved(path, true);
                            else
                                owner.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                            updated = true;
                        }

                        // A queued, downloadable, non-live track is queued again when online.
                        // Otherwise, an entry marked PLAYING or STREAMING that is not the
                        // service's current track on this playlist is set to STOPPED.
                        CacheItem.CacheState sstate = item.state;
                        if (allowDownloads && (sstate == CacheItem.CacheState.QUEUED))
                        {
                            if (track.isDownloadable())
                            {
                                if (!track.source.isLive())
                                    owner.cacheService.queueDownload(track.url);
                            }
                        }
                        else
                        {
                            boolean isStartedOrResumed = (sstate == CacheItem.CacheState.PLAYING) || (sstate == CacheItem.CacheState.STREAMING);
                            if (isStartedOrResumed)
                            {
                                if (!isSamePlaylist || !isCurrentItem)
                                {
                                    owner.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                    }

                    // The service's current track on this playlist mirrors the player: STREAMING
                    // or PLAYING while playing, and PAUSED while paused.
                    if (isSamePlaylist && isCurrentItem)
                    {
                        if (player.isPlaying())
                        {
                            if (player.isStreaming())
                                owner.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                            else
                                owner.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                            updated = true;
                        }
                        else if (player.isPaused())
                        {
                            owner.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            }

            else  // Not in audio service
            {
                // Without a bound player only the file-existence checks run. No playback states
                // are changed.
                int max = playlist.size();
                for (int i = 0; (i < max) && !isCancelled(); ++i)
                {
                    AudioItem track = playlist.getItem(i);
                    if (track == null)
                        continue;

                    String path = track.url;

                    if (owner.cacheService.isTracked(path))
                    {
                        final CacheItem item = owner.cacheService.getCacheItem(path);
                        if (item.saved)
                        {
                            boolean fileExists = useCache &&
                                    (owner.cacheService != null) &&
                                    (item.fileName != null) && (item.fileName.length() > 0) &&
                                    (new File(owner.cacheService.getFilePath(item.fileName)).exists());
                            if (!fileExists)
                            {
                                owner.cacheService.setSaved(path, false);
                                updated = true;
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean fileExists = useCache &&
                                    (owner.cacheService != null) &&
                                    (item.fileName != null) && (item.fileName.length() > 0) &&
                                    (new File(owner.cacheService.getFilePath(item.fileName)).exists());
                            if (fileExists)
                                owner.cacheService.setSaved(path, true);
                            else
                                owner.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                            updated = true;
                        }
                    }
                }
            }

            return new Boolean(updated);
        }
    }

    /**
     * Does nothing unless the service is on this playlist. The title is refreshed only when the
     * cached title view was cleared, which playTrack and onStop do. The time shows the service
     * position, or "0:00" when it reports -1, and the play and pause buttons follow isPlaying.
     */
    private void syncPlayerState()
    {
        if ((audioService == null) || !isPlayingThisPlaylist())
            return;

        if (audioService.hasTrack())
        {
            if (trackTitleView == null)
            {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            int seekPosition = audioService.getPosition();
            String position = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";
            setCurrentTime(position);

            if (audioService.isPlaying() && (timeCurrentView != null))
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
        }
        else
            setCurrentTime("0:00");

        boolean isPlaying = audioService.isPlaying();
        updatePlayButtons(isPlaying);
    }

    /**
     * Stores the playlist in the manager's static slot, then asks it to save to the JSON file. The
     * PLAYLIST_SAVED reply is received but takes no action.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("quavonix.country.radio.ws.Radio53201.PlaylistManager.action.SAVE", null,
                this, Radio53201_PlaylistManager.class);
        String path = "Radio53201_playlist.json";
        saveIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", path);
        Radio53201_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and always shown, or
     * removed.
     */
    private boolean shareMenuEnabled = true;
    private MenuItem refreshMenuItem;

    /**
     * needRefreshAction keeps the refresh action in the menu. playlistExpandable also decides
     * whether onStop saves and whether onRestart reloads. Both are saved in the instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Set when progress was requested before the refresh menu item existed. onCreateOptionsMenu
     * reads it.
     */
    private boolean startProgressWhenReady;

    private boolean retainingInstance;

    /**
     * serviceBinding becomes true when a bind is requested, so onStart does not request a second
     * one, and serviceBound becomes true on connection. onStop unbinds when either is set, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean autoPlayFirst;
    /**
     * The row from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once by the connection callback or by refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection this syncs the UI and starts blinking if the service is paused on this
     * playlist. An empty service gets this playlist. A service on the same playlist has its
     * instance adopted here and shown in the adapter, so both sides share one object and one
     * current index. A service on a different non-empty playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Takes the service from the binder's reference, which may give null. The null checks
            // below cover that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            syncPlayerState();

            if (audioService != null)
                if (isPlayingThisPlaylist())
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        blinker.start();

            if ((playlist == null) || (audioService == null))
                return;

            // Audio service already has playlist?
            Playlist srcPlaylist = audioService.getPlaylist();
            if ((srcPlaylist == null) || (srcPlaylist.size() == 0))
            {
                // No - set it to the playlist we resumed
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else
            {
                // Yes - match it to this one
                if (playlist.isSamePlaylist(srcPlaylist))
                {
                    // Set original playlist to audio service playlist
                    playlist = srcPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Ensure that the list shows the audio service's playlist
                    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(srcPlaylist);
                }
            }

            // Unlike refreshPlaylistView, this plays the requested row without checking the
            // service state. It is cleared so it runs only once.
            if (autoPlayTrack >= 0)
            {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;    // Do this only once
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                playTrack(0);
                autoPlayFirst = false;
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Selects the common cache file and preloads this activity's own cache file before syncCache
     * starts the reconcile task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrent("audio_cache.dat");
            cacheService.preload("Radio53201_cache.dat");
            syncCache();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag so the next onStart binds again, and drops the loader.
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Each run flips the time text between visible and hidden, which makes it blink. The first run
     * hides it because the flag starts false. It is started when paused, stopped on play, prepare
     * and stop and in onStop, and after each stop the text is forced visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable()
            {
                public final void run()
                {
                    if (timeCurrentView != null)
                    {
                        if (textBlinkVisible)
                            timeCurrentView.setVisibility(View.VISIBLE);
                        else
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        textBlinkVisible = !textBlinkVisible;
                    }
                }
            }
    );

    // Updates the seek bar and the current time every second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Reposts itself every 1000 ms only while the service reports playing, so it stops by
        // itself after a pause or stop. onStop removes pending runs. With a seek bar it updates
        // both the bar and the time and posts on the bar; otherwise it updates only the time and
        // posts on the time view.
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
                return;
            }

            int seekPosition = audioService.getPosition();
            if (seekPosition != -1)
                setCurrentTime(TimeFormatter.format(seekPosition));
            else
                setCurrentTime("0:00");
            if (audioService.isPlaying())
                timeCurrentView.postDelayed(progressUpdater, 1000);
        }
    };

    private boolean textBlinkVisible = false;
    /**
     * Created with the activity on the main thread. Background-task callbacks post their dialog
     * work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Applies the mode to the service and to this playlist and stores its name under REPEAT_MODE.
     * The toast appears only for a non-empty message, so options-menu changes, which pass null,
     * are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist object, which may be the same
     * instance, and stores the name under PLAYLIST_MODE. A null or empty message gives no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist ressedPlaylist;
        if (audioService != null)
            ressedPlaylist = audioService.getPlaylist();
        else
            ressedPlaylist = null;
        if (ressedPlaylist != null)
            ressedPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Pause is shown only when the argument is true and the service is on this playlist. Otherwise
     * play is shown. For example, a Playing broadcast passes true and shows pause, while Stopped
     * passes false and shows play. Both buttons are looked up once and cached.
     */
    private void updatePlayButtons(boolean updateButton)
    {
        boolean shouldEnablePlayButton = false;
        if (updateButton)
            if (isPlayingThisPlaylist())
                shouldEnablePlayButton = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (shouldEnablePlayButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (shouldEnablePlayButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". When the item shows its URL, a space and the URL follow. Without a title only the
     * URL is used. A null item gives an empty name. A non-empty result is wrapped in the
     * listening_to string; otherwise it is "".
     */
    private String nowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                // Show title and source
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Present parts are joined with ", " in the order artist, album, year. For
                // example, title "Song" with only the album "B" gives "Song (B)", and with only
                // the year "2001" gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist)
                    {
                        sb.append(artist);
                        if (hasAlbum)
                        {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasAlbum)
                    {
                        sb.append(album);
                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear)
                        sb.append(year);
                    sb.append(")");
                    title = sb.toString();
                }

                if (item.showsUrl())
                {
                    if (title.length() > 0)
                        nowPlaying = title + " " + item.url;
                    else
                        nowPlaying = title + item.url;
                }
                else
                    nowPlaying = title;
            }
            else
            {
                String url = item.url;
                if ((url != null) && (url.length() > 0))
                    nowPlaying = item.url;
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then
     * reused.
     */
    private void showToast(String message)
    {
        if ((message == null) || (message.length() <= 0))
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null)
            return;

        toast.setText(message);
        toast.show();
    }

    /**
     * The time view is looked up on first use and cached until onStop clears related views.
     */
    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * statusText is stored even when the view is missing. It is saved in the instance state and
     * checked by the Stopped and now-playing handlers.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * A swatch of -1 means use the toolbar theme's primary color. If the theme attribute does not
     * resolve, primaryColor keeps its previous value. The play, pause and stop icons are tinted
     * and the title and time text colored with it. onCreate passes -1 and onToolbarSwatchReady
     * passes the text color.
     */
    private void applyToolbarColors(int primarySwatch)
    {
        if (primarySwatch == -1)
        {
            int resid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resid != 0)
            {
                primarySwatch = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, resid));
                primaryColor = primarySwatch;
            }
        }
        else
            primaryColor = primarySwatch;
        secondaryColor = primaryColor;

        int resid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resid != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, resid), primaryColor);

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Records the request, then checks the storage permission. If it is missing, either a
     * rationale dialog leads to the system request or the request is made at once. The request
     * code is the group, 1 to 3, so onRequestPermissionsResult can pick the ringtone type. With
     * permission granted, the group maps to a RingtoneManager type and the request is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        boolean granted = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!granted)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads pendingRequestCode when the button is clicked. It still
                                // holds this request's group because only these handlers and the
                                // results change it.
                                ActivityCompat.requestPermissions(Radio53201.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;    // Drop the request
                                pendingRingtoneType = -1;    // Drop the request
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;    // Drop the request
                        pendingRingtoneType = -1;    // Drop the request
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, l, c);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            return;
        }

        switch (requestCode)
        {
            case 1:  // Ringtone
            {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:  // Notification sound
            {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:   // Alarm sound
            {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestCode = -1;    // Handle the request only once
        pendingRingtoneType = -1;    // Handle the request only once
    }

    /**
     * Stores the request, then explains why settings access is needed. OK opens the system
     * write-settings screen, whose result returns to onActivityResult as REQUEST_SET_RINGTONE.
     * Cancel, back or a tap outside drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // This action string is the platform's manage-write-settings action, and
                        // the package URI opens this app's own page there.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:quavonix.country.radio.ws"));
                        startActivityForResult(intent, REQUEST_SET_RINGTONE);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;    // Drop the request
                        pendingRingtoneType = -1;    // Drop the request
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;    // Drop the request
                pendingRingtoneType = -1;    // Drop the request
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, l, c);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener l,
                                      DialogInterface.OnCancelListener c)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(c);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // After the superclass, this inflates the controls stub, wires the buttons and sets up the
        // list. It then restores saved state, reads the auto-play extra on a fresh start only, and
        // obtains the playlist. The playlist is loaded through the manager when expandable, or
        // built directly when not.
        super.onCreate(savedInstanceState);

        // Setup
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53201_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With -1 as the inflated id, the ViewStub does not overwrite the id of the inflated
            // layout's root.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Here, we make the playlist
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The app label id is resolved once and reused in share texts.
        if (appLabelId == -1)
            appLabelId = AppLabelHelper.getLabelId(this);


        // Assume no instance state
        boolean savedShowingTrackInfo = false;

        // Restore instance state
        boolean gettingTrackInfo = false;
        // These keys mirror onSaveInstanceState. A restored status text is put back into the title
        // view at once.
        if (savedInstanceState != null)
        {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        // Read only on a fresh start. On recreation the same launching intent comes back, and
        // reading it again would replay the track.
        if (startIntent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (!Radio53201_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53201_track_types,
                    R.array.Radio53201_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it is widened
                // to the long.
                long maxAge = 1000 * 60 * 60 * 24;  // 1 day in milliseconds
                // While the track-info dialog is shown or being fetched, an age limit of 0 is
                // passed to the manager.
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that is not expandable is built synchronously from the resource
                // arrays and shown with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio53201/radio_playlist_328279_271569_53201";
                expander = expander.withResources(this, R.array.Radio53201_track_files,
                        R.array.Radio53201_track_titles,
                        R.array.Radio53201_track_descriptions,
                        R.array.Radio53201_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is still busy from an earlier instance. A fresh start recomputes
            // expandability, while recreation keeps the saved flags. The result reaches the
            // receiver that onStart registers.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio53201_track_types,
                        R.array.Radio53201_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio53201_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        }

        // Make sure the volume buttons only affect the audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Colors come from the theme until the toolbar swatch callback supplies its own.
        applyToolbarColors(-1);
    }

    /**
     * Codes 1 to 3 are the context-menu groups used as request codes, and the row comes from
     * pendingRingtoneType. Both pending fields are cleared after every result, including codes
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:  // Ringtone
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:  // Notification
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:  // Alarm
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;    // Handle the request only once
        pendingRingtoneType = -1;    // Handle the request only once
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Maps the three RingtoneManager types to their labels for error toasts. Any other value
     * throws IllegalArgumentException; the callers here pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int nameResource;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                nameResource = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                nameResource = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                nameResource = R.string.alarm_sound;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResource);
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. A live stream cannot be used,
     * and the ringtone type also needs telephony. The item, the playlist folder and the type then
     * go to SetRingtoneService. Its outcome broadcasts reach SetRingtoneReceiver, which takes no
     * action.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (item.source.isLive())
                        Toast.makeText(Radio53201.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(Radio53201.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else
                    {
                        // Start and let the service do the work
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(Radio53201.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Radio53201.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(Radio53201.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * The running track-info task, which may be a Downloader, an AssetInfoTask or a
     * RemoteInfoLoader. Cancelling the waiting dialog and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the result dialog is meant to be up. It is saved so onCreate can tell the manager
     * to load with an age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Set from Downloader status callbacks, so it is volatile for visibility across threads.
     * hasNewTrackInfo compares a stream URL with it, and the stream is fetched again unless the
     * two strings are equal.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the description, restored after layout and saved only while the result
     * dialog shows.
     */
    int trackInfoScrollY;

    /**
     * Clears the pending task and item at once, then posts to the main thread. There it removes
     * the waiting dialog and fills the dialog fields from the item and any listener stats. Artist,
     * album and year are blanked, and the result dialog is shown.
     */
    private void showTrackInfo(AudioItem item, ListenerStats stats)
    {
        pendingTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            final AudioItem podcast = item;
            handler.post(new Runnable()
            {
                public final void run()
                {
                    Radio53201.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

                    String shoutcastInfo = "";
                    if (stats != null)
                    {
                        // The stats are compared by reference with the shared empty instance. With
                        // real stats, the song title is added below the track title after two line
                        // separators, and the status and listener counts fill the stats section.
                        if (stats != ListenerStats.empty())
                        {
                            String eol = System.getProperty("line.separator");
                            String note = stats.getSongTitle();
                            if (note.length() > 0)
                                trackTitle = podcast.title + eol + eol + note;
                            else
                                trackTitle = podcast.title;
                            // A nonzero online value selects the online status text, and 0 selects
                            // the offline text.
                            int statusResid = (stats.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                            shoutcastInfo = getString(statusResid) + eol +
                                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol +
                                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol +
                                    getString(R.string.metadata_max_listeners, stats.maxListeners) + eol +
                                    getString(R.string.metadata_bitrate, stats.bitrate);
                        }
                        else
                            trackTitle = podcast.title;
                    }
                    else
                        trackTitle = podcast.title;
                    trackShoutcast = shoutcastInfo;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = podcast.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrackInfo(podcast.url);
                }
            });
        }
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml. A null URL returns false.
     */
    private boolean hasNewTrackInfo(String url)
    {
        boolean changed = false;
        if (url != null)
            if (!url.equals(lastBadHtml))
                changed = true;

        return changed;
    }

    /**
     * The result dialog inflates its layout once and keeps the view so onPrepareDialog can fill
     * it. OK and cancel both clear showingTrackInfo. Cancelling the waiting dialog cancels the
     * pending task and uses removeDialog, so the next show builds a fresh dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                return builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    public final void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_WAIT_FOR_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dlg)
                            {
                                if (pendingTask != null)
                                {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                }
                            }
                        });
                return progress;
            }
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * Runs on every showDialog. For the result dialog it fills each section; an empty field hides
     * its heading, divider and text. For the waiting dialog it starts the fetch suited to the
     * item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                // Set title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if ((trackTitle != null) && (trackTitle.length() > 0))
                        titleText.setText(trackTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                // Set artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Set album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Set year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Set Shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Set description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description is laid out.
                        // The offset is 0 for a new result, or the saved value after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(
                                    new Runnable()
                                    {
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }

        else if (dialogId == DIALOG_WAIT_FOR_TRACK_INFO)
        {
            // With no item to fetch, the waiting dialog is removed in a posted runnable, after the
            // current show call returns.
            if (trackInfoItem == null)
            {
                if (handler != null)
                    handler.post(
                            new Runnable()
                            {
                                public final void run()
                                {
                                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                }
                            });
                return;
            }

            final String url = trackInfoItem.url;

            final AudioItem podcast = trackInfoItem;
            // A live stream is fetched with Downloader unless hasNewTrackInfo returns false, in
            // which case the dialog shows with empty stats at once. A status code of -1 or -3
            // records the status text. A non-empty result clears it, and an empty result shows the
            // dialog without stats.
            final boolean isLive = podcast.source.isLive();

            if (isLive)
            {
                if (hasNewTrackInfo(url))
                {
                    trackInfoItem = podcast;
                    pendingTask = new Downloader(
                            new Downloader.ResultListener()
                            {
                                public final void onStatus(String statInfo, int code)
                                {
                                    if ((code == -1) || (code == -3))
                                        lastBadHtml = statInfo;
                                }

                                public final void onResult(ListenerStats stats)
                                {
                                    boolean isDone = (stats != ListenerStats.empty());
                                    if (isDone)
                                    {
                                        lastBadHtml = null;
                                        showTrackInfo(podcast, stats);
                                    }
                                    else
                                    {
                                        showTrackInfo(podcast, null);
                                    }
                                }
                            });
                    pendingTask.execute(new String[]{url});
                }
                else
                    showTrackInfo(podcast, ListenerStats.empty());
            }
            else
            {
                // Files use the metadata callback, which fills artist, album and year and blanks
                // them when info is null.
                trackInfoItem = podcast;
                InfoCallback listener = new InfoCallback()
                {
                    public final void onTrackInfo(TrackInfo info)
                    {
                        // Arrives on the main thread. Artist, album and year come from the file's
                        // metadata, and are cleared when it has none.
                        pendingTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        trackTitle = podcast.title;
                        trackArtist = (info != null) ? info.artist : "";
                        trackAlbum = (info != null) ? info.album : "";
                        trackYear = (info != null) ? info.year : "";
                        trackShoutcast = "";
                        trackDescription = podcast.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Assets are read through AssetManager.openFd, with the path prefixed by the
                // playlist folder when one is set. For example, folder "music" and URL "a.mp3"
                // give "music/a.mp3". openFd throws IOException for missing or compressed assets.
                // Then the state is cleared and an error toast is posted.
                if (podcast.isAsset())
                {
                    pendingTask = new AssetInfoTask(listener);
                    try
                    {
                        AssetManager assets = getAssets();

                        String path = podcast.url;
                        String folder = playlist != null ? playlist.folder : null;
                        if ((folder != null) && !"".equals(folder))
                        {
                            StringBuilder sb = new StringBuilder(folder);
                            sb.append("/");
                            sb.append(path);
                            path = sb.toString();
                        }
                        AssetFileDescriptor statInfo = assets.openFd(path);

                        pendingTask.execute(new AssetFileDescriptor[]{statInfo});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                            handler.post(
                                    new Runnable()
                                    {
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                            Toast.makeText(Radio53201.this, getString(R.string.error_could_not_get_track_info, podcast.title),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                    }
                }
                else
                {
                    // Tracks that are neither live nor assets have their metadata read from the
                    // URL by RemoteInfoLoader.
                    pendingTask = new RemoteInfoLoader(listener);
                    pendingTask.execute(new String[]{url});
                }
            }
        }
    }

    /**
     * The share action, when enabled, is always shown with its icon; otherwise it is removed. The
     * refresh item is kept only when needRefreshAction is true, and its reference lets
     * updateRefreshMenu start progress, including progress deferred before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean rv = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share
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
            // Not allowed
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                updateRefreshMenu();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        rv = super.onCreateOptionsMenu(inflater, menu, false);

        return rv;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A vibrant color of -1 leaves the controls background as it is. The text color is passed on,
     * where -1 again means theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int toolbarTextColor)
    {
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(toolbarTextColor);
    }

    /**
     * Shuffle choices are silent. Repeat choices need a playlist and otherwise fall to the
     * superclass. Go-to-current always reports no current track. Refresh saves the scroll state
     * before expanding. Stop is consumed even while unbound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Intent intent;

        switch (item.getItemId())
        {
            // Actions
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleOn, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleOff, null);
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatOff, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatOne = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatOne, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatAll = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatAll, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null,
                            Radio53201.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.share:
            {
                String msg = "";
                // The service's now-playing text is used unless it is empty or equals the no_track
                // string, and the track URL is appended after a space when the item shows it. For
                // example, text "X" with URL u gives the listening_to text for X, a space, then u.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);

                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.showsUrl())
                    {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += track.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    msg = nowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelId));

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

                startActivity(intent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncPlaylistWithService(Playlist to)
    {
        // The index check runs only when the service's playlist is not equal to this one.
        // isEqualTo is given the field, which callers pass in as the argument. A different
        // playlist id returns without any handover. When the service's current index no longer
        // points at its current item, that item is looked up in the new list by item and then by
        // URL. For example, an item found at 5 sets the current index to 5. An invalid index
        // leaves the current index as it is.
        if ((audioService == null) || (to == null))
            return;

        Playlist tempTo = audioService.getPlaylist();
        if (tempTo != null)
        {
            Playlist.prepare();
            boolean isEqual = tempTo.isEqualTo(playlist);
            if (!isEqual)
            {
                boolean isSamePlaylist = tempTo.isSamePlaylist(to);
                if (!isSamePlaylist)
                    return;

                int index = tempTo.getCurrentIndex();
                boolean isSameItem = (index != -1) && AudioItem.areSame(tempTo.getItem(index), audioService.getCurrentItem());
                if (!isSameItem)
                {
                    AudioItem sourceItem = audioService.getCurrentItem();
                    if (sourceItem != null)
                    {
                        index = to.indexOf(sourceItem);
                        if (index == -1)  // Try matching by URL
                            index = to.indexOfUri(sourceItem.url);
                    }
                    else
                        index = -1;
                }

                // Set current index if it changed
                if (to.isValidIndex(index))
                    to.setCurrentIndex(index);
            }
            // The playback state is copied only when the service already had a playlist. In every
            // case the new playlist is then handed to the service.
            to.playbackState = audioService.getState();
        }

        audioService.setPlaylist(to);
        audioService.playerType = 3;
    }

    /**
     * Handles the manager's replies. A loaded playlist is adopted, synced to the service, shown
     * and saved again. NOT_LOADED starts an expansion, and EXPANDED adopts the result and stops
     * refresh progress. SAVED takes no action. An ERROR status hides the progress only for an
     * expanding failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("quavonix.country.radio.ws.Radio53201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced, so the service is compared with the old
                // list. It is true when the service has no playlist or has this same one.
                boolean pushToAudioService = false;
                if (audioService != null)
                {
                    Playlist tempTo = audioService.getPlaylist();
                    if ((tempTo == null) || tempTo.isSamePlaylist(playlist))
                        pushToAudioService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the previous shuffle mode carries over.
                // Repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio53201_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist == null)
                    return;

                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncPlaylistWithService(playlist);

                refreshPlaylistView();

                // The loaded playlist is written back to the same file right after loading.
                savePlaylist();

                if (pushToAudioService)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                syncPlayerState();

                if (audioService != null)
                    if (isPlayingThisPlaylist())
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            blinker.start();
            }
            else if ("quavonix.country.radio.ws.Radio53201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("quavonix.country.radio.ws.Radio53201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean pushToAudioService = false;
                if (audioService != null)
                {
                    Playlist tempTo = audioService.getPlaylist();
                    if ((tempTo == null) || tempTo.isSamePlaylist(playlist))
                        pushToAudioService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio53201_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (pushToAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
            }
            else if ("quavonix.country.radio.ws.Radio53201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("quavonix.country.radio.ws.Radio53201.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    // The status extra must be the name of a PlaylistStatus constant; any other
                    // non-null value makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                }
            }
        }

    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart for the set and error outcomes of the ringtone service. Both branches
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position and playback indices whenever the activity leaves the
        // foreground.
        savePlaylistState();

        retainingInstance = false;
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change retain is under way. onPause clears the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);


        // The item is saved only while a fetch is wanted. onCreate treats its presence as a fetch
        // under way.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        // The key spellings here must match the reads in onCreate. The scroll offset is saved only
        // while the result dialog shows; otherwise onCreate restores the default 0.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        // For an expandable playlist this resumes ads and acts on the manager's last status.
        // EXPANDED expands again, SAVED reloads the file with a one-day limit, and any other
        // status does nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Radio53201_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                long maximumAgeMillis = 1000 * 60 * 60 * 24;  // 1 day in milliseconds
                loadPlaylist(maximumAgeMillis);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binds the player with a START intent unless a bind is already pending or done. It binds
        // the cache service, registers each receiver only while its field is null so none is
        // registered twice, and then syncs the UI, which does nothing until the service connects.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
            if (!serviceBinding)
            {
                serviceBinding = true;
                Intent binderIntent = new Intent("quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class);
                binderIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
                bindService(binderIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        // cacheBound stores whether bindService succeeded, not whether the connection has arrived.
        if (!cacheBound)
            cacheBound = bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);


        IntentFilter filter;
        if (audioReceiver == null)
        {
            filter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            // Set filter
            filter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            // Set filter
            filter = new IntentFilter("quavonix.country.radio.ws.Radio53201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.country.radio.ws.Radio53201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.country.radio.ws.Radio53201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.country.radio.ws.Radio53201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.country.radio.ws.Radio53201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        syncPlayerState();
    }

    @Override
    protected void onStop()
    {
        // Pending progress and blink callbacks are removed first, while the view references still
        // exist. An expandable playlist is saved unless the manager is already saving. The sync
        // task is cancelled, both services are unbound and the receivers unregistered. The cached
        // title and seek views are cleared so the next start looks them up again, and the refresh
        // progress is hidden.
        super.onStop();
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinker != null)
        {
            blinker.stop();
        }

        if (playlistExpandable)
            if (!Radio53201_PlaylistManager.isSaving(this))
                savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }


        // Unregister receivers
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Supplies the screen's layout when the parent class asks for content.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container once delayed ad loading is allowed.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running track-info task and drops the item and service references before the
        // activity is destroyed.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }


    // Intent processing

    private AudioServiceReceiver audioReceiver;

    /**
     * Set by playerConnection and cleared in onDestroy. Almost every handler checks it for null
     * before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Ignores every broadcast unless the service is on this playlist. A state change updates the
     * controls for the new state, then resyncs the cache records and redraws the list. Position
     * changes update the time and bar, text changes update the title, and errors show their
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only if this playlist is active
            if (!isPlayingThisPlaylist())
                return;

            if ("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(message))
                {
                    // Resets the bar and time, shows play, and stops blinking with the time forced
                    // visible. The title is cleared unless it is null or already the no_track
                    // text.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                            break;
                        }

                        setTrackTitle("");
                        break;
                    }
                    // Takes the title from the service, shows pause, stops blinking and resets the
                    // progress display.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Update UI
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    // syncPlayerState restarts the once-a-second progress updates and refreshes
                    // the title if its view was cleared.
                    case Playing:
                    {
                        syncPlayerState();

                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // Pausing starts the blinking time display. Playing and preparing stop it.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    }

                    default:
                        break;
                }
                // Runs after every state change so the cache records' PLAYING, PAUSED or STOPPED
                // marks follow the player.
                syncCache();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0, so the display shows "0:00".
                    int seekPosition = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            }
            else if ("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows the no_track string. For non-empty text, the title is blanked
                // when the service is stopped and the current title is not no_track; for example,
                // stopped with title "Song" and new text "Song2" shows "".
                String message = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
                if ((message == null) || (message.length() == 0))
                    message = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    message = "";
                }
                setTrackTitle(message);
            }
            else if ("quavonix.country.radio.ws.broadcast.ERROR".equals(action))
            {
                // A null error message leaves the title unchanged.
                String message = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

}
