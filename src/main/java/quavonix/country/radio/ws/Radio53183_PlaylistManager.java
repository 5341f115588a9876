/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Expanding and saving work on the static
 * currentPlaylist, so a successful load (or setCurrentPlaylist) has to come first. Every status
 * change goes through setStatus, which mirrors it into SharedPreferences, where the static
 * isLoading, isExpanding and isSaving helpers read it from other components. A cancel request is
 * handled in onStartCommand on the main thread: it sets flags on the live loader and expander, and
 * the worker checks those flags once its current step ends.
 */
package quavonix.country.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import quavonix.country.radio.ws.Playlist.PlaylistExpander;
import quavonix.country.radio.ws.Playlist.PlaylistLoader;
import quavonix.country.radio.ws.Playlist.PlaylistLoader.LoaderState;

public class Radio53183_PlaylistManager extends IntentService
{
  private static final String ACTION_LOAD = 
      "quavonix.country.radio.ws.Radio53183.PlaylistManager.action.LOAD";    

  private static final String ACTION_EXPAND =
      "quavonix.country.radio.ws.Radio53183.PlaylistManager.action.EXPAND";
  
  private static final String ACTION_SAVE =
      "quavonix.country.radio.ws.Radio53183.PlaylistManager.action.SAVE";
  
  /**
   * Public so callers can start the service with it; it takes effect in onStartCommand, not in the
   * queue.
   */
  public static final String ACTION_CANCEL =
      "quavonix.country.radio.ws.Radio53183.PlaylistManager.action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers in this process get them; LOADED carries
   * the filename and playlist id, and ERROR and NOT_LOADED carry the status name.
   */
  public static final String BROADCAST_PLAYLIST_LOADED =
      "quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
      "quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_EXPANDED =
      "quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  public static final String BROADCAST_PLAYLIST_SAVED =
      "quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.PLAYLIST_SAVED";

  public static final String BROADCAST_ERROR =
      "quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.ERROR";
  
  /**
   * Extra keys use a shorter prefix without the Radio53183 segment, so they do not start with
   * getPrefix().
   */
  private static final String EXTRA_FILES_RES_ID =
      "quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID";
  
  private static final String EXTRA_TITLES_RES_ID =
      "quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
  
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  private static final String EXTRA_FILENAME =
      "quavonix.country.radio.ws.PlaylistManager.extra.FILENAME";
  
  private static final String EXTRA_PLAYLIST_ID =
      "quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_MAX_AGE_MILLISECS =
      "quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_STATUS =
      "quavonix.country.radio.ws.PlaylistManager.extra.STATUS";
  
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Explicit intent for this service; without the age extra, onHandleIntent would default to one
   * day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio53183_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 disables the staleness check.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Common prefix of every action and broadcast string above.
   */
  public static String getPrefix()
  {
    return "quavonix.country.radio.ws.Radio53183.PlaylistManager.";
  }
  
  /**
   * Volatile because the worker thread assigns them while onStartCommand and onDestroy read and
   * cancel them on the main thread.
   */
  private volatile PlaylistLoader loader;
  
  private volatile PlaylistExpander expander;
  
  /**
   * Set only by a cancel request and never cleared here, so later LOAD or EXPAND intents on this
   * instance report cancelled.
   */
  private volatile boolean cancelled;
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * Static so it outlives each service instance; load, expand and setCurrentPlaylist replace it,
   * and expand and save read it.
   */
  private static volatile Playlist currentPlaylist;
  
  public Radio53183_PlaylistManager()
  {
    super("Radio53183_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader busy saving is left alone, so a save under way is not cut short; an active expander
    // is always cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && 
        (loader.isPending() || loader.isRunning()))
    {
      loader.state = LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
    {
      return;
    }
    final String action = intent.getAction();
    
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Default when the extra is absent: 24*60*60*1000 = 86,400,000 ms.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
      Playlist playlist = null;
      if (filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else
      {
        playlist = loadPlaylist(filename, maxAge);
        // The expander may be left over from an earlier expand on this instance, and its cancelled
        // flag also counts here.
        if (cancelled || 
            (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null)
        {
          if (playlist != null)
          {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast goes out, so receivers that call getCurrentPlaylist see
            // the new playlist.
            currentPlaylist = playlist;
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
          }
        }
        else
        {
          // The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
          // when the loader failed without throwing.
          Intent playlistNotLoadedIntent = new Intent();
          playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
        }
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Snapshot, so a concurrent setCurrentPlaylist cannot swap the source partway through.
      Playlist sourcePlaylist = currentPlaylist;
      Playlist resultPlaylist = null;
      boolean saveAfterExpanding = false;
      int filesResId = 0;
      int titlesResId = 0;
      int trackDescriptionsId = 0;
      int trackTypesResId = 0;
      String filename = null;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else
      {
        String playlistId = sourcePlaylist.id;
        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        trackDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test; savePlaylist then rejects it and reports ERROR_SAVING.
        saveAfterExpanding = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // Returning early here skips the expansion and every later broadcast.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else if (sourcePlaylist != null)
        {
        	Resources resources = getResources();
            if (resources != null)
            {
              // Kept in the field so onStartCommand and onDestroy can cancel it mid-expand.
              expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (expander != null)
              {
                // Each id must name a string-array resource; the default 0 makes getStringArray
                // throw Resources.NotFoundException, which nothing here catches.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] trackDescriptions = resources.getStringArray(trackDescriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.options = sourcePlaylist.options;
                expander.parameters = sourcePlaylist.parameters;
                expander.settings = sourcePlaylist.settings;
                expander.properties = sourcePlaylist.properties;
                resultPlaylist = expander.expand(files, titles, trackDescriptions, trackTypes).build();
              }
            }
          }

        // Only the expander's own flag is checked here; a cancel request reaches this point
        // through expander.cancel().
        if ((expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (resultPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, before currentPlaylist is swapped below.
          AudioService.onPlaylistExpanded(resultPlaylist);

          if (resultPlaylist != null)
          {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = resultPlaylist;
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
            localBroadcastManager.sendBroadcast(playlistExpandedIntent);
          }

          // Save requested so save current playlist.
          if (saveAfterExpanding)
          {
            // Runs after the EXPANDED broadcast, so receivers see EXPANDED before SAVING, then
            // SAVED or ERROR_SAVING.
            savePlaylist(resultPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      // SAVE does not check the cancelled flag.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    else if (ACTION_CANCEL.equals(action))
    {
      // Dummy action. Sending this intent interrupts
      // any current operations.
    }
  }

  // N.B. This method does not validate the arguments.
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist loadedPlaylist = null;
    loader = new PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before loading, so load time does not add to the age: with maxAge 86,400,000 and a
        // timestamp 25 h old, age is 90,000,000, which is over the limit, so the status becomes
        // STALE; a future timestamp gives a negative age and is also stale.
        long referenceTime = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled or failed load returns null and leaves the status unchanged.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long age = referenceTime - loader.timestamp;
          if (maxAge > 0 && (age < 0 || age > maxAge))
          {
            // Loaded playlist is too old.
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            loadedPlaylist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent sets currentPlaylist and
            // broadcasts LOADED.
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel acts at once
    // instead of waiting behind the running request; the cancel intent itself still reaches
    // onHandleIntent, which does nothing with it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
      {
        loader.state = LoaderState.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      // Stop ourselves and discard any pending actions.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Reads the preferences file and key that setStatus writes; mode 0 is MODE_PRIVATE, and valueOf
   * throws IllegalArgumentException if the stored text is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "quavonix.country.radio.ws.Radio53183.PlaylistManager", 0);
    if (prefs != null && prefs.contains("STATUS"))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING also counts as saving here.
   */
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
    
  /**
   * hasError is cleared only after save returns, so a null playlist, a null or empty filename, or
   * an IOException each end in ERROR_SAVING and an error broadcast; the new loader replaces the
   * field, and onDestroy leaves it running while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String saveFilename)
  {
    boolean hasError = true;
    if (playlist != null && saveFilename != null && !"".equals(saveFilename))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, saveFilename);
          hasError = false;
          setStatus(PlaylistStatus.SAVED);

          Intent playlistSavedIntent = new Intent();
          playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          playlistSavedIntent.putExtra(EXTRA_FILENAME, saveFilename);
          localBroadcastManager.sendBroadcast(playlistSavedIntent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    if (hasError)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(saveFilename, null);
    }
  }
  
  /**
   * The status extra comes from the field, so setStatus must run first, as every caller does.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(errorIntent);
  }
  
  /**
   * commit writes synchronously, so a getStatus call from another component sees the new value
   * once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(
        "quavonix.country.radio.ws.Radio53183.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }    
  }
}
