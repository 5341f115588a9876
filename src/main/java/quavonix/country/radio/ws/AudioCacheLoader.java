package quavonix.country.radio.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into AudioCacheService's store, then broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with the file name and the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "quavonix.country.radio.ws.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "quavonix.country.radio.ws.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// The service takes the map from its store when LOADED arrives.
			AudioCacheService.putCache(file, AudioCacheMap.read(this, file));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent msg = new Intent("quavonix.country.radio.ws.AudioCacheLoader.broadcast." + result);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, file);
		msg.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}
}
