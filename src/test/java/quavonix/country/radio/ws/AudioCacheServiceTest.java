/*
 * Robolectric tests that drive AudioCacheService through its binder and its start commands, with
 * tracks served over local HTTP. The service starts worker services (AudioCacheLoader,
 * AudioCacheSaver, FileDownloader, AudioCacheUpdater), and the run helper executes the last intent
 * started for each one on the test thread. The tests then check the cache state, the files on disk
 * and the local broadcasts that setUp's receiver collects. setUp binds the service and registers
 * that receiver. tearDown destroys the service, unregisters every receiver registered through
 * listen and stops the server.
 */
package quavonix.country.radio.ws;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefixes that the service's action, broadcast and extra names are built from, so that for
	 * example ACTION + "SAVE_CACHE" is a complete action.
	 */
	private static final String ACTION = "quavonix.country.radio.ws.AudioCache.action.";
	private static final String BROADCAST = "quavonix.country.radio.ws.AudioCache.broadcast.";
	private static final String EXTRA = "quavonix.country.radio.ws.extra.";

	@Rule
	public TestName testName = new TestName();

	/**
	 * Every broadcast the setUp receiver hears, in arrival order. broadcast() searches it from the
	 * end, so the latest one of a name wins.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Each receiver registered through listen, kept so tearDown can unregister it.
	 */
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	private Application app;
	private StationServer server;
	private String songUrl;
	private String cacheFile;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = StationServer.start(0);
		// The track URL uses whatever port the started server reports.
		songUrl = "http://localhost:" + server.port() + "/files/song.mp3";
		// The service keeps its maps in a static store, so every test uses its own file names.
		cacheFile = testName.getMethodName() + "_audio_cache.dat";
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind returns a ServiceBinder whose serviceReference yields the live service. The cast
		// is unchecked, hence the suppression on setUp.
		cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceReference.get();
		IntentFilter filter = new IntentFilter();
		// The receiver takes the six broadcast names. CATEGORY_DEFAULT is added because a filter
		// matches only if it lists every category the intent carries.
		for (String name : new String[] {"STATUS_CHANGE", "LOADED", "SAVED", "DOWNLOADED", "DELETED", "ERROR"}) {
			filter.addAction(BROADCAST + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		listen(filter, broadcasts::add);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager is a singleton that outlives the test.
		controller.destroy();
		for (BroadcastReceiver receiver : receivers) LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
	}

	@Test
	public void setCurrentLoadsTheStationMapAndASavedMapReadsBack() throws Exception {
		// setCurrent must start an AudioCacheLoader for the file, or run below fails in started().
		cache.setCurrent(cacheFile);
		run(AudioCacheLoader.class);
		// A new station has no file yet.
		assertNotNull(broadcast("ERROR"));

		cache.setStatus(songUrl, CacheItem.CacheState.PAUSED);
		// flags 0 and start id 2. The saver this starts writes the map, and AudioCacheMap.read
		// then reads it straight from the file.
		controller.withIntent(new Intent(ACTION + "SAVE_CACHE")).startCommand(0, 2);
		run(AudioCacheSaver.class);
		assertEquals(cacheFile, broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.CacheState.PAUSED, AudioCacheMap.read(app, cacheFile).getState(songUrl));

		// The file now exists, so reloading it broadcasts LOADED rather than ERROR.
		controller.withIntent(new Intent(ACTION + "LOAD_CACHE")).startCommand(0, 3);
		run(AudioCacheLoader.class);
		assertEquals(cacheFile, broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void preloadMergesAStationFileIntoTheCurrentMapAndDeletesIt() throws Exception {
		// A second per-test file, distinct from cacheFile.
		String stationFile = "Radio53183_" + cacheFile;
		cache.setCurrent(stationFile);
		// STOPPED is recorded in the station map. Switching to cacheFile starts a saver, and
		// running it must leave the station file on disk.
		cache.setStatus(songUrl, CacheItem.CacheState.STOPPED);
		cache.setCurrent(cacheFile);
		run(AudioCacheSaver.class);
		assertTrue(app.getFileStreamPath(stationFile).exists());

		// preload starts a loader flagged MERGE_AND_DELETE, which copies the station's STOPPED
		// state into the current map. The file is then polled for, so its removal may come after
		// the load returns.
		cache.preload(stationFile);
		Intent preload = run(AudioCacheLoader.class);
		assertTrue(preload.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		assertNotNull(broadcast("LOADED"));
		assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem(songUrl).state);
		await(() -> !app.getFileStreamPath(stationFile).exists());

		// A merged file is not looked for again.
		int started = shadowOf(app).getAllStartedServices().size();
		cache.preload(stationFile);
		assertEquals(started, shadowOf(app).getAllStartedServices().size());
	}

	@Test
	public void downloadFetchesTheTrackWithProgressAndPlaysIt() throws Exception {
		// A one-element array so the lambda can write to it. Each progress broadcast stores the
		// current download notification, so it ends up holding the last one.
		final Notification[] progress = new Notification[1];
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		listen(progressFilter(), intent -> progress[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification));
		// After the download, the first broadcast the app sent must be this test.AUTOPLAY intent.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		cache.setCurrent(cacheFile);

		download(songUrl, autoplay);

		File file = new File(cache.getFilePath(songUrl));
		// The file lies in filesDir/audio_cache, and its bytes match stubs/server/files/song.mp3,
		// the content the test expects /files/song.mp3 to serve.
		assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/song.mp3")), Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(songUrl));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(songUrl).state);
		assertEquals("DOWNLOADED", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		assertEquals(file.getPath(), broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		// The last progress notification reports the full byte count and names the file.
		assertEquals(file.length(), progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(file.getName(), progress[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A track already on disk is not fetched again, and its download notification goes.
		assertTrue(cache.download(songUrl, false, false, null));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void anHtmlAnswerIsRefused() throws Exception {
		// Served as a page. The service must refuse its text/html type, set ERROR, name the type
		// in the message and leave no file.
		String page = "http://localhost:" + server.port() + "/7.html";
		cache.setCurrent(cacheFile);

		download(page, null);

		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
		assertTrue(broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(cache.getFilePath(page)).exists());
	}

	@Test
	public void cancelDownloadStopsARunningDownloadAndDropsItsFile() throws Exception {
		// A file answered in two halves, the second only once the test lets it go.
		final CountDownLatch release = new CountDownLatch(1);
		// Two halves of 2,500,000 bytes, with 5,000,000 declared as the fixed content length.
		final byte[] half = new byte[2500000];
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/big.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 2 * half.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(half);
				out.flush();
				// Waits at most 10 seconds, so the handler still ends if the test fails before
				// releasing it.
				release.await(10, TimeUnit.SECONDS);
				out.write(half);
			} catch (InterruptedException e) {
				// Restores the interrupt flag instead of swallowing it.
				Thread.currentThread().interrupt();
			}
		});
		slow.start();
		final List<Intent> progress = new ArrayList<>();
		listen(progressFilter(), progress::add);
		String url = "http://localhost:" + slow.getAddress().getPort() + "/big.mp3";
		cache.setCurrent(cacheFile);

		// queueDownload returns true and marks the URL QUEUED before any downloader runs.
		assertTrue(cache.queueDownload(url));
		assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(url).state);
		// The downloader runs on its own worker thread; its first progress report comes mid-file.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, started(FileDownloader.class))
				.create().startCommand(0, 1);
		// Polls until the first progress broadcast arrives, which is after the first half has been
		// received.
		await(() -> !progress.isEmpty());
		// The path is taken while the download is still running, so its removal can be checked
		// later.
		File file = new File(cache.getFilePath(url));

		cache.cancelDownload(url);
		// The downloader stops itself on a cancel, and the system then destroys it.
		downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2).destroy();
		// The second half is released only after the cancel, so the download cannot have finished
		// before it.
		release.countDown();

		// Waits until the item is CANCELLED and the partial file is gone.
		await(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED && !file.exists());
		assertFalse(cache.isCached(url));
		// Stops the slow server with no delay.
		slow.stop(0);
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		cache.setCurrent(cacheFile);
		download(songUrl, null);
		File file = new File(cache.getFilePath(songUrl));
		assertTrue(file.exists());

		// DELETE names the track by FROM_URI, with start id 3.
		controller.withIntent(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", songUrl)).startCommand(0, 3);

		await(() -> broadcast("DELETED") != null);
		assertFalse(file.exists());
		assertFalse(cache.isCached(songUrl));
		// The item stays tracked and goes back to READY; it is not removed.
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(songUrl).state);
	}

	@Test
	public void aDownloadEndingAfterAStationSwitchIsRecordedInItsOwnMap() throws Exception {
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		cache.setCurrent(cacheFile);
		// The download is requested while cacheFile is current. The station then switches before
		// the downloader runs.
		controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", songUrl)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
		cache.setCurrent("other_" + cacheFile);

		run(FileDownloader.class);
		// The finished track is not added to the now-current map.
		assertFalse(cache.isTracked(songUrl));
		// Instead an updater is started for the map that asked for the download, and its filename
		// extra must be cacheFile.
		Intent update = run(AudioCacheUpdater.class);

		assertEquals(cacheFile, update.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		assertNotNull(broadcast("DOWNLOADED"));
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(app.getFileStreamPath(cacheFile).exists());
		// Switching back to the original file shows the track as cached there.
		cache.setCurrent(cacheFile);
		assertTrue(cache.isCached(songUrl));
	}

	/** Sends DOWNLOAD to the service and runs the download it starts. */
	private void download(String url, PendingIntent autoplay) throws Exception {
		Intent intent = new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
		if (autoplay != null) intent.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
		// Every call uses start id 1.
		controller.withIntent(intent).startCommand(0, 1);
		run(FileDownloader.class);
	}

	/** Runs the intent last started for the service type on this thread, as its worker would. */
	private Intent run(Class<? extends Service> type) throws Exception {
		Intent intent = started(type);
		Service service = Robolectric.buildService(type, intent).create().get();
		// onHandleIntent is looked up by reflection and made accessible because it is protected.
		Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		// Local broadcasts are delivered through the main looper, so idling it hands them to the
		// receivers before the test checks them.
		shadowOf(getMainLooper()).idle();
		return intent;
	}

	private void listen(IntentFilter filter, final Consumer<Intent> consumer) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				consumer.accept(intent);
			}
		};
		receivers.add(receiver);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	private static IntentFilter progressFilter() {
		IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
		// Same category rule as the setUp filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private Intent started(Class<? extends Service> type) {
		List<Intent> intents = shadowOf(app).getAllStartedServices();
		// Searches from the end, so the latest intent for the type wins. Throwing fails any test
		// whose expected service was never started.
		for (int i = intents.size() - 1; i >= 0; i--) {
			if (intents.get(i).getComponent().getClassName().equals(type.getName())) return intents.get(i);
		}
		throw new AssertionError("not started: " + type.getSimpleName());
	}

	/** The last broadcast of the service by that name. */
	private Intent broadcast(String name) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(BROADCAST + name)) return broadcasts.get(i);
		}
		// null when no broadcast of that name arrived; callers assert on it or poll with await.
		return null;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 tries 10 ms apart, about 5 seconds, idling the main looper each time so
		// broadcasts posted from worker threads are delivered.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		// Fails the test if the condition never became true.
		assertTrue(done.getAsBoolean());
	}
}
