/*
 * Answers the audio cache's preconditions. Storage must be mounted, while caching and re-queueing
 * of downloads always answer true.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.os.Environment;

/**
 * Conditions and settings of the audio cache. The app has no settings screen, so the two
 * settings are fixed at their plain values: cached files are kept, and downloads left queued are
 * queued again.
 */
public class DownloadPrefs {
	/**
	 * The cache directory is on external storage, so downloads need it mounted.
	 */
	public static boolean isStorageReady() {
		// The check fails for read-only, removed and shared storage too, because only the exact
		// MEDIA_MOUNTED state counts as ready.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
