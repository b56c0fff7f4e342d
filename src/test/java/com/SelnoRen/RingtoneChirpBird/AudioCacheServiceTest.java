package com.SelnoRen.RingtoneChirpBird;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The cache jobs through AudioCacheService as the app joins it: the service's recorded starts are
 * handed to the real FileDownloader, AudioCacheLoader and AudioCacheSaver; a loopback HTTP server
 * serves the tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "com.SelnoRen.RingtoneChirpBird.AudioCache.action.";
	private static final String BROADCAST = "com.SelnoRen.RingtoneChirpBird.AudioCache.broadcast.";
	private static final String FROM_URI = "com.SelnoRen.RingtoneChirpBird.extra.FROM_URI";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction().substring(BROADCAST.length()));
		}
	};
	private final CountDownLatch slowStarted = new CountDownLatch(1);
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
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/chirp.ogg", exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			answer(exchange, "audio/ogg", track);
		});
		server.createContext("/page.html", exchange -> answer(exchange, "text/html", "<html></html>".getBytes()));
		// 3 MiB: 1 MiB, then a pause until the test lets the rest (2 MiB, one progress report) go
		server.createContext("/slow.ogg", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.sendResponseHeaders(200, 3 << 20);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1 << 20]);
				out.flush();
				slowStarted.countDown();
				slowRest.await(10, TimeUnit.SECONDS);
				out.write(new byte[2 << 20]);
			} catch (IOException | InterruptedException e) {
				// the client stopped reading
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
			filter.addAction(BROADCAST + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
		server.stop(0);
		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService.registerMap("Audio132874_cache.dat", null);
	}

	@Test
	public void downloadPutsTrackInCacheAndSavesIndex() throws Exception {
		select("audio_cache.dat");
		String url = base + "/chirp.ogg";
		download(url);
		assertEquals("audio/*", accept);
		assertTrue(broadcasts.contains("DOWNLOADED"));
		CacheItem item = service.getItem(url);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertArrayEquals(track, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));

		run(AudioCacheSaver.class);
		assertTrue(broadcasts.contains("SAVED"));
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat")).isCached(url));
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		String url = base + "/chirp.ogg";
		download(url);
		File file = new File(service.getFilePath(url));
		assertTrue(file.exists());

		controller.withIntent(new Intent(ACTION + "DELETE").putExtra(FROM_URI, url)).startCommand(0, 2);
		await(() -> broadcasts.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.getItem(url).downloaded);
		assertEquals(CacheState.READY, service.getItem(url).state);
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		String url = base + "/slow.ogg";
		controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url)).startCommand(0, 1);
		ServiceController<FileDownloader> downloader = deliver(FileDownloader.class);
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

		service.cancelDownload(url);
		// The host hands the CANCEL start to the running downloader.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		slowRest.countDown();
		await(() -> shadowOf(downloader.get()).getStopSelfId() == 2);
		assertEquals(CacheState.CANCELLED, service.getItem(url).state);
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(broadcasts.contains("ERROR"));
	}

	@Test
	public void indexSurvivesSaveAndLoad() throws Exception {
		String url = base + "/chirp.ogg";
		select("Audio132874_cache.dat");
		download(url);
		service.updateProgress(url, 1234);
		// Saves the screen's own index (the save the download started) and switches to the shared one.
		service.selectFile("audio_cache.dat");
		run(AudioCacheSaver.class);
		run(AudioCacheLoader.class);

		service.loadAndMerge("Audio132874_cache.dat");
		run(AudioCacheLoader.class);
		await(() -> !app.getFileStreamPath("Audio132874_cache.dat").exists());
		assertTrue(broadcasts.contains("LOADED"));
		CacheItem item = service.getItem(url);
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
		assertEquals(CacheState.ERROR, service.getItem(url).state);
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void missingTrackIsAnError() throws Exception {
		String url = base + "/missing.ogg";
		download(url);
		assertEquals(CacheState.ERROR, service.getItem(url).state);
		assertTrue(broadcasts.contains("ERROR"));
	}

	private void select(String filename) throws Exception {
		service.selectFile(filename);
		run(AudioCacheLoader.class);
	}

	private void download(String url) throws Exception {
		controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url)).startCommand(0, 1);
		run(FileDownloader.class);
	}

	/**
	 * Hands the next recorded start to a new instance of its real service, as the host does.
	 */
	private <T extends Service> ServiceController<T> deliver(Class<T> serviceClass) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
	}

	/**
	 * Delivers the next start to an IntentService and waits until its worker has handled it.
	 */
	private void run(Class<? extends Service> serviceClass) throws Exception {
		ServiceController<? extends Service> started = deliver(serviceClass);
		await(() -> shadowOf(started.get()).isStoppedBySelf());
	}

	/**
	 * Idles the main looper (broadcasts, AsyncTask results) until the condition holds.
	 */
	private void await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) > 0; )
			out.write(buffer, 0, count);
		in.close();
		return out.toByteArray();
	}
}
