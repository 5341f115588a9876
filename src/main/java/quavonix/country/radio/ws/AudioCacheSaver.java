package quavonix.country.radio.ws;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds for a cache file, then broadcasts SAVED, ERROR, or
 * CANCELLED when the service holds no map for it, with the file name.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "quavonix.country.radio.ws.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		enterForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(file);
		String result = "SAVED";
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				map.write(this, file);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent msg = new Intent("quavonix.country.radio.ws.AudioCacheSaver.broadcast." + result);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}

	/**
	 * AudioCacheService starts the saver and the updater with startForegroundService, so from O on
	 * they go to the foreground at once, on AudioCacheService's "audio_cache" channel.
	 */
	static void enterForeground(Service service, int notificationId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setOngoing(true)
					.setShowWhen(false)
					.build();
			service.startForeground(notificationId, notification);
		}
	}
}
