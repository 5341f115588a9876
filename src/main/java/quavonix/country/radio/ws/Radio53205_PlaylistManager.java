/*
 * Runs playlist work queued as intents: LOAD reads a playlist file and checks its age, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. Each outcome goes out as a local broadcast carrying some of a filename, a
 * playlist id and a status name. The current playlist sits in a static field read through
 * getLoadedPlaylist. Each step's status is also persisted to shared preferences so other
 * components can poll it through readStatus and the is... helpers. A CANCEL intent takes effect at
 * once in onStartCommand by flagging the running loader and expander.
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

/**
 * As an IntentService it handles one intent at a time on a single worker thread and stops itself
 * when the queue is empty, so instance fields last only for one batch of intents.
 */
public class Radio53205_PlaylistManager
  extends IntentService
{
  /**
   * Set in onCreate; every result is sent through it, so broadcasts stay inside this app's
   * process.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Nothing here sets it back to false, so after a CANCEL every later LOAD or EXPAND handled by
   * the same instance ends as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * The expander and loader of the step in progress are kept in fields so onStartCommand and
   * onDestroy can cancel them from the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;

  private volatile Playlist.PlaylistLoader loader;

  /**
   * Static so the playlist outlives each service instance; LOAD and EXPAND replace it on success,
   * and EXPAND and SAVE read it.
   */
  private static volatile Playlist loadedPlaylist;

  /**
   * Last status given to setStatus; the ERROR and PLAYLIST_NOT_LOADED broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio53205_PlaylistManager()
  {
    super("Radio53205_PlaylistManager");
  }

  /**
   * The max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
   */
  static Intent createLoadIntent(Context paramContext, String filename)
  {
    Intent localIntent = new Intent("quavonix.country.radio.ws.Radio53205.PlaylistManager.action.LOAD", null, paramContext, Radio53205_PlaylistManager.class);
    localIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", filename);
    localIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  public static String getActionPrefix()
  {
    return "quavonix.country.radio.ws.Radio53205.PlaylistManager.";
  }

  /**
   * Returns null when the loader is cancelled or fails, or when the file is stale, missing or
   * unreadable. Only the stale, missing and unreadable cases change the status; a cancelled or
   * failed loader leaves whatever the caller set. On success AudioService is told before the
   * caller broadcasts.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    long startMillis;
    Playlist playlist = null;
    try
    {
      if (this.loader != null)
      {
        startMillis = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        {
          playlist = null;
        }
        else
        {
          // A positive maximum age rejects files that are too old or dated in the future
          long ageMillis = startMillis - this.loader.timestamp;
          // Example: maxAgeMillis 86400000 with a file stamped one hour before start gives
          // ageMillis 3600000, which is accepted; a stamp 10 ms after start gives -10, which is
          // stale; maxAgeMillis 0 skips both tests.
          if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
          else
          {
            playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
    }
    catch (FileNotFoundException localFileNotFoundException)
    {      
      // A missing file is reported by status alone, with no stack trace.
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;  
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return null;      
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status is stored; valueOf throws IllegalArgumentException if the
   * stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("quavonix.country.radio.ws.Radio53205.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  /**
   * The filename and playlist id extras are added only when non-null, so receivers must allow for
   * either one being absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      localIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      localIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Replaces the shared playlist that EXPAND and SAVE read.
   */
  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }

  /**
   * Goes SAVING then SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
   * null or empty filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast instead.
   */
  private void savePlaylist(Playlist paramPlaylist, String filename)
  {
    if ((paramPlaylist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field where onDestroy sees it; onDestroy does not cancel it while the status
      // is SAVING.
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      try
      {
        if (this.loader != null)
        {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent localIntent = new Intent();
          localIntent.setAction("quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.PLAYLIST_SAVED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(localIntent);
        }
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit writes synchronously, so the persisted value is in place when this returns and a later
   * readStatus sees it.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("quavonix.country.radio.ws.Radio53205.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * Like the two helpers below, this checks the persisted status rather than the field, so it
   * works from any component with a context.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be ready before any intent is handled, since every result broadcast uses it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; otherwise a pending or running loader is marked
    // cancelled. An active expander is cancelled whatever the status.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // Runs on the worker thread for each queued intent; each action first persists its busy status
    // so pollers see it before any work starts.
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      Playlist localPlaylist;
      Intent localIntent;
      if ("quavonix.country.radio.ws.Radio53205.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = paramIntent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
        // Without the extra the max age is 86400000 ms, which is 24 hours; intents from
        // createLoadIntent carry 0 instead.
        long maxAgeMillis = paramIntent.getLongExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty filename fails at once with ERROR_LOADING without creating a loader.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          localPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after loading returns, so a CANCEL that arrives mid-load wins
          // over a playlist that did load.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              localIntent = new Intent();
              localIntent.setAction("quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before the broadcast so a receiver calling getLoadedPlaylist gets this
              // playlist.
              loadedPlaylist = localPlaylist;
              localIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", filename);
              localIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
          }
          else
          {
            // Covers stale, missing, unreadable and failed loads; the STATUS extra tells them
            // apart, and for a failed load it still reads LOADING.
            localIntent = new Intent();
            localIntent.setAction("quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(localIntent);
          }
        }
      }
      else if ("quavonix.country.radio.ws.Radio53205.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on the shared playlist from an earlier LOAD or setLoadedPlaylist; with none, it
        // ends in ERROR_EXPANDING and an ERROR broadcast that carries only the status.
        localPlaylist = loadedPlaylist;
        if (localPlaylist != null)
        {
          String playlistId = localPlaylist.id;
          // All four IDs must name string arrays; a missing extra defaults to 0, which is never a
          // valid resource ID, so getStringArray would throw.
          int filesResId = paramIntent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = paramIntent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
          // Saving needs the flag and a filename other than empty; a null filename passes this
          // test, but savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (paramIntent.getBooleanExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          // A CANCEL already received skips the expansion entirely and returns.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist.id);
            return;
          }
          else
          {
            if (localPlaylist != null)
            {
              Resources localResources = getResources();
              if (localResources != null)
              {
                this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
                if (this.expander != null)
                {
                  String[] files = localResources.getStringArray(filesResId);
                  String[] titles = localResources.getStringArray(titlesResId);
                  String[] descriptions = localResources.getStringArray(descriptionsResId);
                  String[] trackTypes = localResources.getStringArray(trackTypesResId);
                  this.expander.name = localPlaylist.name;
                  this.expander.author = localPlaylist.author;
                  this.expander.description = localPlaylist.description;
                  this.expander.copyright = localPlaylist.copyright;
                  expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // Checked again after expand and build return, so a CANCEL during expansion discards the
          // result.
          if ((this.cancelled) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            if (expandedPlaylist != null)
            {
              // AudioService learns of the new playlist before the EXPANDED broadcast, and the
              // shared playlist is replaced before receivers can read it.
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null)
              {
                Intent localIntent2 = new Intent();
                localIntent2.setAction("quavonix.country.radio.ws.Radio53205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                localIntent2.addCategory("android.intent.category.DEFAULT");
                loadedPlaylist = expandedPlaylist;
                localIntent2.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(localIntent2);
              }
              // The save runs on the same worker thread after the broadcast, so the status moves
              // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
              if (saveAfterExpanding)
                savePlaylist(expandedPlaylist, filename);
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("quavonix.country.radio.ws.Radio53205.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again and handles a null shared playlist or filename itself.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, paramIntent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME"));
      }
      else if ("quavonix.country.radio.ws.Radio53205.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    // A cancel request stops the running loader and expander right away
    if ((paramIntent != null) && ("quavonix.country.radio.ws.Radio53205.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // Handled here rather than in onHandleIntent, because the worker takes intents one at a time
      // and would reach this CANCEL only after the current load or expansion ended.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The intent, CANCEL included, still goes to the superclass, which queues it for
    // onHandleIntent.
    return super.onStartCommand(paramIntent, flags, startId);
  }
}
