/*
 * Loads a saved cache index on the IntentService worker thread and reports the outcome by local
 * broadcast. The index file name comes in the FILENAME extra, and the map that is read is
 * registered with AudioCacheService under that same name.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file named by FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		// The outcome is the action suffix, e.g. a missing file gives the action ending in
		// broadcast.FILE_NOT_FOUND.
		Intent broadcast = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
