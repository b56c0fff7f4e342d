/*
 * Handles one request at a time on the IntentService worker thread. It reads the item, its asset
 * folder and a RingtoneManager type from the intent, copies the track's bytes into the matching
 * public sound folder, adds a media store row flagged for that type and makes that row the system
 * default. Invalid input, live streams and missing external storage end before any copy is made.
 * Every outcome sends one local broadcast and posts one toast.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into the shared
 * folder for that kind of sound, registers it with the media store and makes it the default.
 * Broadcasts RINGTONE_SET or ERROR locally and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_FOLDER");
		// -1 when the extra is absent; -1 matches no case below and leaves directory null.
		int type = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_TYPE", -1);
		String directory = null;
		// Stays 0 only when directory is null, and that case never reads label.
		int label = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				label = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				label = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				label = R.string.alarm_sound;
				break;
		}
		boolean set = false;
		final String message;
		if (item == null || item.uri == null || directory == null) {
			message = getString(R.string.error_invalid_parameters);
		} else if (item.stream.isLiveStream()) {
			message = getString(R.string.unable_to_set_live_stream, getString(label));
		} else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			message = getString(R.string.unable_to_set_no_external_storage, getString(label));
		} else {
			String title = item.title;
			try {
				Uri source = Uri.parse(item.uri);
				// The copy keeps the source's last path segment as its file name; a uri ending in
				// "a/bird.mp3" is written as "bird.mp3". Setting the same track again therefore
				// writes to the same path.
				String name = source.getLastPathSegment();
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				File file = new File(dir, name);
				// The media store deletes the file of a row it drops, so a row left by an earlier
				// copy goes before the file is written again.
				getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});

				// A bundled asset lies in the playlist folder and a remote file is downloaded; any
				// other uri is a local path or a file: URI.
				InputStream in;
				// Asset paths are relative to the playlist folder: with folder "Audio001" and uri
				// "x.mp3", the asset opened is "Audio001/x.mp3".
				if (item.isAsset()) {
					in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				} else if ("http".equals(source.getScheme()) || "https".equals(source.getScheme())) {
					HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
					// Connecting and each read time out after 30 s, so a stalled server ends in an
					// IOException instead of blocking the worker.
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					in = connection.getInputStream();
				} else {
					in = new FileInputStream("file".equals(source.getScheme()) ? source.getPath() : item.uri);
				}
				try {
					// The result of mkdirs is not checked; a missing folder shows up as the
					// FileOutputStream failing.
					dir.mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						// Copies in 8 KiB blocks until the end of the stream; both streams close
						// in finally blocks even when the copy fails.
						for (int n; (n = in.read(buffer)) != -1; ) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}

				// A blank title falls back to the file name, which is then used both in the media
				// row and in the success message.
				if (title == null || title.isEmpty()) {
					title = name;
				}
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, title);
				// The MIME type is looked up from the text after the last dot, so "bird.mp3" gives
				// "mp3" and then "audio/mpeg". A name without a dot passes the whole name, because
				// lastIndexOf returns -1 and +1 makes the start 0.
				values.put(MediaStore.MediaColumns.MIME_TYPE,
						MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
				// Exactly one of the three flags is true, the one for the requested type.
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// insert can return null; then nothing is set and the failure message follows.
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					// Newer systems ignore a uri whose type they cannot read, so the setting is read back.
					set = uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
				}
			} catch (IOException | RuntimeException e) {
				// A SecurityException without the right to write settings, or an
				// IllegalArgumentException from a media store that refuses the row.
			}
			// label is valid here because directory was non-null.
			message = set ? getString(R.string.sound_set, getString(label), title)
					: getString(R.string.unable_to_set_ringtone, getString(label));
		}

		// Only a confirmed read-back counts as RINGTONE_SET. Every other path, including invalid
		// input, sends ERROR.
		Intent result = new Intent(set ? "com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET"
				: "com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR");
		// A receiver matches only if its filter also lists CATEGORY_DEFAULT, because every
		// category of the intent must appear in the filter.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		// The toast is created and shown on the main thread, not on the worker, which
		// IntentService stops once its queue is empty.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
