/*
 * Sets up everything a test needs to run app screens and services under Robolectric. The
 * constructor gives every media source the same length, keys file descriptors by path and offset,
 * creates the player service and registers its binder, so a host must exist before any screen
 * binds to AudioService. Services other than IntentServices are created once and kept in a map
 * keyed by class, so every start of that class reaches the same instance. run() drains the
 * recorded starts into them, or into fresh IntentService instances, idling the main looper between
 * deliveries so that work posted by one start can record the next.
 */
package com.SelnoRen.RingtoneChirpBird;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric: startService only records an intent, so
 * this delivers each recorded intent to the real service, hands the player's binder to bindService,
 * and idles the main looper. Media sources play for three seconds; a bundled file's descriptor is
 * known to the media shadows by the file it reads and its offset, so a test can register its tags.
 */
final class AppHost {
	/**
	 * The media store as an app targeting SDK 28 sees it on a device (rows named by their DATA
	 * path); Robolectric's own one acts as scoped storage and refuses DATA.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Inserted values in insertion order; the row at list index n - 1 is the one whose URI id
		 * is n.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();
		@Override public boolean onCreate() { return true; }
		/**
		 * The id is the list size after the add, so the first insert returns id 1 and the second
		 * id 2.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		/**
		 * Maps the id back to its row, so id 2 reads rows.get(1); an id past the list size throws
		 * IndexOutOfBoundsException.
		 */
		@Override public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	}

	static final int TRACK_MILLIS = 3000;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered under the media store authority, so resolver calls on MediaStore URIs reach this
	 * provider instead of Robolectric's.
	 */
	final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source lasts 3000 ms and has no preparation delay, which is the length
				// AudioServiceTest idles past to end a track.
				return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
			}
		});
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				try {
					Field number = FileDescriptor.class.getDeclaredField("fd");
					number.setAccessible(true);
					// The /proc/self/fd link resolves the descriptor number to the file it has
					// open, so two descriptors on the same file at the same offset give the same
					// key, such as "path@0".
					return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))) + "@" + offset;
				} catch (ReflectiveOperationException | IOException e) {
					throw new AssertionError(e);
				}
			}
		});
		AudioService player = service(AudioService.class);
		// Created through service() so that the instance a bind returns is the same one that later
		// AudioService starts reach in run().
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
	}

	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> type) {
		// The first call for a class creates the service; later calls return that same instance,
		// so its state carries across starts.
		Service s = services.get(type);
		if (s == null) {
			s = Robolectric.buildService(type).create().get();
			services.put(type, s);
		}
		return (S) s;
	}

	/**
	 * Delivers started services' intents until none is left, idling the main looper in between.
	 */
	void run() {
		idle();
		// Ends only when an idle records no further start; a start recorded while one intent is
		// being handled is delivered in a later pass of this loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			try {
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				// An IntentService gets a fresh instance per intent, and its onHandleIntent runs
				// here on the test thread, so the work is done when the call returns.
				if (IntentService.class.isAssignableFrom(type)) {
					IntentService s = (IntentService) Robolectric.buildIntentService((Class<IntentService>) type, intent).create().get();
					// getDeclaredMethod finds only a method declared on the class itself; if the
					// lookup fails, the run ends in an AssertionError.
					Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(s, intent);
				} else {
					// Flags and startId are both 0 for every delivered start.
					service((Class<Service>) type).onStartCommand(intent, 0, 0);
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
