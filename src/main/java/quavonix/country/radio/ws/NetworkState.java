package quavonix.country.radio.ws;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, read from ConnectivityManager. init must be called first (AudioCacheService
 * and the station screens do so when created); until then there is no network.
 */
public final class NetworkState {

	/** The application context; AudioCacheMap keeps its downloads in its files dir. */
	static Context appContext;

	private NetworkState() {
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/** True while a network is connected or connecting, so that a download or delete may go ahead. */
	public static boolean isAvailable() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnectedOrConnecting();
	}

	/** True while the connected network is Wi-Fi: downloaded copies may be kept. */
	public static boolean isWifi() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** True while a network is connected: queued downloads may start. */
	public static boolean isOnline() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	private static NetworkInfo activeNetwork() {
		if (appContext == null) return null;
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}
}
