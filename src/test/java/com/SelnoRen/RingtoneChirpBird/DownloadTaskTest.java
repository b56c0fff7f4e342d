/*
 * Covers two kinds of task. DownloadTask fetches a status page from the server of a stream URL and
 * reports through its DialogListener; the recorder keeps each callback in order. LoadTask reads
 * tags through MediaMetadataRetriever, whose shadow answers from data registered per source.
 * finish waits for the background part and then idles the main looper, because the results are
 * delivered on the main thread.
 */
package com.SelnoRen.RingtoneChirpBird;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track-info tasks: a stream's status page from a loopback server, and file tags from the shadow retriever. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	private HttpServer server;
	private String requested;
	private final List<Object> calls = new ArrayList<>();
	/**
	 * Keeps callbacks in order: the ResultItem for onTrackInfo, or the code, a colon and the URL
	 * for onError.
	 */
	private final DownloadTask.DialogListener recorder = new DownloadTask.DialogListener() {
		@Override
		public void onTrackInfo(ResultItem result) {
			calls.add(result);
		}

		@Override
		public void onError(String streamUrl, int code) {
			calls.add(code + ":" + streamUrl);
		}
	};

	/** Serves one page for every path; returns a stream URL on that server. */
	private String serve(int code, String page) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Path and User-Agent of the latest request, joined by a space.
			requested = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Every path gets the same page, so the stream path returned here matters only for the
		// path the task derives from it.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/** Waits for the background work, then runs what it posted to the main thread. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Waits at most 20 s; a timeout throws TimeoutException and fails the test.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageIsParsedIntoTheFields() throws Exception {
		// The comma list maps in order to current listeners 12, status 1, peak 40, max 100, unique
		// 9 and bitrate 128; the rest, commas included, is the song title, with &amp; turned into
		// &.
		String url = serve(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Finch &amp; Wren, live at dawn</body></html>");
		finish(new DownloadTask(recorder).execute(url));
		// The task asks for /7.html on the stream's host, not for the stream path, with a
		// User-Agent that starts with Mozilla/5.0.
		assertTrue(requested, requested.startsWith("/7.html Mozilla/5.0"));
		assertEquals(1, calls.size());
		ResultItem result = (ResultItem) calls.get(0);
		// A parsed page gives a new ResultItem, not the shared empty one.
		assertNotSame(ResultItem.empty(), result);
		assertEquals("Finch & Wren, live at dawn", result.getSongTitle());
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(40, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
	}

	@Test
	public void httpErrorPageGivesMinusOneThenEmpty() throws Exception {
		String url = serve(404, "<html><body>404 Not Found</body></html>");
		finish(new DownloadTask(recorder).execute(url));
		// An HTTP error is reported as code -1, followed by the empty result, in that order.
		assertEquals(2, calls.size());
		assertEquals("-1:" + url, calls.get(0));
		assertSame(ResultItem.empty(), calls.get(1));
	}

	@Test
	public void pageWithoutStatusListGivesMinusThree() throws Exception {
		String url = serve(200, "<html><body>Server is busy, try later</body></html>");
		finish(new DownloadTask(recorder).execute(url));
		// A page body with no comma list gives -3, followed by the empty result.
		assertEquals("-3:" + url, calls.get(0));
		assertSame(ResultItem.empty(), calls.get(1));
	}

	@Test
	public void garbledCountsGiveMinusThree() throws Exception {
		// A count that is not a number also gives -3.
		String url = serve(200, "<html><body>12,1,forty,100,9,128,Song</body></html>");
		finish(new DownloadTask(recorder).execute(url));
		assertEquals("-3:" + url, calls.get(0));
	}

	@Test
	public void noServerGivesMinusTwo() throws Exception {
		int port;
		// Binding and then closing a socket on port 0 yields a port with nothing listening, so the
		// connection is refused and reported as -2.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/stream";
		finish(new DownloadTask(recorder).execute(url));
		assertEquals(2, calls.size());
		assertEquals("-2:" + url, calls.get(0));
		assertSame(ResultItem.empty(), calls.get(1));
	}

	@Test
	public void remoteFileTagsAreRead() throws Exception {
		String url = serve(200, "");
		// Only the artist is registered for this URL's data source, so album stays null.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wren");
		List<TrackInfo> infos = new ArrayList<>();
		finish(new LoadTask(infos::add).execute(url));
		assertEquals("Wren", infos.get(0).artist);
		assertNull(infos.get(0).album);
	}

	@Test
	public void unreadableFileGivesNull() throws Exception {
		String url = serve(200, "");
		// The shadow retriever throws for this source, and LoadTask then passes null to its
		// callback exactly once.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("unreadable"));
		List<TrackInfo> infos = new ArrayList<>();
		finish(new LoadTask(infos::add).execute(url));
		assertEquals(1, infos.size());
		assertNull(infos.get(0));
	}
}
