/*
 * Marks one downloaded track in an audio cache index file from a foreground worker thread.
 * onHandleIntent reads the file name, track key and downloaded path from the intent. It prefers
 * the map AudioCacheService holds under that file name, then the map read from the file, then a
 * new map. It updates the key's entry, writes the whole map back to the file, and broadcasts the
 * result with every extra of the request copied over.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.SelnoRen.RingtoneChirpBird.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY = track URI, PATH = its file) in the index file
 * AUDIO_CACHE_FILENAME when that file is no longer AudioCacheService's current one: it updates
 * the map registered under that name, else the map read from the file (or a new one), writes the
 * file and broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Not R.id.audio_download_notification: this service's end must not take the service's
	 * download notification away.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// It reuses the saver's notification and must call startForeground promptly because it is
		// started with startForegroundService.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.KEY");
		String path = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.PATH");
		String result = "SAVED";
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.findMap(filename);
			// The lookup order matters: a registered map holds changes that have not been written
			// yet, so reading the file first would lose them.
			if (map == null)
				map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
			// Only the last path element is stored. For example, a PATH of "a/b/x.mp3" records
			// "x.mp3" under the key.
			map.setFilename(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheState.DOWNLOADED);
			map.write(file);
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get back KEY, PATH and the autoplay extras, so they can match the answer to
		// their request.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
