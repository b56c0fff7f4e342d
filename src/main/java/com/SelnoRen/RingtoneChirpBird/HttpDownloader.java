/*
 * Streams one HTTP GET into a file, reporting the size and the progress through a caller's
 * callback. download checks the status and the content type first, then copies into a ".part"
 * file. It renames that file to the target only when the whole answer arrived. When the callback
 * asks to stop, download returns normally and leaves no file behind, so the caller must track the
 * stop itself.
 */
package com.SelnoRen.RingtoneChirpBird;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL into a file over HttpURLConnection, telling its callback the total size and
 * the progress, and stopping when the callback asks. The bytes go to "<target>.part" first and
 * take the target's name only when complete, so a stopped or failed download leaves no file that
 * looks cached.
 */
public class HttpDownloader {
	public interface Callback {
		/**
		 * The answer's length in bytes, 0 when the server gives none.
		 */
		void setTotalBytes(long total);

		/**
		 * How many bytes to read between two onProgress calls.
		 */
		int getBufferSize();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progressBytes);
	}

	/**
	 * Throws IOException for an answer other than 200 OK, for a Content-Type in badMimes, for an
	 * answer that ends before its announced length and for any read or write failure.
	 */
	public static void download(String uri, File target, String accept, Collection<String> badMimes, Callback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			String type = connection.getContentType();
			// Parameters and case are removed before the lookup, so "Text/HTML; charset=UTF-8" is
			// checked as "text/html". badMimes must therefore hold lowercase types.
			if (type != null && badMimes != null && badMimes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Unacceptable content type " + type + ": " + uri);
			// A missing length comes back as -1 and is clamped to 0, which also turns off the
			// length check below.
			long total = Math.max(connection.getContentLength(), 0);
			callback.setTotalBytes(total);

			File part = new File(target.getPath() + ".part");
			boolean stopped = false;
			boolean complete = false;
			long done = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long reported = 0;
				int count;
				while (!stopped && (count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					done += count;
					// getBufferSize is asked again on every read. With a value of 65536 and full
					// 8192-byte reads, onProgress runs after every eighth read.
					if (done - reported >= callback.getBufferSize()) {
						reported = done;
						stopped = callback.onProgress(done);
					}
				}
				// A connection closed early ends the stream without an error.
				complete = !stopped && (total == 0 || done == total);
			} finally {
				in.close();
				out.close();
				// The partial file is also removed when a read or write throws, because this runs
				// in the finally block.
				if (!complete)
					part.delete();
			}
			// A stop requested by the callback is not an error: the method returns without a file
			// and without throwing.
			if (!stopped && !complete)
				throw new IOException("Cut off after " + done + " of " + total + " bytes: " + uri);
			if (complete && !part.renameTo(target))
				throw new IOException("Unable to write " + target);
		} finally {
			connection.disconnect();
		}
	}
}
