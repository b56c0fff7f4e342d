/*
 * Saves one audio cache index to disk on a worker thread and reports how it went. onCreate puts
 * the service in the foreground before any intent is handled. Each intent then runs onHandleIntent
 * in turn: it looks up the map that AudioCacheService holds under the FILENAME extra, writes it,
 * and sends one local broadcast whose action ends in SAVED, CANCELLED or ERROR.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that index file in the app's
 * private files, and broadcasts SAVED, CANCELLED (no map registered) or ERROR with FILENAME.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Not R.id.audio_download_notification, nor the player's or AudioCacheUpdater's id: this
	 * service must not replace their notifications, nor its end take them away.
	 */
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A service started with startForegroundService must call startForeground soon after it
		// starts, and onCreate runs before the first intent is handled.
		startForeground(NOTIFICATION_ID, notification(this));
	}

	/**
	 * The foreground notification of the cache's index services, on the "audio_cache" channel
	 * that AudioCacheService, which starts them, makes.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME");
		// A null map means AudioCacheService holds no map under that name, and the result is
		// CANCELLED, not an error.
		AudioCacheMap map = AudioCacheService.findMap(filename);
		String result = "SAVED";
		try {
			if (map != null)
				map.write(getFileStreamPath(filename));
			else
				result = "CANCELLED";
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCacheSaver.broadcast." + result);
		// An intent filter must list every category the intent carries, so receivers must declare
		// CATEGORY_DEFAULT to get these broadcasts.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
