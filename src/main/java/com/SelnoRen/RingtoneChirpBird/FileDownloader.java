/*
 * Downloads one URI per queued start intent into a file path through HttpDownloader, holding a
 * Wi-Fi lock meanwhile, and reports over local broadcasts: DOWNLOADING, then PROGRESS, then one of
 * DOWNLOADED, ERROR or CANCELLED. Every broadcast copies the request intent's extras, so listeners
 * can match it to their request. A CANCEL start is acted on in onStartCommand on the main thread
 * while the worker thread may be inside downloadFile. It sets volatile flags that the worker
 * reads: the service-wide cancelled flag and the running ProgressListener's flag. onCreate must
 * run first, because every broadcast goes through broadcastManager.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * One listener per download, bound to its URI and a copy of the request intent so each
	 * PROGRESS broadcast carries that request's extras.
	 */
	private final class ProgressListener implements HttpDownloader.Callback {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		/**
		 * Written from the main thread by onStartCommand and onDestroy and read on the worker
		 * thread in onProgress, hence volatile.
		 */
		volatile boolean cancelled;

		ProgressListener(String uri, Intent intent)
		{
			fromUri = uri;
			originalIntent = intent;
		}

		@Override
		public final void setTotalBytes(long total)
		{
			totalBytes = total;
		}

		/**
		 * Example: a 104857600-byte file gives 5242880; a 10485760-byte file gives 524288, so
		 * 2097152 wins. Before setTotalBytes runs, totalBytes is 0 and the result is 2097152.
		 */
		@Override
		public final int getBufferSize()
		{
			// 5% of the total size, but at least 2 MB
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}

		/**
		 * Sends progress only while not cancelled, and returns true to HttpDownloader once
		 * cancellation has been requested.
		 */
		@Override
		public final boolean onProgress(long progressBytes)
		{
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			return cancelled;
		}
	}

	/**
	 * Replaced for each download and kept in a field so onStartCommand and onDestroy can flag the
	 * one that is running.
	 */
	volatile ProgressListener progressListener;

	private volatile boolean cancelled;
	/**
	 * Timestamp of the running request, compared with a CANCEL request's timestamp to decide
	 * whether that cancel applies.
	 */
	private volatile long timestamp;
	private volatile String currentUri;
	LocalBroadcastManager broadcastManager;

	/**
	 * Returns the target file after a download, or without downloading when the file exists and
	 * overwrite is false. Returns null on a null argument, or on an IOException after an ERROR
	 * broadcast. A directory path gets a file name guessed from the URI, and an
	 * IllegalArgumentException is thrown if none can be found.
	 */
	private File downloadFile(final String uri, String path, String acceptHeader, Collection<String> badMimes, boolean overwrite,
	                          Intent requestIntent)
	{
		if (uri == null || path == null)
			return null;
		File targetFile = new File(path);
		if (targetFile.isDirectory())
		{
			String filename = URLUtil.guessFileName(uri, null, null);
			if (filename == null)
				throw new java.lang.IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
			targetFile = new File(targetFile, filename);
		}
		if (!overwrite && targetFile.exists())
		{
			return targetFile;
		}

		WifiManager wman = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiManager.WifiLock wlock = wman.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wlock != null) {
				// Not reference-counted, so the single release in the finally block frees the lock
				// however many times it was acquired.
				wlock.setReferenceCounted(false);
				try {
					wlock.acquire();
				} catch (UnsupportedOperationException e1) {
					// A lock that cannot be acquired is only logged, and the download goes ahead
					// without it.
					e1.printStackTrace();
				}
			}

			try {
				Intent i = new Intent();
				i.setAction(ACTION_BROADCAST_DOWNLOADING);
				i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				if (requestIntent != null)
					i.putExtras(requestIntent.getExtras());
				i.putExtra(EXTRA_FROM_URI, uri);
				i.putExtra(EXTRA_TO_PATH, targetFile.getAbsolutePath());
				broadcastManager.sendBroadcast(i);

				// Stored before the download starts, so a cancel arriving mid-transfer can reach
				// this listener.
				progressListener = new ProgressListener(uri, new Intent(requestIntent));
				HttpDownloader.download(uri, targetFile, acceptHeader, badMimes, progressListener);

			} catch (IOException ioerr) {
				ioerr.printStackTrace();
				broadcastError(uri, ioerr.getMessage(), requestIntent);
				return null;
			}
		} finally {
			// Runs on success, on the IOException return and on any other exception; isHeld guards
			// the case where acquire failed.
			if (wlock != null && wlock.isHeld())
				wlock.release();
		}
		return targetFile;
	}

	public static final String ACTION_CANCEL = "com.SelnoRen.RingtoneChirpBird.FileDownloader.action.CANCEL";
	public static final String ACTION_BROADCAST_DOWNLOADING = "com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_BROADCAST_PROGRESS = "com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_BROADCAST_CANCELLED = "com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_BROADCAST_ERROR = "com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.ERROR";
	public static final String ACTION_BROADCAST_DOWNLOADED = "com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.DOWNLOADED";

	/**
	 * Extras read from request intents: the source URI, target path, request timestamp, Accept
	 * header, rejected MIME types and the overwrite flag.
	 */
	public static final String EXTRA_FROM_URI = "com.SelnoRen.RingtoneChirpBird.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.SelnoRen.RingtoneChirpBird.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.SelnoRen.RingtoneChirpBird.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.SelnoRen.RingtoneChirpBird.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.SelnoRen.RingtoneChirpBird.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.SelnoRen.RingtoneChirpBird.extra.OVERWRITE";

	/**
	 * Extras added only to outgoing broadcasts.
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.SelnoRen.RingtoneChirpBird.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.SelnoRen.RingtoneChirpBird.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.SelnoRen.RingtoneChirpBird.extra.ERROR_MESSAGE";

	private void broadcastCancelled(String fromUri, Intent requestIntent)
	{
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_CANCELLED);
		i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Request extras are copied first, so the FROM_URI put afterwards replaces any same-named
		// extra; the other broadcast helpers follow the same order.
		if (requestIntent != null)
			i.putExtras(requestIntent.getExtras());
		i.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String fromUri, String errMsg, Intent requestIntent)
	{
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			i.putExtras(requestIntent.getExtras());
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_ERROR_MESSAGE, errMsg);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastProgress(String fromUri, long done, long total, Intent requestIntent)
	{
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_PROGRESS);
		i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			i.putExtras(requestIntent.getExtras());
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_PROGRESS_BYTES, done);
		i.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Runs on the main thread and may overlap a download still running on the worker thread,
		// so both flags are set to end it.
		cancelled = true;
		if (progressListener != null)
		{
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A CANCEL start was dealt with in onStartCommand; taken as a download it would end in ERROR.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Kept in fields so onStartCommand, on another thread, can match a CANCEL against the
		// running download.
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> badMimes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra, an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (currentUri == null || toPath == null)
		{
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloaded = downloadFile(currentUri, toPath, accept, badMimes, overwrite, intent);

		// Checked before the result, so a cancelled run reports CANCELLED even if downloadFile
		// returned a file.
		if (cancelled)
		{
			broadcastCancelled(currentUri, intent);
			return;
		}

		// A null result with no cancel was already reported as ERROR inside downloadFile, so
		// nothing more is sent.
		if (downloaded != null)
		{
			Intent i = new Intent();
			i.setAction(ACTION_BROADCAST_DOWNLOADED);
			i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			if (intent != null)
				i.putExtras(intent.getExtras());
			i.putExtra(EXTRA_FROM_URI, currentUri);
			i.putExtra(EXTRA_TO_PATH, downloaded.getAbsolutePath());
			broadcastManager.sendBroadcast(i);
		}
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the running download.
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

				// a cancel request older than the current download does not apply to it
				boolean similar = true;
				// Example: a cancel stamped 1000 against a download stamped 2000 is older and does
				// not apply; a 0 on either side skips the comparison.
				if (timestamp != 0L && this.timestamp != 0L && timestamp < this.timestamp)
					similar = false;

				// A null URI cancels whatever is running; an empty URI matches nothing; otherwise
				// the URI must equal the current one and the cancel must not be older.
				if (fromUri == null
					|| (fromUri.length() > 0 && fromUri.equals(currentUri) && similar))
				{
					cancelled = true;
					if (progressListener != null)
					{
						progressListener.cancelled = true;
					}
					broadcastCancelled(currentUri, intent);
					stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
