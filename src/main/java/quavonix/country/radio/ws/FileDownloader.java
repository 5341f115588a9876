/*
 * An IntentService that downloads one URI per queued intent to a file on its worker thread,
 * reporting each stage as a local broadcast. onHandleIntent reads the extras and calls download,
 * which resolves the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING and passes a
 * ProgressListener to HttpDownloader; the listener broadcasts PROGRESS. A cancel arrives on the
 * main thread through onStartCommand (ACTION_CANCEL) or onDestroy, which set the volatile
 * cancelled flags that the worker side reads. When download returns, onHandleIntent sends
 * CANCELLED or DOWNLOADED, or nothing more if download has already broadcast an error.
 */
package quavonix.country.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("unused")
public class FileDownloader extends IntentService {
	
	public final static String ACTION_CANCEL = "quavonix.country.radio.ws.FileDownloader.action.CANCEL";
	public final static String BROADCAST_DOWNLOADING = "quavonix.country.radio.ws.FileDownloader.broadcast.DOWNLOADING";
	public final static String BROADCAST_PROGRESS = "quavonix.country.radio.ws.FileDownloader.broadcast.PROGRESS";
	public final static String BROADCAST_DOWNLOADED = "quavonix.country.radio.ws.FileDownloader.broadcast.DOWNLOADED";
	public final static String BROADCAST_ERROR = "quavonix.country.radio.ws.FileDownloader.broadcast.ERROR";
	public final static String BROADCAST_CANCELLED = "quavonix.country.radio.ws.FileDownloader.broadcast.CANCELLED";
	public final static String EXTRA_FROM_URI = "quavonix.country.radio.ws.extra.FROM_URI";
	public final static String EXTRA_TO_PATH = "quavonix.country.radio.ws.extra.TO_PATH";
	public final static String EXTRA_TIMESTAMP = "quavonix.country.radio.ws.extra.TIMESTAMP";
	public final static String EXTRA_PROGRESS_BYTES = "quavonix.country.radio.ws.extra.PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = "quavonix.country.radio.ws.extra.TOTAL_BYTES";
	public final static String EXTRA_ACCEPT_HEADER = "quavonix.country.radio.ws.extra.ACCEPT_HEADER";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "quavonix.country.radio.ws.extra.UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_OVERWRITE = "quavonix.country.radio.ws.extra.OVERWRITE";
	public final static String EXTRA_ERROR_MESSAGE = "quavonix.country.radio.ws.extra.ERROR_MESSAGE";
	
	/**
	 * Set in onCreate, which must run before any broadcast is sent.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker in onHandleIntent and read by onStartCommand on the main thread, hence
	 * volatile; timestamp is shared the same way.
	 */
	private volatile String fromUri;
	private volatile boolean cancelled;
	private volatile long timestamp;
	/**
	 * Held in a field so that a cancel or onDestroy can flag the listener of the download that is
	 * running.
	 */
	volatile ProgressListener progressListener;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Returns the target file on success, or when an existing file is kept because overwrite is
	 * false; returns null after broadcasting an error on IOException.
	 */
	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent srcIntent) {
		if (fromUri == null || toPath == null) return null;
		File file = new File(toPath);
		// A directory target gets a name guessed from the URL, so a URL ending in song.mp3 with
		// toPath as a directory gives dir/song.mp3.
		if (file.isDirectory()) {
			String bestGuess = URLUtil.guessFileName(fromUri, null, null);
			if (bestGuess != null) file = new File(file, bestGuess);
			else throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
		}
		// An existing file is returned without being downloaded and without a DOWNLOADING
		// broadcast; onHandleIntent still reports it as DOWNLOADED.
		if (!overwrite && file.exists()) return file;
		else {
			// Keep the Wi-Fi radio awake while downloading
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (lock != null) {
					// Not reference counted, so the single release in the finally block frees the
					// lock.
					lock.setReferenceCounted(false);
					try {
						lock.acquire();
					} catch (UnsupportedOperationException e) {
						// A failed acquire is only logged, and the download goes ahead without the
						// lock.
						e.printStackTrace();
					}
				}
				
				// Reassigned so that the broadcast reports the resolved absolute file rather than
				// a directory.
				toPath = file.getAbsolutePath();
				// Broadcast that we're starting
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_DOWNLOADING);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The caller's extras are copied first, so the FROM_URI and TO_PATH put after them
				// take precedence.
				if (srcIntent != null) broadcastIntent.putExtras(srcIntent.getExtras());
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// Start downloading the file
				progressListener = new ProgressListener(fromUri, new Intent(srcIntent));
				HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), srcIntent);
				return null;
			} finally {
				// Runs on every exit, including the early error return, so the lock never outlives
				// the download.
				if (lock != null && lock.isHeld()) lock.release();
			}
			return file;
		}
	}
	
	private void broadcastCancelled(String fromUri, Intent srcIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (srcIntent != null) broadcastIntent.putExtras(srcIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String fromUri, String errorMessage, Intent srcIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (srcIntent != null) broadcastIntent.putExtras(srcIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Flags the listener as well, so its next onProgress returns true and stops broadcasting
		// progress.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Extract required parameters
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp gives 0, which the cancel check treats as matching any request.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Existing files are overwritten unless the caller passes false.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		// Do the work
		if (fromUri == null || toPath == null) broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		else {
			File resultFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before the result, so a cancelled download is reported as CANCELLED even
			// when a file was returned.
			if (cancelled) broadcastCancelled(fromUri, intent);
			else if (resultFile != null) {
				// Broadcast that we've finished
				String resultPath = resultFile.getAbsolutePath();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_DOWNLOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) broadcastIntent.putExtras(intent.getExtras());
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_TO_PATH, resultPath);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null && (action = intent.getAction()) != null) {
			if (action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel counts as current when either timestamp is 0 or it is not older than
				// the running request; a cancel stamped 1000 is ignored while a request stamped
				// 2000 is running.
				boolean isCurrent = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A cancel with no URI stops whatever is running; an empty URI stops nothing;
				// otherwise the URI must equal the current one.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isCurrent)) {
					// Cancel the download and stop the service
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, cancel intents included, still goes to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * One per download, carrying the URI and a copy of the starting intent so that each progress
	 * broadcast has the same extras.
	 */
	private final class ProgressListener implements HttpDownloader.Listener {
		
		private String fromUri;
		private Intent intent;
		/**
		 * Stays 0 until setTotalBytes is called, which makes the interval fall back to the 2 MiB
		 * floor.
		 */
		private long totalBytes;
		volatile boolean cancelled;
		
		ProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}
		
		// Bytes between progress reports: 5% of the total, at least 2 MiB
		@Override
		public final int getProgressInterval() {
			// For 100 MB, 5% is 5 MB, above the floor; for 10 MB, 5% is 0.5 MB, so 2097152 bytes
			// is used.
			return (int) Math.max(totalBytes * 0.05, 2097152);
		}
		
		@Override
		public final void setTotalBytes(long bytes) {
			totalBytes = bytes;
		}
		
		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PROGRESS);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) broadcastIntent.putExtras(intent.getExtras());
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			// Returns the flag to the caller; once it is set, no further progress is broadcast.
			return cancelled;
		}
	}
}
