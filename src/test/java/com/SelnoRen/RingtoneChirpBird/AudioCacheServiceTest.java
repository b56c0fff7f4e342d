/*
 * Sends DOWNLOAD, DELETE and cache-file starts to the one AudioCacheService built in setUp, then
 * hands the starts it records to new worker services through deliver and run. Results are read
 * from local broadcasts, the service's CacheItem, the files on disk and the foreground
 * notification. The receiver keeps the last segment of each broadcast action in arrival order,
 * plus each STATUS_CHANGE state. Workers finish on other threads, so await polls a condition while
 * idling the main looper. tearDown clears both registered cache maps so that no index carries over
 * from one test to the next.
 */
package com.SelnoRen.RingtoneChirpBird;

import static org.junit.Assert.*;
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
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.SelnoRen.RingtoneChirpBird.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cache jobs through AudioCacheService as the app joins it: the service's recorded starts are
 * handed to the real FileDownloader, AudioCacheLoader and AudioCacheSaver; a loopback HTTP server
 * serves the tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes that are joined with a suffix such as DOWNLOAD or STATUS to form the full action,
	 * broadcast and extra names.
	 */
	private static final String ACTION = "com.SelnoRen.RingtoneChirpBird.AudioCache.action.";
	private static final String BROADCAST = "com.SelnoRen.RingtoneChirpBird.AudioCache.broadcast.";
	private static final String EXTRA = "com.SelnoRen.RingtoneChirpBird.extra.";
	private static final String FROM_URI = EXTRA + "FROM_URI";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private final List<String> states = new ArrayList<>();
	/** The download notification as the service left it on the PROGRESS broadcast. */
	private Notification progressNotification;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Keeps only the text after the last dot, so an action ending in .broadcast.DOWNLOADED
			// is stored as DOWNLOADED.
			broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
			if (action.endsWith("STATUS_CHANGE"))
				states.add(intent.getStringExtra(EXTRA + "STATUS"));
			if (action.endsWith("PROGRESS"))
				progressNotification = shadowOf(app.getSystemService(NotificationManager.class))
						.getNotification(R.id.audio_download_notification);
		}
	};
	/**
	 * Counts hits on /chirp.ogg only, which is how the tests tell a second download from none.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Opens once /slow.ogg has sent its first MiB, so a test knows the download is under way.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Holds back the remaining two MiB of /slow.ogg until a test counts it down.
	 */
	private final CountDownLatch slowRest = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private String accept;
	private byte[] track;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		track = readAll(app.getAssets().open("Audio132874/short_chirp.ogg"));
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/chirp.ogg", exchange -> {
			// Keeps the Accept header of the latest request so a test can check what the
			// downloader asks for.
			accept = exchange.getRequestHeaders().getFirst("Accept");
			requests.incrementAndGet();
			answer(exchange, "audio/ogg", track);
		});
		server.createContext("/page.html", exchange -> answer(exchange, "text/html", "<html></html>".getBytes()));
		// 3 MiB: 1 MiB, then a pause until the test lets the rest (2 MiB, one progress report) go
		server.createContext("/slow.ogg", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			// 3 << 20 is 3,145,728 bytes announced; 1 << 20 (1,048,576) is sent first and 2 << 20
			// (2,097,152) after the latch.
			exchange.sendResponseHeaders(200, 3 << 20);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1 << 20]);
				out.flush();
				slowStarted.countDown();
				// The await result is ignored, so after ten seconds the rest is sent anyway.
				slowRest.await(10, TimeUnit.SECONDS);
				out.write(new byte[2 << 20]);
			} catch (IOException | InterruptedException e) {
				// the client stopped reading
			}
		});
		// 3 MiB announced, 1 MiB sent, then the connection is closed
		server.createContext("/cut.ogg", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.sendResponseHeaders(200, 3 << 20);
			// Closing after 1 MiB of the 3 MiB announced leaves the client with fewer bytes than
			// the Content-Length.
			exchange.getResponseBody().write(new byte[1 << 20]);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// Only create() runs here; each test sends its own starts later through
		// controller.withIntent.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE"})
			filter.addAction(BROADCAST + action);
		filter.addAction(FileDownloader.ACTION_BROADCAST_PROGRESS);
		// Adding CATEGORY_DEFAULT lets broadcasts that carry that category match; a broadcast with
		// no categories matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
		server.stop(0);
		// Clearing the maps registered under both file names keeps one test's index out of the
		// next test's service.
		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService.registerMap("Audio132874_cache.dat", null);
	}

	@Test
	public void downloadPutsTrackInCacheAndNewServiceLoadsIndex() throws Exception {
		// Selecting the index file and running its loader first gives the download a loaded map to
		// enter.
		select("audio_cache.dat");
		String url = base + "/chirp.ogg";
		download(url);
		assertEquals("audio/*", accept);
		assertTrue(broadcasts.contains("DOWNLOADED"));
		CacheItem item = service.getItem(url);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertArrayEquals(track, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));

		// The download is expected to have recorded an AudioCacheSaver start; running it writes
		// the index file and broadcasts SAVED.
		run(AudioCacheSaver.class);
		assertTrue(broadcasts.contains("SAVED"));

		// A new service, with no map left in memory, loads the saved index.
		controller.destroy();
		AudioCacheService.registerMap("audio_cache.dat", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		select("audio_cache.dat");
		assertTrue(service.isCached(url));
		assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
		assertArrayEquals(track, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
	}

	@Test
	public void downloadReportsProgressInItsNotification() throws Exception {
		String url = base + "/slow.ogg";
		// deliver, not run: run would wait for a stop that comes only after slowRest opens, and
		// the test opens it later.
		start(request(url));
		deliver(FileDownloader.class);
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		await(() -> states.contains("DOWNLOADING"));
		// While DOWNLOADING, the service holds a foreground notification titled
		// status_downloading.
		Notification foreground = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.status_downloading),
				String.valueOf(foreground.extras.getCharSequence(Notification.EXTRA_TITLE)));

		slowRest.countDown();
		await(() -> broadcasts.contains("DOWNLOADED"));
		// The states arrive exactly in this order, with nothing between them.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
		assertTrue(broadcasts.contains("PROGRESS"));
		// The maximum is the announced 3 MiB, and the last PROGRESS broadcast saw at least the
		// first 1 MiB plus part of the rest, 2 MiB or more in all.
		assertEquals(3 << 20, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(progressNotification.extras.getInt(Notification.EXTRA_PROGRESS) >= 2 << 20);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void autoplayIntentIsSentWhenDownloaded() throws Exception {
		// As the screens build it: a PLAY start of AudioService.
		Intent play = new Intent("com.SelnoRen.RingtoneChirpBird.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 1);
		download(request(base + "/chirp.ogg").putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 7, play, 0)));
		assertTrue(broadcasts.contains("DOWNLOADED"));
		// The pending intent's start is recorded like any other, so its action and TRACK_INDEX
		// extra arrive unchanged.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
		assertEquals(play.getAction(), started.getAction());
		assertEquals(1, started.getIntExtra(EXTRA + "TRACK_INDEX", 0));
	}

	@Test
	public void secondRequestWhilePendingStartsNoSecondDownload() throws Exception {
		String url = base + "/chirp.ogg";
		// Two DOWNLOAD starts for one URL arrive before any worker runs; only one FileDownloader
		// start may be recorded, since a second would stay queued and fail the assertNull.
		start(request(url));
		start(request(url));
		run(FileDownloader.class);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, requests.get());
		assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
		// The second request did not hold the service in the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cachedTrackIsFetchedAgainOnlyToOverwrite() throws Exception {
		String url = base + "/chirp.ogg";
		download(url);
		// A DOWNLOAD for a URL that is already cached broadcasts ALREADY_IN_CACHE and records no
		// worker start.
		start(request(url));
		assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		// OVERWRITE fetches the track again and replaces the cached file.
		File file = new File(service.getFilePath(url));
		// Replacing the cached bytes with three others shows that the overwrite really rewrote the
		// file.
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		broadcasts.clear();
		download(request(url).putExtra(EXTRA + "OVERWRITE", true));
		assertTrue(broadcasts.contains("DOWNLOADED"));
		// One request for the first download and one for the overwrite.
		assertEquals(2, requests.get());
		assertArrayEquals(track, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void requestWithStorageNotReadyLeavesForeground() {
		// With storage unmounted, the DOWNLOAD start records no worker start and still leaves the
		// foreground.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		start(request(base + "/chirp.ogg"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadCutOffLeavesNoFile() throws Exception {
		String url = base + "/cut.ogg";
		download(url);
		String path = service.getFilePath(url);
		// A short transfer ends in ERROR with neither the final file nor its .part file left
		// behind.
		assertEquals(CacheState.ERROR, service.getItem(url).state);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		String url = base + "/chirp.ogg";
		download(url);
		File file = new File(service.getFilePath(url));
		assertTrue(file.exists());

		// startId 2 keeps this start apart from the download's, which used 1.
		controller.withIntent(new Intent(ACTION + "DELETE").putExtra(FROM_URI, url)).startCommand(0, 2);
		await(() -> broadcasts.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.getItem(url).downloaded);
		assertEquals(CacheState.READY, service.getItem(url).state);
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		String url = base + "/slow.ogg";
		start(request(url));
		ServiceController<FileDownloader> downloader = deliver(FileDownloader.class);
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

		// cancelDownload records a start for the downloader; it is passed to the running
		// downloader's controller as its second start, because the host would otherwise build a
		// new instance.
		service.cancelDownload(url);
		// The host hands the CANCEL start to the running downloader.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		slowRest.countDown();
		// A self-stop with id 2 shows that the downloader handled the cancel start.
		await(() -> shadowOf(downloader.get()).getStopSelfId() == 2);
		assertEquals(CacheState.CANCELLED, service.getItem(url).state);
		assertFalse(new File(service.getFilePath(url)).exists());
		// A cancelled download must not also be reported as an error.
		assertFalse(broadcasts.contains("ERROR"));
	}

	@Test
	public void indexSurvivesSaveAndLoad() throws Exception {
		String url = base + "/chirp.ogg";
		select("Audio132874_cache.dat");
		download(url);
		// 1234 is stored as the item's progress so the reloaded item can be checked for it.
		service.updateProgress(url, 1234);
		// Saves the screen's own index (the save the download started) and switches to the shared one.
		service.selectFile("audio_cache.dat");
		// run asserts that the next recorded start is of the given class, so the saver start must
		// come before the loader start.
		run(AudioCacheSaver.class);
		run(AudioCacheLoader.class);

		// The screen's index is read into the shared one; its file is gone once the merge has
		// finished, which is what the await waits for.
		service.loadAndMerge("Audio132874_cache.dat");
		run(AudioCacheLoader.class);
		await(() -> !app.getFileStreamPath("Audio132874_cache.dat").exists());
		assertTrue(broadcasts.contains("LOADED"));
		CacheItem item = service.getItem(url);
		// The item's file name is the last part of its cache path and ends with an underscore
		// followed by the URL's file name.
		assertEquals(new File(service.getFilePath(url)).getName(), item.fileName);
		assertTrue(item.fileName.endsWith("_chirp.ogg"));
		assertTrue(item.downloaded);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertEquals(1234, item.progress);
	}

	@Test
	public void htmlAnswerIsRefused() throws Exception {
		String url = base + "/page.html";
		download(url);
		// An HTML answer ends in ERROR and leaves no cached file.
		assertEquals(CacheState.ERROR, service.getItem(url).state);
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void missingTrackIsAnError() throws Exception {
		// No context serves /missing.ogg, so the server answers 404.
		String url = base + "/missing.ogg";
		download(url);
		assertEquals(CacheState.ERROR, service.getItem(url).state);
		assertTrue(broadcasts.contains("ERROR"));
	}

	private void select(String filename) throws Exception {
		service.selectFile(filename);
		run(AudioCacheLoader.class);
	}

	private static Intent request(String url) {
		return new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url);
	}

	private void start(Intent intent) {
		// Every start sent through start() uses startId 1.
		controller.withIntent(intent).startCommand(0, 1);
	}

	private void download(String url) throws Exception {
		download(request(url));
	}

	private void download(Intent request) throws Exception {
		start(request);
		run(FileDownloader.class);
	}

	/**
	 * Hands the next recorded start to a new instance of its real service, as the host does.
	 */
	private <T extends Service> ServiceController<T> deliver(Class<T> serviceClass) {
		// Fails an assertion if the next recorded start is for another class; if none was
		// recorded, the getComponent call throws NullPointerException.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
	}

	/**
	 * Delivers the next start to an IntentService and waits until its worker has handled it.
	 */
	private void run(Class<? extends Service> serviceClass) throws Exception {
		ServiceController<? extends Service> started = deliver(serviceClass);
		// isStoppedBySelf turns true once the worker has finished its intent.
		await(() -> shadowOf(started.get()).isStoppedBySelf());
	}

	/**
	 * Idles the main looper (broadcasts, AsyncTask results) until the condition holds.
	 */
	private void await(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms for at most 10 s, idling the main looper each time so that broadcasts
		// and posted results reach the receiver.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A final idle runs anything posted after the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The Content-Length is the exact body length, so the client gets the whole body and the
		// stream closes cleanly.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until read returns -1, then closes the stream that was passed in.
		for (int count; (count = in.read(buffer)) > 0; )
			out.write(buffer, 0, count);
		in.close();
		return out.toByteArray();
	}
}
