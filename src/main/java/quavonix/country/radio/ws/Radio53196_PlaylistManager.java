/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time, and reports
 * each outcome as a local broadcast. LOAD reads a file through Playlist.PlaylistLoader, rejects
 * stale copies and stores a success in the static currentPlaylist. EXPAND builds a larger playlist
 * from resource string arrays on top of currentPlaylist, and SAVE writes a playlist back through a
 * loader. Every stage goes through setStatus, which also writes the status name to shared
 * preferences so static helpers such as isLoading can read it from other components. CANCEL is
 * acted on in onStartCommand on the main thread, flagging whatever loader or expander is running.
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

public class Radio53196_PlaylistManager extends IntentService
{
	/**
	 * Must stay declared first: the ACTION_ fields below concatenate it during static
	 * initialisation and would see null if it came later. With its trailing dot removed it also
	 * names the preferences file.
	 */
	private final static String PACKAGE_PREFIX = getActionPrefix();
	private final static String EXTRA_PREFIX = "quavonix.country.radio.ws.PlaylistManager.";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String STATUS = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	static final String ACTION_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives this service instance. LOAD, EXPAND and setCurrentPlaylist
	 * replace it, and EXPAND and SAVE read it.
	 */
	private static volatile Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so a later LOAD handled by the same instance is
	 * also reported as CANCELLED_LOADING.
	 */
	private volatile boolean cancelRequested;
	
	public Radio53196_PlaylistManager() 
	{
		super("Radio53196_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file is accepted whatever
	 * its timestamp; the one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String url)
	{
		Intent iLoad = new Intent(Radio53196_PlaylistManager.ACTION_LOAD, null, context, Radio53196_PlaylistManager.class);
		iLoad.putExtra(Radio53196_PlaylistManager.EXTRA_FILENAME, url);
		iLoad.putExtra(Radio53196_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return iLoad;
	}
	
	public static String getActionPrefix()
	{
		return "quavonix.country.radio.ws.Radio53196.PlaylistManager" + ".";
	}

	/**
	 * Returns a playlist only when the read neither failed nor was cancelled and the copy is
	 * fresh. For example, with a max age of 86,400,000 ms and a timestamp 90,000,000 ms before
	 * now, the result is STALE and null. A future timestamp gives a negative age and is also
	 * stale, and a max age of 0 or less skips the check. The loader is kept in the field so that a
	 * cancel can reach it.
	 */
	private Playlist loadPlaylist(String url, long maxAgeMillisecs)
	{
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the read, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, url);
				// A cancelled read sets no status here, so the caller's LOADING stays in place and
				// null is returned. A failed read sets ERROR_LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfEx)
			{
				// Caught ahead of its superclass IOException, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the preferences file that setStatus writes and returns UNKNOWN when no status has been
	 * stored. Enum.valueOf throws IllegalArgumentException for a stored name that is not a
	 * PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sPrefs = contextWrapper.getSharedPreferences(Radio53196_PlaylistManager.PACKAGE_PREFIX.substring(0, Radio53196_PlaylistManager.PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sPrefs != null && sPrefs.contains(Radio53196_PlaylistManager.STATUS))
		{
			result = PlaylistStatus.valueOf(sPrefs.getString(Radio53196_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Carries the current status name, so callers set the status first. The file name and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent iBroadcast = new Intent();
		iBroadcast.setAction(Radio53196_PlaylistManager.ACTION_ERROR);
		iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		iBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			iBroadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			iBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(iBroadcast);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException from the write all end in
	 * ERROR_SAVING plus an error broadcast. Only a completed write sends ACTION_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, and onDestroy leaves this loader alone while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent iBroadcast = new Intent();
					iBroadcast.setAction(ACTION_SAVED);
					iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					iBroadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(iBroadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Uses commit, which writes synchronously, so a static reader in another component sees the
	 * new status once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sPrefs = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sPrefs != null)
		{
			SharedPreferences.Editor e = sPrefs.edit();
			if (e != null)
			{
				e.putString(STATUS, status.name());
				e.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;		
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast uses this manager; the framework runs onCreate before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// A save in progress is left to finish, while a running or pending loader is marked
		// cancelled. The expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
				if (this.loader.isRunning() || this.loader.isPending())
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null)
		{
			if (this.expander.isRunning() || this.expander.isPending())
			{
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				Playlist loaded = null;
				// LOADING is stored before the file name is checked, so it is briefly visible even
				// for a bad intent.
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty file name ends at once with ERROR_LOADING and an error
				// broadcast.
				if (fileName != null && !"".equals(fileName))
				{
					loaded = loadPlaylist(fileName, maxAgeMillisecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Cancellation wins even when a playlist was loaded, so currentPlaylist is kept.
				// An expander left over from an earlier EXPAND in this instance is checked too.
				if (cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (loaded == null)
				{
					// The status sent is the one loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent iBroadcast = new Intent();
					iBroadcast.setAction(Radio53196_PlaylistManager.ACTION_NOT_LOADED);
					iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					iBroadcast.putExtra(EXTRA_STATUS, status.name());
					iBroadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(iBroadcast);
				}
				else
				{
					if (loaded != null)
					{
						Intent iBroadcast = new Intent();
						iBroadcast.setAction(ACTION_LOADED);
						iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = loaded;
		    			iBroadcast.putExtra(EXTRA_FILENAME, fileName);
		    			iBroadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						broadcastManager.sendBroadcast(iBroadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist original = null;
				Playlist expanded = null;
				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever currentPlaylist holds; with none, the intent ends in
				// ERROR_EXPANDING and an error broadcast with no ids.
				original = currentPlaylist;
				if (original != null)
				{
					String playlistId = original.id;
					// Each id defaults to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers pass
					// all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an exactly empty name turns saving off. A missing name still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);						
						return;
					}
					else
					{
						Resources res = null;
						if (original != null)
						{
							res = getResources();
						}
						if (res != null)
						{
							this.expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (this.expander != null)
							{
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the original's id, name,
								// description, genre, author and website.
								this.expander.description = original.description;
								this.expander.genre = original.genre;
								this.expander.author = original.author;
								this.expander.website = original.website;
								expanded = this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand while expand runs, and
					// that takes precedence over a built result.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist; currentPlaylist is replaced
						// with it just below.
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null)
						{
							Intent iBroadcast = new Intent();
							iBroadcast.setAction(ACTION_EXPANDED);
							iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Replaced before the broadcast, then optionally saved under the file
		    				// name from the intent.
		    				currentPlaylist = expanded;
		    				iBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(iBroadcast);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(expanded, fileName);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves currentPlaylist, so with no current playlist the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	 * expander already busy on the worker thread. stopSelf leads to onDestroy, which cancels
	 * again. The intent is still passed on, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelRequested = true;
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
