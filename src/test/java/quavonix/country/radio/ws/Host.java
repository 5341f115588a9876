package quavonix.country.radio.ws;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the tests: it keeps one instance of each service, binds the screens
 * to AudioService and AudioCacheService, runs the services that the app starts, and gives the media
 * player its media info for every data source.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		ShadowApplication shadow = shadowOf(app);
		AudioService audio = service(AudioService.class);
		IBinder audioBinder = audio.onBind(new Intent());
		for (String action : new String[] {"quavonix.country.radio.ws.audio.action.START", audio.getPlayAction()}) {
			shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
					new ComponentName(app, AudioService.class), audioBinder);
		}
		AudioCacheService cache = service(AudioCacheService.class);
		shadow.setComponentNameAndServiceForBindServiceForIntent(
				new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
	}

	/**
	 * Starts the stations' server stand-in on the port that the stations' data names, once for the
	 * whole test run: Robolectric loads a test class again for each of its runners.
	 */
	static void serveStations() throws java.io.IOException {
		try {
			StationServer.start(8765);
		} catch (java.net.BindException e) {
			// already serving
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T)service;
	}

	/** Runs every service the app has started, and the main looper, until nothing is left to do. */
	void run() throws Exception {
		ShadowApplication shadow = shadowOf(app);
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Intent intent = shadow.getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			Service service = service(type.asSubclass(Service.class));
			if (service instanceof IntentService) {
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, i);
			}
		}
	}

	/** Runs the app until the condition holds, for background tasks that finish on the main looper. */
	void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			run();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
