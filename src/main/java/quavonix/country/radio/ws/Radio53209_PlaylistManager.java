/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, handling one
 * request at a time and reporting each outcome as a local broadcast. Every step records a status
 * in a field and in private shared preferences, so other components can query progress through the
 * static helpers without an instance. The loaded or expanded playlist sits in a static field that
 * EXPAND and SAVE read, so EXPAND needs a prior successful LOAD or setCurrentPlaylist. CANCEL
 * arrives on the main thread through onStartCommand, which sets a volatile flag and cancels the
 * active loader or expander for the worker to notice.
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

public class Radio53209_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance in the process; written after a successful load or expand and by
	 * setCurrentPlaylist, then read by EXPAND and SAVE.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Broadcasts read this field, while the static queries read the persisted copy; setStatus
	 * keeps the two in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio53209_PlaylistManager() {
		super("Radio53209_PlaylistManager");
	}
	
	/**
	 * Held in fields so onStartCommand and onDestroy, on the main thread, can reach the work
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by CANCEL on the main thread and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("quavonix.country.radio.ws.Radio53209.PlaylistManager.action.LOAD",
				null, context, Radio53209_PlaylistManager.class);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", filename);
		// Zero turns off the age check in loadPlaylist, so a saved file of any age is accepted.
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Both request actions and broadcast names start with this prefix, for example prefix +
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return "quavonix.country.radio.ws.Radio53209.PlaylistManager.";
	}
	
	/**
	 * Returns a playlist only if the file loads, is not cancelled and is fresh enough, and tells
	 * AudioService on success; otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with LOADING left in place after a cancelled or failed load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		
		try {
			// Taken before the load, so time spent reading the file does not count toward the age.
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed()) return playlist;
			
			long age = now - loader.timestamp;
			// Example: a limit of 86400000 and a timestamp 25 hours old gives age 90000000, which
			// is stale; a timestamp in the future gives a negative age, also treated as stale.
			if (maxAgeInMilliseconds > 0
					&& (age < 0 || age > maxAgeInMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				
				return playlist;
			}
			
			playlist = loader.createPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// Must come before the IOException catch because it is a subclass; a missing file is
			// reported as NOT_FOUND rather than as a load error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus of any instance; UNKNOWN when
	 * nothing is stored. Enum valueOf throws IllegalArgumentException for a stored name that is
	 * not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = 
			context.getSharedPreferences("quavonix.country.radio.ws.Radio53209.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Sends ERROR with the current status name; filename and playlist id are added only when
	 * non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(intent);
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING at once; otherwise status
	 * moves SAVING then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus ERROR on I/O
	 * failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null
				|| "".equals(filename)) {
			// TODO: log an error.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader with this saver, under status SAVING, makes onDestroy leave it
		// running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first, then commit writes synchronously so getStatus in another component
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences settings = 
			getSharedPreferences("quavonix.country.radio.ws.Radio53209.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These queries read the persisted status, so callers need only a context, not a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any onHandleIntent, so the broadcast helpers can rely on this being
		// set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stopping the loading thread only makes sense if we're not saving a
	    // file.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Stop expanding the loaded playlist.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread for LOAD, EXPAND and SAVE; CANCEL has already been acted on in
	 * onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if ("quavonix.country.radio.ws.Radio53209.PlaylistManager.action.LOAD".equals(action)) {
			// Persisted before the filename check so isLoadingOrExpanding reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
			// Callers that omit the extra get a one-day limit (86400000 ms).
			final long maxAgeInMilliseconds =
				intent.getLongExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			boolean reportFailure = false;
			
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
				
				// Cancellation is tested before the result, so a cancelled request reports
				// CANCELLED_LOADING through ERROR even if a playlist came back.
				if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					reportFailure = true;
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success, so later EXPAND and
						// SAVE requests work on this one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status extra carries the reason set in loadPlaylist, such as STALE or
					// NOT_FOUND.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				reportFailure = true;
			}
			
			// Only cancellation and a missing filename send ERROR; the not-loaded branch has its
			// own broadcast.
			if (reportFailure) broadcastError(filename, null);
		} else if ("quavonix.country.radio.ws.Radio53209.PlaylistManager.action.EXPAND".equals(action)) {
			// TODO: assert that there's no loading or saving in progress.
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// A local copy, so a concurrent setCurrentPlaylist does not change the base while
			// expanding.
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String baseId = basePlaylist.id;
			
			// Each array id defaults to 0 when absent, and getStringArray throws
			// Resources.NotFoundException for an id with no array, so callers must pass all four.
			final int fileArrayId =
				intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesArrayId =
				intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsArrayId =
				intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesArrayId =
				intent.getIntExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off; a null filename still honours the flag, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(filename) ? false :
				intent.getBooleanExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(basePlaylist.id,
						basePlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(fileArrayId);
						String[] titles = resources.getStringArray(titlesArrayId);
						String[] descriptions = resources.getStringArray(descriptionsArrayId);
						String[] trackTypes = resources.getStringArray(trackTypesArrayId);
						// The expanded playlist inherits the base playlist's root location and
						// incremental file settings.
						expander.rootUrl = basePlaylist.rootUrl;
						expander.rootPath = basePlaylist.rootPath;
						expander.incrementalFilenames = basePlaylist.incrementalFilenames;
						expander.incrementalPaths = basePlaylist.incrementalPaths;
						playlist = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			
			// Cancellation wins even if expand returned a playlist.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, baseId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is told before the broadcast and before the shared playlist is
				// replaced.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("quavonix.country.radio.ws.Radio53209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving runs on this same thread after the broadcast, so PLAYLIST_SAVED or ERROR
				// always follows PLAYLIST_EXPANDED.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, baseId);
			}
		} else if ("quavonix.country.radio.ws.Radio53209.PlaylistManager.action.SAVE".equals(action)) {
			// TODO: assert that there's no loading or expanding in progress.
			setStatus(PlaylistStatus.SAVING);
			
			// With no current playlist, savePlaylist turns SAVING into ERROR_SAVING and broadcasts
			// ERROR.
			savePlaylist(currentPlaylist,
					intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME"));
		} else if ("quavonix.country.radio.ws.Radio53209.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, so CANCEL takes effect while the
	 * worker is busy; the intent is still queued by super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "quavonix.country.radio.ws.Radio53209.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy.
			stopSelf(); // this service has no work to do.
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
