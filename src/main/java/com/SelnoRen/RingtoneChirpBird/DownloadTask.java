/*
 * Fetches a live stream's status off the main thread and hands the result to a listener.
 * doInBackground builds the status page URL from the stream's scheme, host and port, reads at most
 * about 64 KiB of it, strips the markup and parses the seven comma-separated fields into a
 * ResultItem. Any failure stores a code and returns ResultItem.empty(). onPostExecute reports that
 * code through onError before always calling onTrackInfo.
 */
package com.SelnoRen.RingtoneChirpBird;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast v1 page (scheme://host:port/7.html):
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A page it cannot read goes to onError with the stream's URL, which the screens keep so as not to
 * ask that stream again, and the code -1 (an HTTP error page), -3 (a page without the status
 * list) or -2 (no page came); then to onTrackInfo(ResultItem.empty()). A cancelled task calls
 * nothing.
 */
public class DownloadTask extends MetadataTask<String, ResultItem> {
	public interface DialogListener {
		void onTrackInfo(ResultItem result);

		void onError(String streamUrl, int code);
	}

	// SHOUTcast v1 sends the audio stream instead of the page to clients that are not browsers.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36"
			+ " (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
	private static final int TIMEOUT_MILLIS = 15000;
	private static final int MAX_PAGE_CHARS = 65536;

	private final DialogListener listener;
	private String streamUrl;
	private int errorCode;

	public DownloadTask(DialogListener listener) {
		this.listener = listener;
	}

	@Override
	protected ResultItem doInBackground(String... streamUrls) {
		HttpURLConnection connection = null;
		String page;
		streamUrl = streamUrls[0];
		try {
			URL stream = new URL(streamUrl);
			// The stream's path and query are dropped. A URL with no explicit port gives -1 here,
			// which makes URL use the scheme's default port.
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Any status outside 200 to 299 fails with -1. For example, 404 / 100 is 4, while 204
			// / 100 is 2 and passes.
			if (connection.getResponseCode() / 100 != 2) return fail(-1);
			page = read(connection.getInputStream());
		} catch (IOException | RuntimeException e) {
			return fail(-2);
		} finally {
			if (connection != null) connection.disconnect();
		}
		// "&amp;" is decoded last, so "&amp;lt;" becomes the text "&lt;" and is not decoded twice
		// into "<".
		String text = page.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
		// The limit of 7 keeps commas inside the song title. For example, "12,1,30,100,9,128,A -
		// B, Live" gives a title of "A - B, Live".
		String[] fields = text.split(",", 7);
		if (fields.length < 7) return fail(-3);
		ResultItem result = new ResultItem(fields[6].trim());
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return fail(-3);
		}
		return result;
	}

	private ResultItem fail(int code) {
		errorCode = code;
		return ResultItem.empty();
	}

	private static String read(InputStream in) throws IOException {
		StringBuilder page = new StringBuilder();
		Reader reader = new InputStreamReader(in, "UTF-8");
		try {
			char[] buffer = new char[4096];
			int count;
			// The limit is checked before each read, so the page can exceed MAX_PAGE_CHARS by at
			// most one 4096-char buffer.
			while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
				page.append(buffer, 0, count);
			}
		} finally {
			reader.close();
		}
		return page.toString();
	}

	@Override
	protected void onPostExecute(ResultItem result) {
		// A failure is recognized by identity with ResultItem.empty(), the value fail returns, and
		// errorCode is only meaningful then.
		if (result == ResultItem.empty()) listener.onError(streamUrl, errorCode);
		listener.onTrackInfo(result);
	}
}
