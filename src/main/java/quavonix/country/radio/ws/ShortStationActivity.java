package quavonix.country.radio.ws;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The screen of a station that only shows its playlist: its playlist from its manager, playback of
 * a row through AudioService, and the track info of a row's context menu. A station gives its
 * resources, its manager's calls and its track-info helpers.
 */
public abstract class ShortStationActivity extends AndromoActivity
		implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static final String EXTRA = "quavonix.country.radio.ws.PlaylistManager.extra.";

	private final String playlistFile;
	private final String playlistId;
	private final int titleRes;
	private final int rowLayout;
	private final int filesRes;
	private final int titlesRes;
	private final int descriptionsRes;
	private final int typesRes;
	private final Handler handler = new Handler();
	private Playlist playlist;
	private AudioListAdapter adapter;
	private AudioService audioService;
	private int pendingPlay = -1;

	TrackInfoTask trackInfoTask;
	AudioItem pendingItem;
	/** The stream URL whose stats page failed last; its stats are not fetched again. */
	volatile String lastBadHtml;
	private View trackInfoView;
	/** Set by the track-info helpers when they show dialog 2. */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			if (pendingPlay >= 0) {
				onItemClick(pendingPlay);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String broadcast = getManagerActionPrefix() + "broadcast.";
			if ((broadcast + "PLAYLIST_LOADED").equals(action) || (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
				Playlist loaded = getManagerPlaylist();
				if (loaded != null) {
					playlist = loaded;
					adapter.setPlaylist(playlist);
				}
			} else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action) || ((broadcast + "ERROR").equals(action)
					&& PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(EXTRA + "STATUS")))) {
				expandPlaylist();
			}
		}
	};

	ShortStationActivity(String playlistFile, String playlistId, int titleRes, int rowLayout, int filesRes,
			int titlesRes, int descriptionsRes, int typesRes) {
		this.playlistFile = playlistFile;
		this.playlistId = playlistId;
		this.titleRes = titleRes;
		this.rowLayout = rowLayout;
		this.filesRes = filesRes;
		this.titlesRes = titlesRes;
		this.descriptionsRes = descriptionsRes;
		this.typesRes = typesRes;
	}

	/** The action prefix of the station's playlist manager. */
	abstract String getManagerActionPrefix();

	/** The station's playlist manager class. */
	abstract Class<?> getManagerClass();

	/** The manager's intent that loads the saved playlist file. */
	abstract Intent createLoadIntent(String filename);

	/** The playlist the manager holds. */
	abstract Playlist getManagerPlaylist();

	/** Hands the manager the playlist it then expands. */
	abstract void setManagerPlaylist(Playlist playlist);

	/** The listener of a live stream's stats page lookup. */
	abstract Downloader.ResultListener createStatsListener(AudioItem item);

	/** The callback of an asset's or a remote file's metadata lookup. */
	abstract InfoCallback createInfoCallback(AudioItem item);

	/** Shows only the item's title and description, when its asset can't be opened. */
	abstract Runnable createNoInfoTask(AudioItem item);

	/** Tells that there is no item to look up. */
	abstract Runnable createErrorTask();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(this));
		adapter = new AudioListAdapter(this, this, this, playlist, rowLayout);
		recycler.setAdapter(adapter);

		if (savedInstanceState != null) {
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		}

		// A saved copy older than 24 h is stale, and the manager then answers PLAYLIST_NOT_LOADED.
		Intent load = createLoadIntent(playlistFile);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		startService(load);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
		setToolbarTitle(titleRes);
	}

	@Override
	protected void onStart() {
		super.onStart();
		String broadcast = getManagerActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
		filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
		filter.addAction(broadcast + "PLAYLIST_EXPANDED");
		filter.addAction(broadcast + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		bindService(new Intent("quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class),
				audioConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioConnection);
		audioService = null;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	/** Expands the arrays into the playlist in the manager, which saves it afterwards. */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = playlistId;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		setManagerPlaylist(expander.build());
		Intent intent = new Intent(getManagerActionPrefix() + "action.EXPAND", null, this, getManagerClass());
		intent.putExtra(EXTRA + "FILES_RES_ID", filesRes);
		intent.putExtra(EXTRA + "TITLES_RES_ID", titlesRes);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsRes);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesRes);
		intent.putExtra(EXTRA + "FILENAME", playlistFile);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/** Plays the row's track; before the service is bound, it plays once the binding is made. */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		if (audioService == null) {
			pendingPlay = position;
			return;
		}
		pendingPlay = -1;
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", position);
		startService(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
		if (menuItem.getGroupId() != 6 || item == null) {
			return super.onContextItemSelected(menuItem);
		}
		pendingItem = item;
		showDialog(3);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					clearTrackInfoTask();
					removeDialog(3);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 2 shows the track info fields. Dialog 3 starts the lookup of the pending item: a live
	 * stream's listener stats (unless its stats page failed last time), a bundled asset's or a
	 * remote file's metadata.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			updateTrackInfoViews();
		} else if (id == 3) {
			AudioItem item = pendingItem;
			if (item == null) {
				handler.post(createErrorTask());
			} else if (item.source.isLive()) {
				if (item.url != null && !item.url.equals(lastBadHtml)) {
					trackInfoTask = new Downloader(createStatsListener(item));
					trackInfoTask.execute(item.url);
				} else {
					showTrackInfo(item, ListenerStats.empty());
				}
			} else if (item.isAsset()) {
				try {
					trackInfoTask = new AssetInfoTask(createInfoCallback(item));
					trackInfoTask.execute(getAssets().openFd(playlist.folder + "/" + item.url));
				} catch (IOException e) {
					clearTrackInfoTask();
					handler.post(createNoInfoTask(item));
				}
			} else {
				trackInfoTask = new RemoteInfoLoader(createInfoCallback(item));
				trackInfoTask.execute(item.url);
			}
		}
	}

	/**
	 * Shows a live stream's listener stats (none when stats is ListenerStats.empty()) in dialog 2.
	 * May be called from a background listener: the dialog work is posted.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		clearTrackInfoTask();
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				if (stats != null && stats != ListenerStats.empty()) {
					String delim = System.getProperty("line.separator");
					if (stats.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + delim + delim + stats.getSongTitle();
					}
					trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + delim
							+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + delim
							+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + delim
							+ getString(R.string.metadata_max_listeners, stats.maxListeners) + delim
							+ getString(R.string.metadata_bitrate, stats.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				updateTrackInfoViews();
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/** The lookup is over: no task to cancel, no pending item. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** Fills dialog 2's views from the track info fields, scrolled to the top. */
	void updateTrackInfoViews() {
		if (trackInfoView == null) {
			return;
		}
		((TextView)trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null
				&& trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}

	/** Shows or hides a section of dialog 2: shown only when its text is not empty. */
	private void showSection(int headingId, int lineId, int textId, String text) {
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}
}
