package quavonix.country.radio.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is no longer current: KEY is marked downloaded
 * to PATH in the map of AUDIO_CACHE_FILENAME (the one AudioCacheService holds, else the stored one),
 * which is then written back. Broadcasts SAVED, ERROR, or CANCELLED when the file is gone, with the
 * extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"quavonix.country.radio.ws.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String file = intent.getStringExtra("quavonix.country.radio.ws.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("quavonix.country.radio.ws.extra.KEY");
		String path = intent.getStringExtra("quavonix.country.radio.ws.extra.PATH");
		String result = "SAVED";
		if (!new File(path).exists()) {
			result = "CANCELLED";
		} else {
			try {
				AudioCacheMap map = AudioCacheService.getCache(file);
				if (map == null) {
					try {
						map = AudioCacheMap.read(this, file);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
				}
				map.setFilePath(key, path);
				map.setSaved(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				map.write(this, file);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent msg = new Intent("quavonix.country.radio.ws.AudioCacheUpdater.broadcast." + result);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}
}
